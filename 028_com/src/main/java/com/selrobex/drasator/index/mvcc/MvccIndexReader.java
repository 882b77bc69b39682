/*
 * Exposes an index transaction's data, statistics and mappings as a read-only view that the query
 * side uses through IndexReader. The two factory methods differ only in how they get the single
 * context. The read-transaction form computes it once at construction. The write-transaction form
 * asks the context index on every call, so it reflects changes made earlier in the same
 * transaction. The index, mapping and statistics accessors refuse to run once this reader or its
 * connection is closed, while the plan cache, base reader and size stay reachable.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexConnection;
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
import java.util.function.LongSupplier;

public class MvccIndexReader implements IndexReader {

	/**
	 * Starts true and is flipped once by close, so a second close returns early.
	 */
	private final AtomicBoolean mIsOpen = new AtomicBoolean(true);

	private final IndexConnection mIndexConn;

	private final MappingDictionary mMappings;

	private final SelectivityStatistics mStats;

	private final IndexData mData;

	/**
	 * Set to false in the constructor; when true, close releases the statistics and the index
	 * data.
	 */
	private boolean mShouldRelease;

	/**
	 * Source of the single context value; -2 stands for no single context, which is what
	 * hasSingleContext tests for.
	 */
	private final LongSupplier mGetSingleContext;

	private MvccIndexReader(final IndexConnection theIndexConn, final IndexData theData, final LongSupplier theGetSingleContext, final SelectivityStatistics theStats, final MappingDictionary theMappings) {
		mIndexConn = theIndexConn;
		mData = theData;
		mStats = theStats;
		mMappings = theMappings;
		mShouldRelease = false;
		mGetSingleContext = theGetSingleContext;
	}

	static MvccIndexReader forReadTx(final IndexConnection theIndexConn, final IndexData theData, final SelectivityStatistics theStats, final MappingDictionary theMappings) {
		// Evaluated now, so later changes to the context index do not alter what this reader
		// reports.
		long aSingleContext = theData.getContextIndex().getSingleContext();
		return new MvccIndexReader(theIndexConn, theData, () -> aSingleContext, theStats, theMappings);
	}

	static MvccIndexReader forWriteTx(final IndexConnection theIndexConn, final IndexData theData, final SelectivityStatistics theStats, final MappingDictionary theMappings) {
		// Deferred lookup: each call reaches the current context index of theData.
		return new MvccIndexReader(theIndexConn, theData, () -> theData.getContextIndex().getSingleContext(), theStats, theMappings);
	}

	@Override
	public boolean hasSingleContext() {
		return mGetSingleContext.getAsLong() != -2L;
	}

	@Override
	public long getSingleContext() {
		return mGetSingleContext.getAsLong();
	}

	public Txn getTransaction() {
		return mIndexConn.getTransaction();
	}

	@Override
	public boolean isOpen() {
		// Both must hold; a closed connection makes the reader unusable even if close was never
		// called on the reader.
		return mIndexConn.isOpen() && mIsOpen.get();
	}

	@Override
	public void close() throws IndexException {
		if(!mIsOpen.compareAndSet(true, false)) {
			return;
		}

		if(mShouldRelease) {
			if(mStats != null) {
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
		return mIndexConn.getPlanCache();
	}

	@Override
	public IndexReader getBaseReader() {
		return this; // we are already base
	}

	@Override
	public long estimatedSize() {
		// Taken from the connection's index rather than from mData.
		return mIndexConn.getIndex().size();
	}
}
