/*
 * Filter function taking an xsd:time and an xsd:dayTimeDuration, in that order, and delegating the
 * subtraction to CalendarUtils.subtractDurationFromCalendar.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Range;

import org.openrdf.model.Value;

/**
 * <p>A function to subtract a {@link DrasatorValueFactory.XSD#DURATION_DAYTIME} from a {@link DrasatorValueFactory.XSD#TIME}.</p>
 *
 *
 */
public final class SubtractDayTimeDurationFromTime extends AbstractFunction {

	public SubtractDayTimeDurationFromTime() {
		// Exactly two arguments are accepted; the string is the identifier the function is known
		// by.
		super(Range.closed(2, 2), "subtractDayTimeDurationFromTime");
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		// This uses the same CalendarUtils call as the date and dateTime variants; only the
		// datatype required of the first argument differs.
		return CalendarUtils.subtractDurationFromCalendar(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.TIME),
                                                          assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DURATION_DAYTIME));
	}
}
