/*
 * Reads and writes ApproximateLongMultisets as a VLong size followed by the body only when the
 * size is non-zero, so both methods must stay in step.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;
import java.util.function.Supplier;

class LongSetsIO {

    static ApproximateLongMultiset readApproximateMultiset(ByteReader theReader, Supplier<? extends ApproximateLongMultiset> theSupplier) throws IOException {
        final long aSize = theReader.readVLong();
        // A stored size of zero means no body follows, so nothing more is read and
        // ApproximateLongMultiset.dummy() is returned instead of a supplied instance.
        if (aSize == 0) {
            return ApproximateLongMultiset.dummy();
        }
        else {
            ApproximateLongMultiset aMultiset = theSupplier.get();
            aMultiset.read(theReader);
            return aMultiset;
        }
    }

    static void writeApproximateMultiset(ByteWriter theWriter, ApproximateLongMultiset theSet) throws IOException {
        theWriter.writeVLong(theSet.size());
        if (theSet.size() > 0) {
            theSet.write(theWriter);
        }
    }
}
