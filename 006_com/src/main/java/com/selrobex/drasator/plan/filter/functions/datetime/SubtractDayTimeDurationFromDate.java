/*
 * Filter function taking an xsd:date first and an xsd:dayTimeDuration second, and delegating the
 * arithmetic to CalendarUtils.subtractDurationFromCalendar.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Range;

import org.openrdf.model.Value;

/**
 * <p>A function to subtract a {@link DrasatorValueFactory.XSD#DURATION_DAYTIME} from a {@link DrasatorValueFactory.XSD#DATE}.</p>
 *
 *
 */
public final class SubtractDayTimeDurationFromDate extends AbstractFunction {

	public SubtractDayTimeDurationFromDate() {
		// Exactly two arguments; the string is the identifier under which the function is known.
		super(Range.closed(2, 2), "subtractDayTimeDurationFromDate");
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		// Both datatype checks run before CalendarUtils is called, and the argument order is
		// fixed: the date is first and the duration is second.
		return CalendarUtils.subtractDurationFromCalendar(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.DATE),
                                                          assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DURATION_DAYTIME));
	}
}
