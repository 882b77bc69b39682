package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.drasator.index.IndexReader;

/**
 * Holds statistics about contexts of a dataset.
 */
public interface ContextStatistics extends Persistable {

    long getContextSize(IndexReader theReader, long theContextID);

    long size();

    long getSingleContext();

    /**
     * Returns the size of the statistics data in bytes
     *
     * @return the size of data held by the statistics in bytes
     */
    default int sizeInBytes() {
        // Zero unless an implementation reports its own size.
        return 0;
    }

    /**
     * Returns empty {@code ContextStatistics}.
     *
     * <p>
     * All methods in the returned {@code ContextStatistics} return {@code 0}
     * </p>
     *
     * @return an empty {@code ContextStatistics}
     */
    static ContextStatistics empty() {
        // Writes and reads nothing, so persisting it stores no bytes and reading it consumes none.
        return new ContextStatistics() {
            @Override
            public long getContextSize(IndexReader theReader, long theContextID) {
                return 0;
            }

            @Override
            public long size() {
                return 0;
            }

            @Override
            public long getSingleContext() {
                return 0;
            }

            @Override
            public void write(ByteWriter theWriter) {

            }

            @Override
            public void read(ByteReader theReader) {

            }
        };
    }
}
