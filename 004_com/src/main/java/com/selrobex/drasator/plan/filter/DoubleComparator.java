/*
 * Compares two decoded literals by converting each with Literal.doubleValue and applying
 * Doubles.compare, so NaN orders after every other value.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Doubles;
import com.drasator.stark.Literal;

class DoubleComparator implements FixedTypeComparator {
    @Override
    public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
        return ValueOrError.Int.normalize(Doubles.compare(Literal.doubleValue(theLeft),
                Literal.doubleValue(theRight)));
    }
}
