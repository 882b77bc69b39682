package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;

import java.io.IOException;

/**
 * Set interface providing an approximate membership test for queried elements.
 */
interface ApproximateLongSet extends Persistable {

    void add(long theElement);

    /**
     * Approximate membership test.
     *
     * May return false positives, false negative won't occur if entry was added via
     * {@link ApproximateLongSet#add(long)}.
     */
    boolean contains(long theElement);

    /**
     * @return The estimated size of this set in elements.
     */
    long size();

    /**
     * Finishes initialization, set won't accept additional elements beyond this point.
     */
    void finish();

    /** Immutable empty set */
    static ApproximateLongSet dummy() {
        // Empty placeholder: contains is always false and size is 0. Unlike a real approximate
        // set, it never gives false positives. add and read throw.
        return new ApproximateLongSet() {
            @Override
            public void add(final long theElement) {
                throw new IllegalStateException("Dummy set is immutable");
            }

            @Override
            public boolean contains(final long theElement) {
                return false;
            }

            @Override
            public long size() {
                return 0;
            }

            @Override
            public void finish() {
                // noop
            }

            @Override
            public void write(final ByteWriter theWriter) throws IOException {
                // Serializes as a single zero value, the same form the empty multiset writes.
                theWriter.writeVLong(0L);
            }

            @Override
            public void read(final ByteReader theReader) throws IOException {
                throw new IllegalStateException("Dummy set is immutable");
            }
        };
    }
}
