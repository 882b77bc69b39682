package com.selrobex.tx.api.logging.impl.memory;

import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * A transaction log that stores in memory.  Note that this *won't* perform any sort of flushing or syncing, but simply
 * stores the log records in memory. This can be useful when writing a non-disk based version of a resource
 * that needs to support transactions
 *
 */
public final class MemTxLog implements TxLog, Iterable<TxLogRecord> {

    /**
     * Every record is written and read with this one fixed format.
     */
    private final LogFormat mLogFormat = DefaultLogFormat.V3;

    private final List<byte[]> mLogRecords = Lists.newArrayList();

    private boolean mClosed = false;

    /**
     * Return the top TxLogRecord without removing it.
     */
    public synchronized TxLogRecord peek() {
        // Throws IndexOutOfBoundsException on an empty log. Each call decodes a new record object
        // from the stored bytes.
        Preconditions.checkElementIndex(0, mLogRecords.size());
        return read(mLogRecords.get(0));
    }

    @Override
    public Iterator<TxLogRecord> iterator() {
        // Walks the live list without locking and decodes lazily. Changing the log during
        // iteration makes the iterator throw ConcurrentModificationException.
        return Iterators.transform(mLogRecords.iterator(), this::read);
    }

    /**
     * Remove the top TxLogRecord
     */
    @VisibleForTesting
    public synchronized TxLogRecord removeFirst() {
        // An empty log throws IndexOutOfBoundsException from remove(0).
        return read(mLogRecords.remove(0));
    }

    @VisibleForTesting
    public synchronized boolean isEmpty() {
        return mLogRecords.isEmpty();
    }
    /**
     * Clears the in memory log
     */
    public synchronized void clear() {
        mLogRecords.clear();
    }

    @Override
    public synchronized void append(TxLogRecord theRecord) throws IOException {
        if (mClosed) {
            throw new IllegalStateException("Cannot append to a closed log");
        }

        // Records are kept serialized in the log format
        ByteArrayDataOutput aOut = ByteStreams.newDataOutput();
        mLogFormat.writeTo(theRecord, aOut);
        mLogRecords.add(aOut.toByteArray());
    }

    @Override
    public void flush() throws IOException {
        if (mClosed) {
            throw new IllegalStateException("Cannot flush a closed log");
        }
        // Do nothing
    }

    @Override
    public void close() throws IOException {
        // Only blocks append and flush. Stored records stay readable and clear() still works.
        mClosed = true;
    }

    private TxLogRecord read(byte[] theBytes) {
        try {
            return mLogFormat.readFrom(ByteStreams.newDataInput(theBytes));
        }
        catch (Exception theE) {
            // Unchecked so that read can serve as the transform function in iterator().
            throw new RuntimeException(theE);
        }
    }
}
