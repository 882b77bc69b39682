/*
 * Gives read access to one connection's index data, handing index and order lookups to IndexData
 * and returning the dictionary and statistics it was built with. It holds a reference on the
 * statistics from construction until close. Close runs its teardown at most once: it unregisters
 * the reader from its connection and releases the statistics. Every data accessor first checks
 * that both this reader and its connection are open.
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

/**
 * <p>Reader over the index data of an index connection.</p>
 *
 *
 */
final class IndexReaderImpl implements IndexReader {

	public static final Logger LOGGER = LoggerFactory.getLogger(IndexReader.class);

    protected final IndexConnectionImpl mIndexConnection;
	protected final IndexData mData;

    /**
     * Starts true and is flipped only by close, so repeated or concurrent closes tear down just
     * once.
     */
    private final AtomicBoolean mIsOpen = new AtomicBoolean(true);

    private final SelectivityStatistics mStats;
	private final MappingDictionary mDictionary;


	IndexReaderImpl(final IndexConnectionImpl theConn,
	                final IndexData theData,
	                final MappingDictionary theDictionary,
	                final SelectivityStatistics theStats) {
		mIndexConnection = theConn;
		mData = theData;
		mStats = theStats;
		mDictionary = theDictionary;

		// hold a reference to the statistics until this reader is closed
		if (mStats != null) {
			// Paired with the release in close; null statistics are skipped in both places.
			mStats.addRef();
		}
	}

	@Override
	public PlanCache getPlanCache() {
		// Unlike the data accessors, this has no open check and still answers after close.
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
        // Only the caller that wins the compareAndSet tears down; any later call returns without
        // effect.
        if (mIsOpen.compareAndSet(true, false)) {
		    mIndexConnection.close(this);

	        if (mStats != null) {
		        mStats.release();
	        }
        }
	}

    @Override
    public boolean isOpen() {
        // The reader counts as closed if either it or its connection is closed.
        return mIndexConnection.isOpen() && mIsOpen.get();
    }

	@Override
	public BinaryIndex getBinaryIndex(final IndexOrder theOrder) {
		// checkState throws IllegalStateException with this message when closed, as in the other
		// accessors.
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mData.getBinaryIndex(theOrder);
	}

	@Override
	public TernaryIndex getTernaryIndex(final IndexOrder theOrder) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mData.getTernaryIndex(theOrder);
	}

	@Override
	public UnaryIndex getUnaryIndex(final IndexOrder theOrder) {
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
