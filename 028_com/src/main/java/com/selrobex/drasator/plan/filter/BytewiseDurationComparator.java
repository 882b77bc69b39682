/*
 * Decodes both serialized values into Literals via the shared VALUE_SERIALIZER and leaves the
 * ordering to CalendarUtils.compareDurations, whose ValueOrError.Int is returned as is, without
 * normalize.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;

import java.io.IOException;

class BytewiseDurationComparator implements BytewiseFixedTypeComparator {

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft,
                                    final ByteReader theRight,
                                    final Datatype theLeftDatatype,
                                    final Datatype theRightDatatype) throws IOException {
        Literal aLeftLiteral = (Literal) VALUE_SERIALIZER.read(theLeft);
        Literal aRightLiteral = (Literal) VALUE_SERIALIZER.read(theRight);
        // The datatype arguments are unused here; only the decoded literals are compared.
        return CalendarUtils.compareDurations(aLeftLiteral, aRightLiteral);
    }
}
