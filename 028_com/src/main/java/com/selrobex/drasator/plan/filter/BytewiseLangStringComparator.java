/*
 * Compares two serialized strings by skipping one leading byte on each side and handing the rest
 * of both encodings to a BytewiseStringComparator, which orders them lexicographically.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;

class BytewiseLangStringComparator implements BytewiseFixedTypeComparator {

    /**
     * There is one delegate per instance; BytewiseStringComparator keeps no state between calls.
     */
    private final BytewiseStringComparator STRING_COMPARATOR = new BytewiseStringComparator();

    @Override
    public ValueOrError.Int compare(final ByteReader theLeft,
                                    final ByteReader theRight,
                                    final Datatype theLeftDatatype,
                                    final Datatype theRightDatatype) throws IOException {
        theLeft.readByte();
        theRight.readByte();
        return STRING_COMPARATOR.compare(theLeft, theRight, theLeftDatatype, theRightDatatype);
    }
}
