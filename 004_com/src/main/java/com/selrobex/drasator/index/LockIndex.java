/*
 * Index whose reads are all served from one immutable IndexData held in a volatile field, replaced
 * wholesale on each commit. The constructor wraps the data in an AggregateIndexData when the
 * DIFF_INDEX_SIZE option is positive, then acquires it. commit is synchronized and rejects a
 * commit whose base is not the current data. It enforces the licensed size limit, records sizes
 * and counters in the options, and persists the new data. It then swaps the data under the write
 * lock, acquiring the new data before releasing the old. Statistics are built or loaded inside a
 * transaction, and an IndexException yields empty statistics instead of an error.
 */
package com.selrobex.drasator.index;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.DateTime;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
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
import java.util.function.BooleanSupplier;

public abstract class LockIndex extends AbstractIndex {
	
	private final SelectivityStatistics.Factory mStatsFactory;
	/**
	 * The actual location of the backing data structure for this index.
	 */
	private final Directory mLocation;
	/**
	 * The current, immutable, data which is used to service all read requests against this index.
	 */
	private volatile IndexData mData;
	/**
	 * Lock used to ensure thread-safety while the index is modified
	 */
	private final ReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
	
	protected LockIndex(final Directory theDirectory,
	                    final IndexMetadata theMetadata,
	                    final IndexData theIndexData,
	                    final MappingDictionary theDict,
	                    final SelectivityStatistics.Factory theStatsFactory,
	                    final MetricRegistry theMetricRegistry) throws IndexException {
		// The initial size passed to the superclass is the sum over the context index of the
		// incoming data.
		super(theMetadata, theDict, theMetricRegistry, theIndexData.getContextIndex().sum());

		mStatsFactory = theStatsFactory;
		mLocation = theDirectory;
		mData = buildIndexData(theIndexData);
		// This acquisition is matched by the release in commit when this data is later replaced.
		mData.acquire();
		
		LOGGER.debug("Init data: {}", mData);
		// validIndexData always returns true and does its checking through its own asserts, so the
		// check runs only with assertions enabled.
		assert validIndexData(mData);
	}

	@Override
	public IndexData getData() {
		return mData;
	}

	@Override
	public String getName() {
		// Disk-backed indexes are named after their root directory; any other Directory gets the
		// name "index".
		return mLocation != null && mLocation instanceof DiskDirectory
		    ? ((DiskDirectory) mLocation).getRootDir().getFileName().toString()
			: "index";
	}

	@Override
	public Path getLocation() {
		// Non-disk locations report an empty relative path.
		return mLocation instanceof DiskDirectory
			? ((DiskDirectory) mLocation).getRootDir()
		    : Paths.get("");
	}

	@Override
	public synchronized IndexData commit(final IndexDataCommit theCommit) throws IndexException {
		// Optimistic concurrency: a commit built against data that has since been replaced fails
		// with IllegalStateException and leaves the index unchanged.
		Preconditions.checkState(theCommit.getBaseData() == mData,
		                         "Concurrent modification exception: Index data already modified by another transaction");

		final IndexData theNewData = theCommit.getNewData();

		// A commit that produced no new data returns at once, with no options update, persistence
		// or lock.
		if (mData == theNewData) {
			return mData;
		}

		final IndexData aOldData = mData;
		aOldData.getContextIndex().sum();
		final long aNewSize = theNewData.getContextIndex().sum();

		final long sizeLimit = mLimit.getSizeLimit();

		// Over the limit, the new data is disposed before throwing, and mData keeps the old data.
		if (aNewSize > sizeLimit) {
			theNewData.dispose();

			throw new IndexException(new DrasatorLicenseException("Database size exceeds the limit allowed by the license: " + sizeLimit));
		}
		
		final CommitResult aCommitResult = theCommit.getResult();
		
		// Every added or removed statement counts toward the next statistics update. For example,
		// a stored count of 100 plus 10 added and 5 removed gives 115.
		final long aUpdateSize = aCommitResult.getAdded() + aCommitResult.getRemoved();
		final long aStatsUpdates;

		// Reading and updating the options happen under one monitor, so the read-then-increment of
		// the counter is not interleaved with other users of mOptions.
		synchronized (mOptions) {
			aStatsUpdates = ((Long) mOptions.get(IndexOptions.STATS_UPDATE_COUNT)) + aUpdateSize;

			mOptions.set(DatabaseOptions.MODIFICATION_TIME, DateTime.now());
			mOptions.set(IndexOptions.SIZE, aNewSize);
			mOptions.set(IndexOptions.DIFF_INDEX_SIZE, getDifferentialSize(theNewData));
			mOptions.set(IndexOptions.STATS_UPDATE_COUNT, aStatsUpdates);
			mOptions.setAll(theCommit.getMetadataChanges());
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Update data: " + mData + " -> " + theNewData);
		}

		// The new data is persisted before it is published through mData.
		persist(theNewData);

		final Lock aLock = mReadWriteLock.writeLock();

		aLock.lock();
		try {
			// The new data is acquired before it becomes visible. The old data is released in
			// finally, after the write lock is dropped.
			theNewData.acquire();
			mData = theNewData;
		}
		finally {
			aLock.unlock();
			// now release old data
			aOldData.release();
		}

		// Receives the accumulated counter computed above, not just this commit's changes.
		updateStatsIfNecessary(aNewSize, aStatsUpdates);
		
		return mData;
	}

	/**
	 * No-op.
	 */
	@Override
	protected void optimizeInternal(final Metadata theOptions) throws IndexException {
		// nothing to do
	}
	
	@Override
	protected void internalClose() throws IndexException {
		// Only the current data is closed.
		mData.close();
	}

	@Override
	protected DataIndexState newIndexState() {
		return new DataIndexState(mData, mDict, mStats, mAsyncStatsUpdateTask);
	}

	private int getDifferentialSize(final IndexData theData) {		
		// Only aggregate data has a differential part; other data reports 0.
		final boolean isAggregate = theData instanceof AggregateIndexData;
		final int aDiffSize = isAggregate
			? ((AggregateIndexData)theData).getDifferentialSize()
		    : 0;
		return aDiffSize;
	}
	
	private IndexData buildIndexData(final IndexData theIndexData) throws IndexException {
		// The options must hold an Integer here. When it is positive, the incoming data must be a
		// SingletonIndexData, or the cast fails.
		final boolean isAggregateIndex = (Integer)mOptions.get(IndexOptions.DIFF_INDEX_SIZE) > 0;

		return isAggregateIndex
			? new AggregateIndexData((SingletonIndexData)theIndexData)
			: theIndexData;
	}
	
	/**
	 * Checks that the data's orders match the strategy's orders exactly. Strategy {A,B} with data
	 * {B,C} reports A missing and C unexpected.
	 */
	private boolean validIndexData(final IndexData theData) {
		
		final Set<IndexOrder> aExpectedOrders = 
			Sets.newHashSet(((IndexStrategy)mOptions.get(IndexOptions.INDEX_STRATEGY)).getOrders());

		final Set<IndexOrder> aUnexpectedOrders = 
			Sets.newHashSetWithExpectedSize(theData.getOrders().size());
		
		for (final IndexOrder aOrder : theData.getOrders()) {
			if (!aExpectedOrders.remove(aOrder)) {
				aUnexpectedOrders.add(aOrder);
			}
		}
		final boolean aVerified = aExpectedOrders.isEmpty() && aUnexpectedOrders.isEmpty();
		
		assert aVerified 
			: "Missing indexes: "+aExpectedOrders+" Unexpected indexes: "+aUnexpectedOrders;
		assert !theData.isClosed()
			: "Closed index data: "+theData;
		return true;
	}

	@Override
	protected SelectivityStatistics rebuildStatistics(final BooleanSupplier theCancel) {
		try {
			return IndexUtils.doInTx(this,
			                         reader -> mStatsFactory.builder().build(reader, getName(), theCancel, getOptions()));
		} catch (IndexException e) {
			return SelectivityStatistics.empty();
		}
	}

	@Override
	protected SelectivityStatistics loadStatistics() {
		try {
			return IndexUtils.doInTx(this, reader -> {
				// The loader is closed by try-with-resources when loading ends.
				try (SelectivityStatistics.Loader loader = mStatsFactory.loader()) {
					return loader.load(reader, getName(), getOptions());
				}
			});
		} catch (IndexException e) {
			return SelectivityStatistics.empty();
		}
	}
}
