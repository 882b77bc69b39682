/*
 * Adds two xsd:dayTimeDuration values after assertTypedLiteral checks each one.
 * CalendarUtils.addDurations takes the result type from the first argument, so PT1H plus PT30M
 * gives a day-time duration of ninety minutes.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;

import org.openrdf.model.Value;

public final class AddDayTimeDurations extends AbstractFunction {

	public AddDayTimeDurations() {
		super(2, "addDayTimeDurations");
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		return CalendarUtils.addDurations(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.DURATION_DAYTIME), assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DURATION_DAYTIME));
	}
}
