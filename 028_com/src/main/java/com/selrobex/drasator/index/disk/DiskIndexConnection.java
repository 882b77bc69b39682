/*
 * Connection to a disk index that can only read. Transaction calls do nothing, creating a writer
 * or committing throws IllegalStateException, and readers open over the index's current state.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.index.BaseIndexConnection;
import com.selrobex.drasator.index.DataIndexState;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexState;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.LockIndex;
import com.selrobex.drasator.index.LockIndexReader;
import com.google.common.base.Preconditions;

/**
 * <p>Read-only connection to a B+ tree based disk index.</p>
 */
public class DiskIndexConnection extends BaseIndexConnection<LockIndex, IndexWriter> {

    public DiskIndexConnection(LockIndex theIndex) {
        super(theIndex);
    }
    @Override
    public void begin() {
        // no-op
    }

    @Override
    protected IndexWriter newWriter(IndexState idxState) throws IndexException {
        throw new IllegalStateException("B-tree writers no longer supported");
    }

    @Override
    public void rollback() throws IndexException {
        // no-op
    }

    @Override
    public boolean isInTransaction() {
        return false;
    }

    @Override
    public void prepare() throws IndexException {
        //no-op
    }

    @Override
    public CommitResult commit() throws IndexException {
        throw new IllegalStateException("B-tree indexes cannot be changed");
    }

    @Override
    public IndexReader getReader() {
        assertOpen();
        // The writer's reader is reused only while a writer is in a transaction; otherwise a new
        // tracked reader is opened.
        return mWriter != null && mWriter.isInTransaction() ? mWriter.getReader() : newReader();
    }

    @Override
    public IndexReader newReader() {
        // On a closed connection this fails with IllegalArgumentException.
        Preconditions.checkArgument(isOpen(), "Cannot get a reader on a closed connection");

        final DataIndexState aIndexState = (DataIndexState) mIndex.getState();
        IndexReader aReader = new LockIndexReader(this, aIndexState);
        // Every reader is recorded in the open-reader list, so each call adds a new entry.
        mOpenReaders.add(aReader);
        return aReader;
    }
}
