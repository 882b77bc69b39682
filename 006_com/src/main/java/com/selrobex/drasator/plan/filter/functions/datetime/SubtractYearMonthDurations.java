/*
 * Filter function that checks both arguments are xsd:yearMonthDuration literals and passes them,
 * in order, to CalendarUtils.subtractDurations.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Range;

import org.openrdf.model.Value;

/**
 * <p>A function to subtract two {@link DrasatorValueFactory.XSD#DURATION_YEARMONTH}s.</p>
 *
 *
 */
public final class SubtractYearMonthDurations extends AbstractFunction {

    public SubtractYearMonthDurations() {
        // Range.closed(2, 2) admits exactly two arguments.
        super(Range.closed(2, 2), "subtractYearMonthDurations");
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        // This is the same CalendarUtils call as the day-time variant, except that both operands
        // must be year-month durations.
        return CalendarUtils.subtractDurations(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.DURATION_YEARMONTH),
                                               assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DURATION_YEARMONTH));
    }
}
