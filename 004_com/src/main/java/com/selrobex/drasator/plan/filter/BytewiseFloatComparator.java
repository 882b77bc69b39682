/*
 * Orders two serialized floats by discarding one leading byte per reader and reading the raw
 * float. Guava's Floats.compare gives a total order that places -0.0f before 0.0f and NaN last.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Floats;

import java.io.IOException;

class BytewiseFloatComparator implements BytewiseFixedTypeComparator {

    @Override
    public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight) throws IOException {
        theLeft.readByte();
        theRight.readByte();
        return ValueOrError.Int.normalize(Floats.compare(
                theLeft.readFloat(),
                theRight.readFloat()));


    }
}
