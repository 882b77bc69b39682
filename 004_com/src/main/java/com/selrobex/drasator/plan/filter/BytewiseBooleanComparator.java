/*
 * Orders two serialized booleans by discarding one leading byte on each reader and reading the
 * boolean that follows; Guava's Booleans.compare puts false before true.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Booleans;

import java.io.IOException;

class BytewiseBooleanComparator implements BytewiseFixedTypeComparator {

    @Override
    public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight) throws IOException {
        theLeft.readByte();
        theRight.readByte();
        return ValueOrError.Int.normalize(Booleans.compare(
                theLeft.readBoolean(),
                theRight.readBoolean()));

    }
}
