/*
 * Compares two serialized floats. The leading byte of each side is skipped, then the float
 * payloads are ordered with Guava's Floats.compare, which places NaN above all other values and
 * -0.0 below 0.0; the datatypes are ignored.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Floats;
import com.drasator.stark.Datatype;

import java.io.IOException;

class BytewiseFloatComparator implements BytewiseFixedTypeComparator {

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft,
                                    final ByteReader theRight,
                                    final Datatype theLeftDatatype,
                                    final Datatype theRightDatatype) throws IOException {
        theLeft.readByte();
        theRight.readByte();
        return ValueOrError.Int.normalize(Floats.compare(theLeft.readFloat(), theRight.readFloat()));
    }
}
