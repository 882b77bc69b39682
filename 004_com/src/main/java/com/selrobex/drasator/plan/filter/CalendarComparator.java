/*
 * Compares two already decoded calendar literals rather than bytes. INDETERMINATE becomes Error
 * because the pair has no defined order, and any other result is normalized.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

import javax.xml.datatype.DatatypeConstants;

class CalendarComparator implements FixedTypeComparator {
    @Override
    public ValueOrError.Int compare(Literal theLeft, Literal theRight) {

        int  aResult = Literal.calendarValue(theLeft).compare(Literal.calendarValue(theRight));
        if (aResult==DatatypeConstants.INDETERMINATE) {
            return ValueOrError.Int.Error;
        }
        return ValueOrError.Int.normalize(aResult);
    }
}
