package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;

import java.io.IOException;

/**
 * Multiset interface providing an approximate count for queried elements.
 */
public interface ApproximateLongMultiset extends Persistable {

    void add(long theObject);

    void add(long theObject, long theMultiplicity);

    /**
     * @param theObject Element to look up
     *
     * @return The estimated number of occurrences of {@code theObject} in this multiset.
     */
    long count(long theObject);

    long size();

    int sizeInBytes();

    /**
     * Finishes initialization, multiset won't accept additional elements beyond this point.
     */
    void finish();

    void clear();

    /** Immutable empty multiset */
    static ApproximateLongMultiset dummy() {
        // Empty placeholder: count, size and sizeInBytes are always 0, and finish and clear do
        // nothing. add and read throw, so it cannot be filled by either route.
        return new ApproximateLongMultiset() {
            @Override
            public void add(final long theObject) {
                throw new IllegalStateException("Dummy multiset is immutable");
            }

            @Override
            public void add(final long theObject, final long theMultiplicity) {
                throw new IllegalStateException("Dummy multiset is immutable");
            }

            @Override
            public long count(final long theObject) {
                return 0;
            }

            @Override
            public long size() {
                return 0L;
            }

            @Override
            public int sizeInBytes() {
                return 0;
            }

            @Override
            public void finish() {
                // noop
            }

            @Override
            public void clear() {
                // noop
            }

            @Override
            public void write(final ByteWriter theWriter) throws IOException {
                // Writes only a zero length value, so the serialized form is as small as it can
                // be.
                theWriter.writeVLong(0L);
            }

            @Override
            public void read(final ByteReader theReader) throws IOException {
                throw new IllegalStateException("Dummy multiset is immutable");
            }
        };
    }
}
