/*
 * Orders two serialized strings by comparing their bytes lexicographically from each reader's
 * current position, with no byte skipped first. The ValueOrError.Int from BytewiseStringUtils is
 * unwrapped with intValue and passed through normalize.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.eval.operator.mmcollections.BytewiseStringUtils;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

class BytewiseStringComparator implements BytewiseFixedTypeComparator {
    @Override
    public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight) {
        return stringCompare(theLeft, theRight);
    }

    private ValueOrError.Int stringCompare(ByteReader theLeft, ByteReader theRight) {
        return ValueOrError.Int.normalize(
                BytewiseStringUtils.lexicographicCompare(theLeft, theRight).intValue());
    }
}
