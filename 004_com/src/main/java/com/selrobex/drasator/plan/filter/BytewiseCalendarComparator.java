/*
 * Orders two serialized calendar-type literals by decoding them through the shared serializer and
 * comparing their calendar values. When the comparison reports DatatypeConstants.INDETERMINATE,
 * the two values have no defined order, and Error is returned instead of a sign.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

import javax.xml.datatype.DatatypeConstants;
import java.io.IOException;

class BytewiseCalendarComparator implements BytewiseFixedTypeComparator {


    @Override
    public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight) throws IOException {
        Literal aLeftLiteral = (Literal)VALUE_SERIALIZER.read(theLeft);
        Literal aRightLiteral = (Literal)VALUE_SERIALIZER.read(theRight);
        int  aResult = Literal.calendarValue(aLeftLiteral).compare(Literal.calendarValue(aRightLiteral));
        if (aResult==DatatypeConstants.INDETERMINATE) {
            return ValueOrError.Int.Error;
        }
        return ValueOrError.Int.normalize(aResult);
    }
}
