/*
 * Compares two serialized numbers as doubles. compare skips each side's leading byte,
 * getDoubleValue reads the payload at the width given by that side's Datatype and widens it to
 * double, and Guava's Doubles.compare orders the two results.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Doubles;
import com.drasator.stark.Datatype;

import java.io.IOException;

class BytewiseDoubleComparator implements BytewiseFixedTypeComparator {

    private double getDoubleValue(final ByteReader theLeft,
                                  final Datatype theDatatype) throws IOException {

        // INT, the narrower kinds and the unsigned ones are read as int; LONG and UNSIGNED_LONG as
        // long; FLOAT as float. Any datatype not listed falls out of the switch and is read as a
        // double.
        switch (theDatatype) {
            //todo: if we encounter cases where a double field holds int or float values, just convert to
            //todo: float internally or don't use a dedicated double comparator
            case INT:
            case SHORT:
            case BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
                return theLeft.readInt();
            case LONG:
            case UNSIGNED_LONG:
                return theLeft.readLong();
            case FLOAT:
                return theLeft.readFloat();
        }
        return theLeft.readDouble();
    }

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft,
                            final ByteReader theRight,
                            final Datatype theLeftDatatype,
                            final Datatype theRightDatatype) throws IOException {
        theLeft.readByte();
        theRight.readByte();
        double aLeftDouble = getDoubleValue(theLeft, theLeftDatatype);
        double aRightDouble = getDoubleValue(theRight, theRightDatatype);
        // Example: a left INT 2 and a right DOUBLE 2.5 give 2.0 against 2.5, a negative result;
        // NaN sorts above every other value.
        return ValueOrError.Int.normalize(Doubles.compare(aLeftDouble, aRightDouble));
    }
}
