/*
 * Compares two serialized ints by skipping each side's leading byte and ordering the int payloads
 * with Integer.compare. The datatype arguments are ignored, so both sides must be encoded as one
 * byte followed by an int.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;

class BytewiseIntegerComparator implements BytewiseFixedTypeComparator {

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft,
                                    final ByteReader theRight,
                                    final Datatype theLeftDatatype,
                                    final Datatype theRightDatatype) throws IOException {
        theLeft.readByte();
        theRight.readByte();
        return ValueOrError.Int.normalize(Integer.compare(theLeft.readInt(),theRight.readInt()));
    }
}
