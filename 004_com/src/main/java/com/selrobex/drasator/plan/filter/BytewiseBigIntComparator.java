/*
 * Orders two serialized big-integer-family literals by decoding each in full through the shared
 * serializer. When both decode to LongIntegerLiteral, a plain long comparison is used. Otherwise
 * both are converted with integerValue and compared with compareTo.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Longs;
import com.drasator.stark.Literal;
import com.drasator.stark.impl.LongIntegerLiteral;

import java.io.IOException;

class BytewiseBigIntComparator implements BytewiseFixedTypeComparator {


    private static boolean isLongLiteral(Literal l) {
        return l instanceof LongIntegerLiteral;
    }


    @Override
    public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight) throws IOException {
        Literal aLeftLiteral = (Literal) VALUE_SERIALIZER.read(theLeft);
        Literal aRightLiteral = (Literal)VALUE_SERIALIZER.read(theRight);
        // Both sides must be long-backed to take this path; if either is not, the general path is
        // used.
        if (isLongLiteral(aLeftLiteral)&&isLongLiteral(aRightLiteral)) {
            return ValueOrError.Int.normalize(
                    Longs.compare(Literal.longValue(aLeftLiteral), Literal.longValue(aRightLiteral)));
        }
        else {
            return ValueOrError.Int.normalize(Literal.integerValue(aLeftLiteral)
                    .compareTo(Literal.integerValue(aRightLiteral)));
        }
    }
}
