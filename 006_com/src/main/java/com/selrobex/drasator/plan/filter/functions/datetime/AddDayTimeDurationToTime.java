/*
 * Adds an xsd:dayTimeDuration to an xsd:time. The base constructor gets the closed range 2 to 2,
 * and CalendarUtils.addDurationToCalendar returns a literal typed xsd:time, because it copies the
 * datatype of its first argument.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Range;

import org.openrdf.model.Value;

public final class AddDayTimeDurationToTime extends AbstractFunction {

	public AddDayTimeDurationToTime() {
		super(Range.closed(2, 2), "addDayTimeDurationToTime");
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		return CalendarUtils.addDurationToCalendar(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.TIME), assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DURATION_DAYTIME));
	}
}
