/*
 * Orders two serialized booleans by skipping each side's leading byte and comparing the booleans
 * that follow with Guava's Booleans.compare, under which false sorts before true; the datatype
 * arguments are not consulted.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Booleans;
import com.drasator.stark.Datatype;

import java.io.IOException;

class BytewiseBooleanComparator implements BytewiseFixedTypeComparator {

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft,
                                    final ByteReader theRight,
                                    final Datatype theLeftDatatype,
                                    final Datatype theRightDatatype) throws IOException {
        // Both leading bytes must be consumed before readBoolean, or each boolean would be read
        // from the wrong position.
        theLeft.readByte();
        theRight.readByte();
        return ValueOrError.Int.normalize(Booleans.compare(theLeft.readBoolean(), theRight.readBoolean()));
    }
}
