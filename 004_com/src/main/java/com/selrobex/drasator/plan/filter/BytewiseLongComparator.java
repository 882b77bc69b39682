/*
 * Orders two serialized longs by discarding one leading byte per reader and comparing the readLong
 * values with Longs.compare. ByteWisedLiteralComparator routes both the long and unsigned long
 * datatypes here.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Longs;

import java.io.IOException;

class BytewiseLongComparator implements BytewiseFixedTypeComparator {

    @Override
    public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight) throws IOException {
        theLeft.readByte();
        theRight.readByte();
        return ValueOrError.Int.normalize(Longs.compare(
                theLeft.readLong(),
                theRight.readLong()));

    }
}
