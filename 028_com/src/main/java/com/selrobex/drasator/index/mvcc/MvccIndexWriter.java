/*
 * Holds one write transaction's pending index changes in a data map and turns them into an
 * IndexDataCommit. The expected order is init, then writes into the data map, then prepareWrites
 * and commitWrites, or abortWrites to drop everything. prepareWrites is optional because
 * commitWrites runs it when it has not run yet, and it also enforces the size limit given at
 * construction. Commit and abort synchronize on the writer, and close is guarded so its cleanup
 * runs once.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancellationManager;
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

public abstract class MvccIndexWriter extends BaseIndexWriter {

    /**
     * Upper bound on the index size after the changes are applied; exceeding it makes
     * prepareWrites fail.
     */
    final long mUpdateLimit;

    protected IndexData mData;
    private IndexDataCommit mIndexDataCommit;
    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    MvccIndexWriter(MvccIndexConnection theConn, IndexState theState, long updateLimit, String theName, CancellationManager theCancellationManager) {
        super(theConn, theState, theName, theCancellationManager);
        mUpdateLimit = updateLimit;

    }

    /**
     * make an appropriate subclass of {@link MvccWriterDataMap}
     */
    protected abstract MvccWriterDataMap newWriterDataMap(IndexData theData);

    void prepareWrites() throws IndexException {
        mDataMap.waitForUpdates();
        mIndexDataCommit = mDataMap.applyChanges(mData, mMetadataChanges);
        // Projected size is the stored SIZE option plus added minus removed; for example 100 + 10
        // - 3 = 107 fails with a limit of 105 but passes with a limit of 107.
        if (((Long) mData.getOptions().get(IndexOptions.SIZE) + mIndexDataCommit.getResult().getAdded() - mIndexDataCommit.getResult().getRemoved()) > mUpdateLimit) {
            throw new DrasatorLicenseException("Database size exceeds the limit allowed by the license: " + mUpdateLimit);
        }
    }

    IndexDataCommit commitWrites() throws IndexException, IOException {
        synchronized (this) {

            // Mappings are persisted before the null check, so they are saved even when no data
            // map exists.
            getMappings().persist();

            if (mDataMap == null) {
                return null;
            }

            if (mIndexDataCommit == null) {
                prepareWrites();
            }

            ((MvccWriterDataMap) mDataMap).setTxn(null);

            disposeDataMap();

            return mIndexDataCommit;
        }
    }

    void abortWrites() throws IndexException {
        synchronized (this) {

            disposeDataMap();

            // After an abort mData is null, so init must run before the writer is used again.
            mData.dispose();
            mData = null;
        }
    }


    void init(IndexData theIndexData) {
        // Metadata changes from a previous round are dropped so they do not carry into the next
        // commit.
        mMetadataChanges.clear();
        mData = theIndexData;
        mDataMap = newWriterDataMap(mData);
    }


    @Override
    public void close() throws IndexException {
        if(!mClosed.compareAndSet(false, true)) {
            return;
        }

        disposeIndexData();

        if(mStatistics != null) {
            mStatistics.release();
        }

        ((MvccIndexConnection)mIndexConn).closeWriter(this);
    }

    @Override
    public boolean isOpen() {
        return !mClosed.get();
    }

    private void disposeIndexData() {
        if(mDataMap != null && mDataMap.getIndexData() != null) {
            mDataMap.getIndexData().dispose();
        }
    }

    @Override
    public IndexReader getReader() {
        return mIndexConn.getReader();
    }

    void waitForUpdates() {
        if(mDataMap != null) {
            mDataMap.waitForUpdates();
        }
    }

    private void disposeDataMap() throws IndexException {
        if(mDataMap != null) {
            mDataMap.getIndexData().dispose();
            mDataMap.close();
            mDataMap = null;
        }
    }

}
