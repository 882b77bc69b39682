/*
 * Compares two serialized integral values as longs. compare skips each side's leading byte,
 * getLongValue reads the payload at the width that side's Datatype calls for, and Longs.compare
 * orders the two results.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Longs;
import com.drasator.stark.Datatype;

import java.io.IOException;

class BytewiseLongComparator implements BytewiseFixedTypeComparator {

    private long getLongValue(final ByteReader theLeft,
                              final Datatype theDatatype) throws IOException {

        // INT, SHORT, BYTE and their unsigned forms are read as an int and widened; LONG and every
        // other datatype are read as a long.
        switch (theDatatype) {
            case INT:
            case SHORT:
            case BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
                return theLeft.readInt();
            case LONG:
            default:
                return theLeft.readLong();
        }
    }

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft,
                            final ByteReader theRight,
                            final Datatype theLeftDatatype,
                            final Datatype theRightDatatype) throws IOException {
        theLeft.readByte();
        theRight.readByte();
        long aLeftLongValue = getLongValue(theLeft, theLeftDatatype);
        long aRightLongValue = getLongValue(theRight, theRightDatatype);
        // Example: a SHORT 7 read as an int and a LONG 7 both become 7L and compare equal.
        return ValueOrError.Int.normalize(Longs.compare(aLeftLongValue, aRightLongValue));
    }
}
