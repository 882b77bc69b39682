/*
 * Orders two literals by comparing their label strings with String.compareTo, ignoring datatypes,
 * and passes the raw difference through ValueOrError.Int.normalize.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

/**
 * <p>Compares two {@link Literal literals} by their labels.</p>
 */
class StringComparator implements FixedTypeComparator {
    @Override
    public ValueOrError.Int compare(final Literal theLeft, final Literal theRight) {
        return stringCompare(theLeft, theRight);
    }

    private ValueOrError.Int stringCompare(final Literal theLiteral, final Literal theOther) {
        // Labels are compared character by character, so the label "10" sorts before "9".
        return ValueOrError.Int.normalize(theLiteral.label().compareTo(theOther.label()));
    }
}
