/*
 * Orders two serialized duration literals by decoding both through the shared serializer and
 * delegating to CalendarUtils.compareDurations. Its ValueOrError.Int result, including any Error,
 * is returned unchanged.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.drasator.stark.Literal;

import java.io.IOException;

class BytewiseDurationComparator implements BytewiseFixedTypeComparator {

    @Override
    public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight) throws IOException {
        Literal aLeftLiteral = (Literal)VALUE_SERIALIZER.read(theLeft);
        Literal aRightLiteral = (Literal)VALUE_SERIALIZER.read(theRight);

        return CalendarUtils.compareDurations(aLeftLiteral, aRightLiteral);
    }
}
