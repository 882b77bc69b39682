/*
 * Orders two serialized doubles by discarding one leading byte per reader and reading the raw
 * double. Guava's Doubles.compare gives a total order that places -0.0 before 0.0 and NaN after
 * every other value.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Doubles;

import java.io.IOException;

class BytewiseDoubleComparator implements BytewiseFixedTypeComparator {

    @Override
    public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight) throws IOException {
        theLeft.readByte();
        theRight.readByte();
        return ValueOrError.Int.normalize(Doubles.compare(
                theLeft.readDouble(),
                theRight.readDouble()));

    }
}
