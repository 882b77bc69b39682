/*
 * Adds an xsd:dayTimeDuration to an xsd:date. Both arguments go through assertTypedLiteral with
 * those datatypes, and CalendarUtils.addDurationToCalendar returns a literal typed like the date,
 * for example 2020-01-31 plus P1D gives 2020-02-01.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;

import org.openrdf.model.Value;

public final class AddDayTimeDurationToDate extends AbstractFunction {

	public AddDayTimeDurationToDate() {
		super(2, "addDayTimeDurationToDate");
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		return CalendarUtils.addDurationToCalendar(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.DATE), assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DURATION_DAYTIME));
	}
}
