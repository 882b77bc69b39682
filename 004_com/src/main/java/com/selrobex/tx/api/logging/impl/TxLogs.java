package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogBuilder;
import com.selrobex.tx.api.logging.impl.memory.MemTxLog;
import com.google.common.collect.ImmutableCollection;

import java.util.Collection;

public final class TxLogs {

    /**
     * Holds only static factories; throws even if reached through reflection.
     */
    private TxLogs() {
        throw new AssertionError();
    }

    /**
     * Return a transaction log that does NOTHING
     * 
     * @return the tx log
     */
    public static TxLog noOp() {
        return new NoOpTxLog();
    }

    /**
     * Returns a transaction log that stores log records in memory
     * 
     * @return the tx log
     */
    public static MemTxLog memory() {
        return new MemTxLog();
    }

    /**
     * Return a builder for a transaction log that stores log records on disk.
     * 
     * @return the builder
     */
    public static DiskTxLogBuilder buildDiskLog() {
        return new DiskTxLogBuilder();
    }

    /**
     * T isn't checked against anything. The builder is stored and used directly, so records added
     * to it from elsewhere also show up in get().
     */
    public static <T extends Collection<TxLogRecord>> CollectionLogHandler<T> collectingHandler(ImmutableCollection.Builder<TxLogRecord> theCollection) {
        return new CollectionLogHandler<T>(theCollection);
    }


    public static class CollectionLogHandler<T extends Collection<TxLogRecord>> implements LogHandler {
        private final ImmutableCollection.Builder<TxLogRecord> mBuilder;

        private CollectionLogHandler(ImmutableCollection.Builder<TxLogRecord> theBuilder) {
            mBuilder = theBuilder;
        }

        @Override
        public void handleRecord(TxLogRecord theRecord) {
            mBuilder.add(theRecord);
        }


        public T get() {
            // Unchecked cast: a T that doesn't match the builder's collection type fails with
            // ClassCastException at the caller.
            return (T) mBuilder.build();
        }
    }
}
