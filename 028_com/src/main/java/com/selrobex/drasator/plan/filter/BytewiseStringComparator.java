/*
 * Orders two serialized strings by passing both readers directly to
 * BytewiseStringUtils.lexicographicCompare and normalizing its result. Nothing is skipped first,
 * so a caller such as BytewiseLangStringComparator positions the readers itself.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.eval.operator.mmcollections.BytewiseStringUtils;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

class BytewiseStringComparator implements BytewiseFixedTypeComparator {

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft,
                            final ByteReader theRight,
                            final Datatype theLeftDatatype,
                            final Datatype theRightDatatype) {
        return stringCompare(theLeft, theRight);
    }

    /**
     * The datatypes are dropped before this helper is called, and unlike the other byte
     * comparators this path declares no IOException.
     */
    private ValueOrError.Int stringCompare(final ByteReader theLeft,
                                 final ByteReader theRight) {
        return ValueOrError.Int.normalize(BytewiseStringUtils.lexicographicCompare(theLeft, theRight).intValue());
    }
}
