/*
 * Orders language-tagged strings by discarding one leading byte per reader. It then compares the
 * remaining bytes the same way plain strings are compared, through its own string comparator
 * instance.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.io.IOException;

class BytewiseLangStringComparator implements BytewiseFixedTypeComparator {
    private final BytewiseStringComparator STRING_COMPARATOR = new BytewiseStringComparator();

    @Override
    public ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight) throws IOException {
        theLeft.readByte();
        theRight.readByte();
        return STRING_COMPARATOR.compare(theLeft, theRight);
    }
}
