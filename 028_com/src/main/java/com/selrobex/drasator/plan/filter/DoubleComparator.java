/*
 * Orders double literals, or their inlined forms, where the inlined long is treated as the raw
 * IEEE 754 bit pattern of the double.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Doubles;
import com.drasator.stark.Literal;

class DoubleComparator implements FixedTypeComparator {

    @Override
    public ValueOrError.Int compare(final Literal theLeft, final Literal theRight) {
        return ValueOrError.Int.normalize(Doubles.compare(Literal.doubleValue(theLeft), Literal.doubleValue(theRight)));
    }

    @Override
    public ValueOrError.Int compareInlined(final long theLeftValue,
                                final long theRightValue) {
        // Double.longBitsToDouble reverses that encoding; for example, 0x3FF0000000000000L becomes
        // 1.0.
        double aLeftFloat = Double.longBitsToDouble(theLeftValue);
        double aRightFloat = Double.longBitsToDouble(theRightValue);
        return ValueOrError.Int.normalize(Double.compare(aLeftFloat, aRightFloat));
    }
}
