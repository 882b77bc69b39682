/*
 * Filter function taking an xsd:dateTime and an xsd:yearMonthDuration, in that order, and
 * delegating the subtraction to CalendarUtils.subtractDurationFromCalendar.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Range;

import org.openrdf.model.Value;

/**
 * <p>A function to subtract a {@link DrasatorValueFactory.XSD#DURATION_YEARMONTH} from a {@link DrasatorValueFactory.XSD#DATETIME}.</p>
 *
 *
 */
public final class SubtractYearMonthDurationFromDateTime extends AbstractFunction {

	public SubtractYearMonthDurationFromDateTime() {
		// Exactly two arguments are accepted; the string is the function's identifier.
		super(Range.closed(2, 2), "subtractYearMonthDurationFromDateTime");
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        // The first argument is checked as xsd:dateTime and the second as xsd:yearMonthDuration
        // before CalendarUtils receives them, with their order kept.
        return CalendarUtils.subtractDurationFromCalendar(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.DATETIME),
                                                          assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DURATION_YEARMONTH));
	}
}
