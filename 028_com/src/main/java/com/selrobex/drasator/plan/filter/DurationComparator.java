/*
 * Orders duration literals by delegating to CalendarUtils.compareDurations and returning its
 * ValueOrError.Int unchanged, without normalize.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.drasator.stark.Literal;

class DurationComparator implements FixedTypeComparator{

    @Override
    public ValueOrError.Int compare(final Literal theLeft, final Literal theRight) {
     return CalendarUtils.compareDurations(theLeft, theRight);
    }
}
