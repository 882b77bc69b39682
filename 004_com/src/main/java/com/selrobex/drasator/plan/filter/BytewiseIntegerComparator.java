/*
 * Orders two serialized integers by discarding one leading byte per reader and comparing the
 * readInt values. ByteWisedLiteralComparator routes int, short, byte and their unsigned forms
 * here.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.io.IOException;

class BytewiseIntegerComparator implements BytewiseFixedTypeComparator {

    @Override
    public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight) throws IOException {
        theLeft.readByte();
        theRight.readByte();
        return ValueOrError.Int.normalize(Integer.compare(
                theLeft.readInt(),
                theRight.readInt()));

    }
}
