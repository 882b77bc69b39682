package com.selrobex.drasator.index;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.DiskIndexConnection;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The IndexReader interface for accessing the different types of indices on disk
 */
public final class LockIndexReader implements IndexReader {

	/**
	 * Logger
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger(IndexReader.class);

	/**
	 * The index connection which owns this reader
	 */
    private final DiskIndexConnection mIndexConnection;
    /**
     * The data visible to this reader
     */
    protected final  IndexData mData;
	/**
	 * Flag indicator of whether or not this reader is open
	 */
	private final AtomicBoolean mIsOpen = new AtomicBoolean(true);
	/**
	 * The selectivity statistics visible to this reader
	 */
	private final SelectivityStatistics mStats;
	/**
	 * The query mappings visible to this reader
	 */
	private final MappingDictionary mDictionary;

	/**
	 * Only readers built from a DataIndexState release the data and statistics on close. Readers
	 * given explicit data leave the release to whoever supplied it.
	 */
	private final boolean mShouldRelease;

	/**
	 * Constructs a new LockIndexReader
	 *
	 */
	public LockIndexReader(final DiskIndexConnection theConn, final DataIndexState theState) {
		mIndexConnection = theConn;
		mData = theState.getData();
		mStats = theState.getStatistics();
		mDictionary = theState.getMappings();
		// A DataIndexState-built reader owns one release of that state's data and statistics.
		mShouldRelease = true;
	}

	public LockIndexReader(final DiskIndexConnection theConn, final IndexData theData, final MappingDictionary theDictionary, final SelectivityStatistics theStats) {
		mIndexConnection = theConn;
		mData = theData;
		mStats = theStats;
		mDictionary = theDictionary;
		// This reader never releases the data or statistics it was given.
		mShouldRelease = false;
	}

    @Override
    public PlanCache getPlanCache() {
        return mIndexConnection.getPlanCache();
    }

    @Override
    public IndexReader getBaseReader() {
        return this;
    }

    /**
	 * Close this reader preventing any further access.
	 */
	@Override
	public void close() throws IndexException {
		// Recall: closing a closed index is a no-op
		if (mIsOpen.compareAndSet(true, false)) {
			// The compareAndSet makes the release happen at most once, even if close is called
			// repeatedly or concurrently.
			if (mShouldRelease) {
				if (mStats != null) {
					mStats.release();
				}
				mData.release();
			}
		}
	}

	/**
	 * Returns true if the reader is still open
	 */
	@Override
	public boolean isOpen() {
		// A reader also counts as closed once its connection is closed, even if close was never
		// called on it.
		return mIndexConnection.isOpen() && mIsOpen.get();
	}

	@Override
	public BinaryIndex getBinaryIndex(final IndexOrder theOrder) {
		// Every accessor below throws IllegalStateException once the reader or its connection is
		// closed.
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

		// A reader without statistics reports empty statistics instead of null.
		return mStats != null ? mStats : SelectivityStatistics.empty();
	}

	@Override
	public Set<IndexOrder> getOrders() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return mData.getOrders();
	}

    @Override
    public long estimatedSize() {
        // The size comes from the SPO index, so the data must include that order, and the closed
        // check applies here too.
        return getTernaryIndex(IndexOrder.SPO).getBaseCollection().size();
    }
}
