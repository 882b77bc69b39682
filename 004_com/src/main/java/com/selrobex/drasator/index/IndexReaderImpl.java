package com.selrobex.drasator.index;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of the {@link com.selrobex.drasator.index.IndexReader} interface, allowing for it to be used within Drasator.</p>
 */
final class IndexReaderImpl implements IndexReader {

	public static final Logger LOGGER = LoggerFactory.getLogger(IndexReader.class);

	/**
	 * The connection which created and opened this reader
	 */
	protected final IndexConnectionImpl mIndexConnection;

	/**
	 * The actual data for the storage mechanism.
	 */
	protected final IndexData mData;

	/**
	* State of the reader if the reader is open (true) or closed (false).
	*/
	private final AtomicBoolean mIsOpen = new AtomicBoolean(true);

	/**
	 * mStats may be null. getStatistics() substitutes an empty instance, and close() skips
	 * releasing it.
	 */
	private final SelectivityStatistics mStats;
	private final MappingDictionary mDictionary;

	/**
	 * Whether this reader should release() the IndexData it opens.
	 */
	private final boolean mShouldRelease;

	/**
	 * Create a new reader for reading from the specified storage mechanism.  The reader should be closed when it is no longer in use.
	 *
	 * @param theConn  the connection to the index associated with this reader
	 * @param theState the current state of the index data associated with this reader
	 */
	IndexReaderImpl(final IndexConnectionImpl theConn, final IndexState theState) {
		mIndexConnection = theConn;
		mData = theState.getData();
		mStats = theState.getStatistics();
		mDictionary = theState.getMappings();
		// This reader obtained its data from the index state, so it releases the data and
		// statistics on close.
		mShouldRelease = true;
	}

	/**
	 * Create a new Readers for reading from the specified data. This reader will not close or release this data when it is itself
	 * closed. This method should only be used when it is desirable for index readers to share IndexData objects.
	 */
	IndexReaderImpl(final IndexConnectionImpl theConn, final IndexData theData, final MappingDictionary theDictionary, final SelectivityStatistics theStats) {
		mIndexConnection = theConn;
		mData = theData;
		mStats = theStats;
		mDictionary = theDictionary;
		// The data is shared with other readers and must not be released here, or they would lose
		// it.
		mShouldRelease = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanCache getPlanCache() {
		return mIndexConnection.getPlanCache();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexReader getBaseReader() {
		// This reader reads the data directly, so it is its own base reader.
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size() {
		return mData.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IndexException {
		// The compare-and-set makes deregistration and release happen exactly once, even with
		// repeated or concurrent close calls.
		if (mIsOpen.compareAndSet(true, false)) {
			// Deregisters first so the connection no longer counts this reader.
			mIndexConnection.close(this);
			if (mShouldRelease) {
				if (mStats != null) {
					mStats.release();
				}
				mData.release();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen() {
		// A reader becomes unusable once its connection closes, even if the reader itself was
		// never closed.
		return mIndexConnection.isOpen() && mIsOpen.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BinaryIndex getBinaryIndex(IndexOrder theOrder) {
		// A closed reader or connection fails with IllegalStateException rather than touching
		// released data.
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return mData.getBinaryIndex(theOrder);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TernaryIndex getTernaryIndex(IndexOrder theOrder) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mData.getTernaryIndex(theOrder);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UnaryIndex getUnaryIndex(IndexOrder theOrder) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mData.getUnaryIndex(theOrder);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ContextIndex getContextIndex() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mData.getContextIndex();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MappingDictionary getMappings() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mDictionary;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SelectivityStatistics getStatistics() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mStats != null ? mStats : SelectivityStatistics.empty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<IndexOrder> getOrders() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mData.getOrders();
	}
}
