package com.selrobex.drasator.index.mvcc;

import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.index.BaseIndexWriter;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexState;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writer that buffers changes in a data map over an IndexData snapshot and turns them into an
 * IndexDataCommit on prepare or commit.
 */
public abstract class MvccIndexWriter extends BaseIndexWriter {

    final long mUpdateLimit;

    protected IndexData mData;
    private IndexDataCommit mIndexDataCommit;

    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    public MvccIndexWriter(final MvccIndexConnection theConn, final IndexState theState, final long updateLimit) {
        super(theConn, theState);

        mUpdateLimit = updateLimit;
    }

    protected abstract MvccWriterDataMap newWriterDataMap(final IndexData theData);

    /**
     * Prepare the writes to be committed.  This means that we are not applying the writes yet,
     * but that we should try to do everything we need to do for committing, because no new writes
     * <em>should</em> come in after we've prepared....
     *
     * This will also validate the writes to ensure that we aren't violating the license
     */
    void prepareWrites() throws IndexException {
        // Pending updates are awaited so applyChanges sees all of them.
        mDataMap.waitForUpdates();

        mIndexDataCommit = mDataMap.applyChanges(mData, mMetadataChanges);

        // Size after commit must not exceed mUpdateLimit. For example, size 100 with 10 added and
        // 3 removed gives 107, which fails for a limit of 106 and passes for 107.
        if ((Long)mData.getOptions().get(IndexOptions.SIZE)
            + mIndexDataCommit.getResult().getAdded()
            - mIndexDataCommit.getResult().getRemoved() > mUpdateLimit) {
            throw new DrasatorLicenseException("Database size exceeds the limit allowed by the license: " + mUpdateLimit);
        }
    }

    IndexDataCommit commitWrites() throws IndexException, IOException {
        synchronized (this) {
            // Mappings are persisted even when there is no data map to commit.
            getMappings().persist();

            if (mDataMap == null) {
                return null;
            }

            // Confirm that we've prepared.
            if (mIndexDataCommit == null) {
                // Prepares on demand, so a writer committed without prepare still gets its commit
                // record and the license check.
                prepareWrites();
            }

            ((MvccWriterDataMap)mDataMap).setTxn(null);
            disposeDataMap();

            return mIndexDataCommit;
        }
    }

    /**
     * Afterwards mData is null, so the writer cannot commit again.
     */
    void abortWrites() throws IndexException {
        synchronized (this) {
            disposeDataMap();
            mData.dispose();
            mData = null;
        }
    }

    @SuppressWarnings("unchecked")
    void init(IndexData theIndexData) throws IndexException {
        mMetadataChanges.clear();
        mData = theIndexData;
        mDataMap = newWriterDataMap(mData);
    }

    @Override
    protected IndexReader newReader() {
        return new MvccIndexReader((MvccIndexConnection) mIndexConn, mData, mStatistics, mDictionary);
    }

    @Override
    public void close() throws IndexException {
        // Runs once. Closing hands the writer to closeWriter on the connection, which commits its
        // writes into the connection's commit data.
        if (!mClosed.compareAndSet(false, true)) {
            return;
        }

        disposeIndexData();

        // release our statistics
        if (mStatistics != null) {
            mStatistics.release();
        }

        ((MvccIndexConnection) mIndexConn).closeWriter(this);
    }

    @Override
    public boolean isOpen() {
        return !mClosed.get();
    }

    @Override
    protected void transitionCancelled() {

        // if we're explicitly cancelled (not closed) then we need to get rid of the index data because we're not going to commit it
        disposeIndexData();
    }

    private void disposeIndexData() {
        if (mDataMap != null && mDataMap.getIndexData() != null) {
            mDataMap.getIndexData().dispose();
        }
    }

    @Override
    public IndexReader getReader() {
        return mIndexConn.getReader();
    }

    private void disposeDataMap() throws IndexException {
        if (mDataMap != null) {
            mDataMap.getIndexData().dispose();
            mDataMap.close();
            mDataMap = null;
        }
    }
}
