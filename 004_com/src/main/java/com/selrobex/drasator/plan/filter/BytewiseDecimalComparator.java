/*
 * Orders two serialized literals by decoding each through the shared serializer and comparing
 * their decimal values with compareTo. It decodes whole literals rather than reading a fixed-width
 * field, and it is also chosen for mixed numeric pairs where either side is DECIMAL.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

import java.io.IOException;

class BytewiseDecimalComparator implements BytewiseFixedTypeComparator {

    @Override
    public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight) throws IOException {
        Literal aLeftLiteral = (Literal)VALUE_SERIALIZER.read(theLeft);
        Literal aRightLiteral = (Literal)VALUE_SERIALIZER.read(theRight);
        return ValueOrError.Int.normalize(Literal.decimalValue(aLeftLiteral).compareTo(Literal.decimalValue(aRightLiteral)));
    }
}
