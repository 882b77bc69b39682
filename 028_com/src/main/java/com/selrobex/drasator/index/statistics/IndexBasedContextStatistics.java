/*
 * Holds one persisted number, the size, and answers per-context sizes by querying the reader's
 * context index instead of storing them. Persistence writes and reads exactly that one long, which
 * matches sizeInBytes.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.ContextCounts;
import com.selrobex.drasator.index.IndexReader;

import java.io.IOException;

public final class IndexBasedContextStatistics implements ContextStatistics {

    private long mSize;

    /**
     * Leaves mSize at 0 until read fills it in.
     */
    public IndexBasedContextStatistics() {
    }

    IndexBasedContextStatistics(long theSize) {
        mSize = theSize;
    }

    @Override
    public long getContextSize(IndexReader theReader, long theContext) {
        // The count comes from the live index on every call, so the result follows the reader's
        // current data and not the persisted size.
        return theReader.getContextIndex().count(ContextCounts.create(0L, theContext));
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public int sizeInBytes() {
        return Long.BYTES;
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        theWriter.writeLong(mSize);
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        mSize = theReader.readLong();
    }

    @Override
    public long getSingleContext() {
        return -2;
    }
}
