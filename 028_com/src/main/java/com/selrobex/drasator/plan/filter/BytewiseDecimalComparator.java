/*
 * Compares two serialized numbers, possibly of different datatypes, as BigDecimal values.
 * getDecimalValue decodes one side according to its Datatype: fixed-width primitives are read
 * directly after their leading byte, and any other datatype is handed to the shared
 * VALUE_SERIALIZER. compare applies it to the left reader and then the right one before ordering
 * the results with BigDecimal.compareTo.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;

import java.io.IOException;
import java.math.BigDecimal;

class BytewiseDecimalComparator implements BytewiseFixedTypeComparator {

    private BigDecimal getDecimalValue(final ByteReader theReader,
                                       final Datatype theDatatype) throws IOException {

        // For the listed primitive datatypes the leading byte is skipped here; the default path
        // passes the reader to VALUE_SERIALIZER with that byte still unread.
        switch (theDatatype) {
            case INT:
            case SHORT:
            case BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
                theReader.readByte();
                return BigDecimal.valueOf(theReader.readInt());
            case LONG:
            case UNSIGNED_LONG:
                theReader.readByte();
                return BigDecimal.valueOf(theReader.readLong());
            case FLOAT:
                theReader.readByte();
                // The float is widened to double before BigDecimal.valueOf, so 0.1f becomes
                // 0.10000000149011612 rather than 0.1.
                return BigDecimal.valueOf(theReader.readFloat());
            case DOUBLE:
                theReader.readByte();
                return BigDecimal.valueOf(theReader.readDouble());
            default:
                Literal aLeftLiteral = (Literal) VALUE_SERIALIZER.read(theReader);
                return Literal.decimalValue(aLeftLiteral);
        }
    }

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft,
                            final ByteReader theRight,
                            final Datatype theLeftDatatype,
                            final Datatype theRightDatatype) throws IOException {
        BigDecimal aLeftBigDecimal = getDecimalValue(theLeft, theLeftDatatype);
        BigDecimal aRightBigDecimal = getDecimalValue(theRight, theRightDatatype);
        // compareTo ignores scale, so an INT 3 against a decimal 3.0 gives 0.
        return ValueOrError.Int.normalize(aLeftBigDecimal.compareTo(aRightBigDecimal));
    }
}
