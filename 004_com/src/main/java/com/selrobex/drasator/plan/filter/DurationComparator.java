/*
 * Compares two duration literals through CalendarUtils and turns an indeterminate outcome into an
 * ExpressionEvaluationException, so callers get only a definite ordering.
 */
package com.selrobex.drasator.plan.filter;

import javax.xml.datatype.DatatypeConstants;

import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;

import org.openrdf.model.Literal;

class DurationComparator implements FixedTypeComparator {

    @Override
    public int compare(final Literal theLeft, final Literal theRight) throws ExpressionEvaluationException {
        int aResult = CalendarUtils.compareDurations(theLeft, theRight);
        // INDETERMINATE marks a pair of durations with no defined order, which must not be
        // returned as an ordinary comparison result.
        if (aResult == DatatypeConstants.INDETERMINATE) {
            throw new ExpressionEvaluationException("Duration comparison yielded indeterminate result.");
        }
        return aResult;
    }

}
