/*
 * Orders two serialized integer values. Each side is decoded into a Literal through the shared
 * VALUE_SERIALIZER. The two are compared as primitive longs when both decode to
 * LongIntegerLiteral, and through their integerValue otherwise.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Longs;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.impl.LongIntegerLiteral;

import java.io.IOException;

class BytewiseBigIntComparator implements BytewiseFixedTypeComparator {

    private static boolean isLongLiteral(final Literal theLeft) {
        return theLeft instanceof LongIntegerLiteral;
    }

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft,
                        final ByteReader theRight,
                        final Datatype theLeftDatatype,
                        final Datatype theRightDatatype) throws IOException {
        Literal aLeftLiteral = (Literal) VALUE_SERIALIZER.read(theLeft);
        Literal aRightLiteral = (Literal) VALUE_SERIALIZER.read(theRight);
        // The long path needs both sides to be LongIntegerLiteral. One LongIntegerLiteral against
        // any other integer literal goes to the general integerValue comparison instead.
        if (isLongLiteral(aLeftLiteral) && isLongLiteral(aRightLiteral)) {
            return ValueOrError.Int.normalize(Longs.compare(Literal.longValue(aLeftLiteral), Literal.longValue(aRightLiteral)));
        } else {
            return ValueOrError.Int.normalize(Literal.integerValue(aLeftLiteral).compareTo(Literal.integerValue(aRightLiteral)));
        }
    }
}
