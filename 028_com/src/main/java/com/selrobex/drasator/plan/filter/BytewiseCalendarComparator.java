/*
 * Decodes both serialized values into Literals with the shared VALUE_SERIALIZER and compares their
 * calendar values, turning an ordering that cannot be decided into an error result instead of a
 * sign.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;

import java.io.IOException;
import javax.xml.datatype.DatatypeConstants;

class BytewiseCalendarComparator implements BytewiseFixedTypeComparator {

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft,
                                    final ByteReader theRight,
                                    final Datatype theLeftDatatype,
                                    final Datatype theRightDatatype) throws IOException {
        Literal aLeftLiteral = (Literal) VALUE_SERIALIZER.read(theLeft);
        Literal aRightLiteral = (Literal) VALUE_SERIALIZER.read(theRight);
        int aResult = Literal.calendarValue(aLeftLiteral).compare(Literal.calendarValue(aRightLiteral));
        // The calendar compare reports DatatypeConstants.INDETERMINATE when no order can be fixed;
        // that value is not a sign, so it is caught here before it can reach normalize.
        if (aResult == DatatypeConstants.INDETERMINATE) {
            return ValueOrError.Int.Error;
        }
        return ValueOrError.Int.normalize(aResult);
    }
}
