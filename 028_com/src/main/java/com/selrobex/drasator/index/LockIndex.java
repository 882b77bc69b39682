/*
 * Keeps the index's current IndexData in a volatile field and replaces it on each commit. The
 * constructor wraps and acquires the initial data. A commit checks the caller's base data and the
 * size limit, records sizes and update counts in the options, persists the new data, then acquires
 * it and releases the old data. A read-write lock keeps the creation of index states apart from
 * the step that installs new data.
 */
package com.selrobex.drasator.index;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.DateTime;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Basic Index implementation which ensure that underlying data is never closed while it is being iterated.
 */
public abstract class LockIndex extends AbstractIndex {

	/**
	 * The current underlying data.
	 */
	private volatile IndexData mData;

	/**
	 * Directory for this index
	 */
	private final Directory mLocation;

	/**
	 * A factory for the statistics for the index.
	 */
	private final SelectivityStatistics.Factory mStatsFactory;

	/**
	 * newIndexState takes the read lock; commit takes the write lock only around acquiring and
	 * installing new data.
	 */
	private final ReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

	protected LockIndex(final Directory theDirectory, final IndexMetadata theMetadata, final IndexData theIndexData, final MappingDictionary theDict, final SelectivityStatistics.Factory theStatsFactory, final MetricRegistry theMetricRegistry) throws IndexException {
		super(theMetadata, theDict, theMetricRegistry, theIndexData.getContextIndex().sum());

		mStatsFactory = theStatsFactory;
		mLocation = theDirectory;

		// This acquire is balanced by the release of this data in the commit that replaces it.
		mData = buildIndexData(theIndexData);
		mData.acquire();

		LOGGER.debug("Init data: {}", mData);

		// Runs only with assertions enabled; validIndexData returns true and fails through its own
		// asserts.
		assert validIndexData(mData);
	}

	/**
	 * Return the underlying {@link IndexData}
	 *
	 * @see IndexData
	 */
	@Override
	public IndexData getData() {
		return mData;
	}

	@Override
	public IndexConnection openConnection(final IsolationLevel readLevel) throws IndexException {
		return openConnection();
	}

	@Override
	public String getName() {
		// A disk directory gives its root folder's name, for example db1 for a root ending in db1;
		// any other directory gives index.
		return (mLocation != null && mLocation instanceof DiskDirectory)
			? ((DiskDirectory) mLocation).getRootDir().getFileName().toString()
			: "index";
	}

	@Override
	public Path getLocation() {
		return (mLocation instanceof DiskDirectory)
			? ((DiskDirectory) mLocation).getRootDir()
			: Paths.get("");
	}

	@Override
	public synchronized IndexData commit(final IndexDataCommit theCommit) throws IndexException {
		// The method lock serializes commits, and a commit built on data that is no longer current
		// fails with IllegalStateException instead of overwriting the other commit.
		Preconditions.checkState(theCommit.getBaseData() == mData, "Concurrent modification exception: Index data already modified by another transaction");

		final IndexData theNewData = theCommit.getNewData();

		// A commit that changes nothing returns early, leaving options, statistics and references
		// untouched.
		if (mData == theNewData) {
			return mData;
		}

		final IndexData aOldData = mData;
		aOldData.getContextIndex().sum();
		final long aNewSize = theNewData.getContextIndex().sum();

		// The new data is disposed before throwing, since it will not be installed.
		if (aNewSize > mLimit.getSizeLimit()) {
			theNewData.dispose();
			throw new IndexException(new DrasatorLicenseException("Database size exceeds the limit allowed by the license: " + mLimit.getSizeLimit()));
		}

		final CommitResult aCommitResult = theCommit.getResult();
		// Added and removed counts accumulate into STATS_UPDATE_COUNT; a stored 10 plus a commit
		// adding 3 and removing 2 gives 15, which also feeds the statistics update below.
		final long aUpdateSize = aCommitResult.getAdded() + aCommitResult.getRemoved();
		final long aStatsUpdates;
		synchronized (mOptions) {
			aStatsUpdates = (long) mOptions.get(IndexOptions.STATS_UPDATE_COUNT) + aUpdateSize;
			mOptions.set(DatabaseOptions.MODIFICATION_TIME, DateTime.now());
			mOptions.set(IndexOptions.SIZE, aNewSize);
			mOptions.set(IndexOptions.DIFF_INDEX_SIZE, getDifferentialSize(theNewData));
			mOptions.set(IndexOptions.STATS_UPDATE_COUNT, aStatsUpdates);
			mOptions.setAll(theCommit.getMetadataChanges());
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Update data: " + mData + " -> " + theNewData);
		}

		// The new data is persisted before it becomes visible through getData or new states.
		persist(theNewData);

		final Lock aLock = mReadWriteLock.writeLock();

		aLock.lock();
		try {
			// New data is acquired before it is published. The old data is released only after the
			// unlock, so the lock is not held during that release.
			theNewData.acquire();
			mData = theNewData;
		}
		finally {
			aLock.unlock();

			// After unlocking, release the old index for good.
			aOldData.release();
		}


		updateStatisticsIfNecessary(aNewSize, aStatsUpdates);

		return mData;
	}

	@Override
	protected void optimizeInternal(final Metadata options) {
		// NOOP
	}

	@Override
	protected void internalClose() throws IndexException {
		mData.close();
	}

	@Override
	protected DataIndexState newIndexState() {
		final Lock aLock = mReadWriteLock.readLock();

		aLock.lock();
		try {
			return new DataIndexState(mData, mDict, mStats, mAsyncStatsUpdateTask);
		}
		finally {
			aLock.unlock();
		}
	}

	/**
	 * Data that is not aggregate reports 0.
	 */
	private int getDifferentialSize(final IndexData theData) {
		final boolean isAggregate = theData instanceof AggregateIndexData;
		return isAggregate ? ((AggregateIndexData) theData).getDifferentialSize() : 0;
	}

	private IndexData buildIndexData(final IndexData theIndexData) throws IndexException {
		// Do we want to use the AggregateIndexData or not
		final boolean isAggregateIndex = mOptions.get(IndexOptions.DIFF_INDEX_SIZE) > 0;

		// A positive DIFF_INDEX_SIZE option selects the aggregate wrapper, and then the given data
		// must be a SingletonIndexData.
		return isAggregateIndex ? new AggregateIndexData((SingletonIndexData) theIndexData) : theIndexData;
	}

	private boolean validIndexData(final IndexData theData) {

		final Set<IndexOrder> aExpectedOrders = Sets.newHashSet(mOptions.get(IndexOptions.INDEX_STRATEGY).getOrders());
		final Set<IndexOrder> aUnexpectedOrders = Sets.newHashSetWithExpectedSize(theData.getOrders().size());

		// Each actual order is struck from the expected set; expected {SPO} against data {SPO, C}
		// leaves nothing missing and C unexpected.
		for (IndexOrder aOrder : theData.getOrders()) {
			if (!aExpectedOrders.remove(aOrder)) {
				aUnexpectedOrders.add(aOrder);
			}
		}

		final boolean aVerified = aExpectedOrders.isEmpty() && aUnexpectedOrders.isEmpty();

		assert aVerified : "Missing indexes: " + aExpectedOrders + " Unexpected indexes: " + aUnexpectedOrders;

		assert !theData.isClosed() : "Closed index data: " + theData;

		return true;
	}

	@Override
	protected SelectivityStatistics loadStatistics() {
		return SelectivityStatistics.empty();
	}
}
