/*
 * Read-only view of one transaction's IndexData snapshot, together with the statistics and
 * mappings captured at begin. Every index accessor first checks that both this reader and its
 * connection are open, then delegates to the snapshot. The single context is read once at
 * construction and -2 marks its absence.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class MvccIndexReader implements IndexReader {

    /**
     * Flips once on the first close, so repeated closes do nothing.
     */
    private final AtomicBoolean mIsOpen = new AtomicBoolean(true);

    /**
     * Source of the transaction, open state, plan cache and index size.
     */
    private final MvccIndexConnection mIndexConn;

    private final MappingDictionary mMappings;
    private final SelectivityStatistics mStats;
    private final IndexData mData;

    /**
     * Set false by the constructor; close releases the statistics and data only when this is true.
     */
    private boolean mShouldRelease;

    private final long mSingleContext;

    MvccIndexReader(final MvccIndexConnection theIndexConn, final IndexData theData, final SelectivityStatistics theStats, MappingDictionary theMappings) {
        mIndexConn = theIndexConn;
        mData = theData;
        mStats = theStats;
        mMappings = theMappings;

        mShouldRelease = false;

        // Computed eagerly so later calls skip the context index. NativeContextIndex returns -2
        // when there is no context or more than one.
        mSingleContext = mData.getContextIndex().getSingleContext();
    }

    @Override
    public boolean hasSingleContext() {
        // For example, a context index holding only context 7 yields 7 and true, while an empty or
        // multi-context index yields -2 and false.
        return mSingleContext != -2;
    }

    @Override
    public long getSingleContext() {
        return mSingleContext;
    }

    public Txn getTransaction() {
        return mIndexConn.getTransaction();
    }

    @Override
    public boolean isOpen() {
        // A reader becomes unusable as soon as its connection closes, even if it was never closed
        // itself.
        return mIndexConn.isOpen() && mIsOpen.get();
    }

    @Override
    public void close() throws IndexException {
        // compareAndSet makes close idempotent under concurrent calls.
        if (!mIsOpen.compareAndSet(true, false)) {
            return;
        }

        if (mShouldRelease) {
            if (mStats != null) {
                mStats.release();
            }

            mData.release();
        }
    }

    @Override
    public MappingDictionary getMappings() {
        Preconditions.checkState(isOpen(), "Cannot use a closed reader");
        return mMappings;
    }

    @Override
    public SelectivityStatistics getStatistics() {
        Preconditions.checkState(isOpen(), "Cannot use a closed reader");
        return mStats;
    }

    @Override
    public TernaryIndex getTernaryIndex(final IndexOrder theOrder) {
        Preconditions.checkState(isOpen(), "Cannot use a closed reader");
        return mData.getTernaryIndex(theOrder);
    }

    @Override
    public BinaryIndex getBinaryIndex(final IndexOrder theOrder) {
        Preconditions.checkState(isOpen(), "Cannot use a closed reader");
        return mData.getBinaryIndex(theOrder);
    }

    @Override
    public UnaryIndex getUnaryIndex(final IndexOrder theOrder) {
        Preconditions.checkState(isOpen(), "Cannot use a closed reader");
        return mData.getUnaryIndex(theOrder);
    }

    @Override
    public ContextIndex getContextIndex() {
        Preconditions.checkState(isOpen(), "Cannot use a closed reader");
        return mData.getContextIndex();
    }

    @Override
    public Set<IndexOrder> getOrders() {
        Preconditions.checkState(isOpen(), "Cannot use a closed reader");

        return mData.getOrders();
    }

    @Override
    public PlanCache getPlanCache() {
        // Not guarded by the open check, unlike the index accessors.
        return mIndexConn.getPlanCache();
    }

    @Override
    public IndexReader getBaseReader() {
        // This reader wraps no other reader, so it is its own base.
        return this;
    }

    @Override
    public long estimatedSize() {
        // Reports the whole index's size, not a size taken from this reader's snapshot.
        return mIndexConn.getIndex().size();
    }
}
