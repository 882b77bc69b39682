/*
 * Serializes approximate long multisets behind a leading long size; the multiset's own encoding
 * follows only when that size is positive, and reading mirrors this.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;
import java.util.function.Supplier;

class LongSetsIO {
    static ApproximateLongMultiset readApproximateMultiset(ByteReader theReader, Supplier<? extends ApproximateLongMultiset> theSupplier) throws IOException {
        long aSize = theReader.readLong();
        // A zero size means no body was written, so a dummy is returned and the supplier is never
        // called.
        if (aSize == 0) {
            return ApproximateLongMultiset.dummy();
        }

        ApproximateLongMultiset aMultiset = theSupplier.get();
        aMultiset.read(theReader);
        return aMultiset;
    }

    static void writeApproximateMultiset(ByteWriter theWriter, ApproximateLongMultiset theSet) throws IOException {
        theWriter.writeLong(theSet.size());
        if (theSet.size() > 0) {
            theSet.write(theWriter);
        }
    }
}
