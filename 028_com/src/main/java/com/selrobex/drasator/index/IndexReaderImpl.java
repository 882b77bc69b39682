/*
 * Read view over one index state, taking its data, selectivity statistics and mappings when built.
 * The index, mapping, statistics and order accessors check that both this reader and its
 * connection are open before answering. Closing unregisters the reader from its connection and
 * releases the statistics and data it holds.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.index.BGPIndexCache;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class IndexReaderImpl implements com.selrobex.drasator.index.IndexReader {

	public static final Logger LOGGER = LoggerFactory.getLogger(com.selrobex.drasator.index.IndexReader.class);

	protected final IndexConnectionImpl mIndexConnection;
	protected final IndexData mData;
	private final AtomicBoolean mIsOpen = new AtomicBoolean(true);
	private final SelectivityStatistics mStats;
	private final MappingDictionary mDictionary;

	IndexReaderImpl(final IndexConnectionImpl theConn, final IndexState theState) {
		mIndexConnection = theConn;
		// Data, statistics and mappings are taken once here, so this reader keeps using this state
		// even if the index's state later changes.
		mData = theState.getData();
		mStats = theState.getStatistics();
		mDictionary = theState.getMappings();
	}

	@Override
	public PlanCache getPlanCache() {
		return mIndexConnection.getPlanCache();
	}

	@Override
	public BGPIndexCache getBGPIndexCache() {
		return mIndexConnection.getBGPIndexCache();
	}

	@Override
	public long size() {
		return mData.size();
	}

	@Override
	public void close() throws IndexException {

		// Only the first close unregisters and releases; repeated calls do nothing.
		if (mIsOpen.compareAndSet(true, false)) {
			mIndexConnection.close(this);
			// Statistics can be null for a state, so they are released only when present.
			if (mStats != null) {
				mStats.release();
			}
			mData.release();
		}
	}

	@Override
	public boolean isOpen() {
		// A reader counts as open only while its connection is open too, so once the connection's
		// flag flips the accessors fail even before this reader is closed.
		return mIndexConnection.isOpen() && mIsOpen.get();
	}


	@Override
	public BinaryIndex getBinaryIndex(IndexOrder theOrder) {
		// Fails with IllegalStateException if either the reader or its connection is closed.
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mData.getBinaryIndex(theOrder);
	}

	@Override
	public TernaryIndex getTernaryIndex(IndexOrder theOrder) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mData.getTernaryIndex(theOrder);
	}

	@Override
	public UnaryIndex getUnaryIndex(IndexOrder theOrder) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mData.getUnaryIndex(theOrder);
	}

	@Override
	public ContextIndex getContextIndex() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mData.getContextIndex();
	}

	@Override
	public MappingDictionary getMappings() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mDictionary;
	}

	@Override
	public SelectivityStatistics getStatistics() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mStats;
	}

	@Override
	public Set<IndexOrder> getOrders() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mData.getOrders();
	}
}
