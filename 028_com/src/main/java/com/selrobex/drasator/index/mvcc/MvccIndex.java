/*
 * Manages an index whose reads and writes run inside transactions from a TransactionOracle, while
 * the index-wide metadata, size and statistics are kept here. Subclasses supply the index data for
 * a transaction and the concrete connection type. Connections opened here are tracked and drop
 * themselves from tracking when closed. A semaphore serves as a read-write lock: writers take
 * shared mode and acquireExclusiveMode blocks until every writer has released. Each commit folds
 * its added and removed counts into the stored size and statistics-update counter, persists the
 * metadata, and may trigger a statistics rebuild.
 */
package com.selrobex.drasator.index.mvcc;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.AutoDisposable;
import com.selrobex.common.base.DateTime;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.SimpleIndexState;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.AbstractIndex;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexWriterDataMap;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatisticsLoader;
import com.selrobex.drasator.index.impl.DelegatingIndexConnection;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.StatisticsUpdateEvent;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * <p>
 * Implements a Index via a multi-version index (MVCC = multi-version concurrency control).  The index is typically backed by RocksDB.
 * </p>
 */
public abstract class MvccIndex extends AbstractIndex {
	/**
	 * The transaction manager
	 */
	final TransactionOracle mTxnOracle;
	/**
	 * Used as a read-write lock: shared mode takes one permit and exclusive mode takes all
	 * Integer.MAX_VALUE permits. Exclusive mode therefore waits until every shared holder has
	 * released, and it blocks new shared holders while it is held.
	 */
	private final Semaphore mReadWriteLock = new Semaphore(Integer.MAX_VALUE);
	/**
	 * Set only after exclusive mode is obtained, so releaseExclusiveMode returns the permits at
	 * most once per acquisition and does nothing when exclusive mode is not held.
	 */
	private final AtomicBoolean mIsExclusiveAcquired = new AtomicBoolean(false);
	private final RocksCharacteristicSetsStatistics.Factory mStatisticsFactory;

	MvccIndex(IndexMetadata theMetadata, long theSize, MappingDictionary theDict, RocksCharacteristicSetsStatistics.Factory theStatsFactory, TransactionOracle theTxnOracle, MetricRegistry theMetricRegistry) throws IndexException {
		super(theMetadata, theDict, theMetricRegistry, theSize);

		mTxnOracle = theTxnOracle;
		mStatisticsFactory = theStatsFactory;
	}

	@Override
	protected SimpleIndexState newIndexState() {
		return new SimpleIndexState(getMappings(), getStatistics(), mAsyncStatsUpdateTask);
	}

	protected abstract MvccIndexData newIndexData(Txn theTxn) throws IndexException;

	/**
	 * Blocks until no writer holds shared mode. An interrupt is rethrown unchecked and leaves the
	 * flag unset.
	 */
	void acquireExclusiveMode() {
		try {
			mReadWriteLock.acquire(Integer.MAX_VALUE);
		}
		catch (InterruptedException theE) {
			throw new RuntimeException(theE);
		}
		mIsExclusiveAcquired.set(true);
	}

	void acquireSharedMode() {
		try {
			mReadWriteLock.acquire();
		}
		catch (InterruptedException theE) {
			throw new RuntimeException(theE);
		}
	}

	/**
	 * The compare-and-set makes repeated or unmatched calls harmless, because they return no
	 * permits.
	 */
	void releaseExclusiveMode() {
		if (mIsExclusiveAcquired.compareAndSet(true, false)) {
			mReadWriteLock.release(Integer.MAX_VALUE);
		}
	}


	void releaseSharedMode() {
		mReadWriteLock.release();
	}


	@Override
	public IndexData getData() {
		try {
			// The transaction is started before the data exists. If building the data fails, the
			// transaction is rolled back right away; otherwise the returned wrapper owns it and
			// rolls it back on dispose.
			Txn dataTxn = mTxnOracle.beginTransaction(false);
			MvccIndexData aIndexData;
			try {
				aIndexData = newIndexData(dataTxn);
			}
			catch (IndexException theE) {
				mTxnOracle.rollback(dataTxn);
				throw theE;
			}
			return new AbortingIndexData(aIndexData, dataTxn);
		}
		catch (IOException | IndexException theE) {
			throw new RuntimeException(theE);
		}
	}

	@Override
	public IndexData commit(final IndexDataCommit theCommit) throws IndexException {
		CommitResult aCommitResult = theCommit.getResult();
		// updateSize counts every touched entry toward the statistics counter, and netUpdateSize
		// moves the size. Example: previous size 10, added 2, removed 15 gives updateSize 17 and
		// net -13, so the size is clamped to 0.
		long updateSize = aCommitResult.getAdded() + aCommitResult.getRemoved();
		long netUpdateSize = aCommitResult.getAdded() - aCommitResult.getRemoved();
		final long statsUpdates;
		final long newSize;
		synchronized (mOptions) {
			statsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT) + updateSize;
			long prevSize = mOptions.get(IndexOptions.SIZE);
			newSize = Math.max(0, prevSize + netUpdateSize);

			// The commit's metadata changes are applied first, so the modification time, size and
			// update count written after them always win over any values the commit carried.
			mOptions.setAll(theCommit.getMetadataChanges());
			mOptions.set(DatabaseOptions.MODIFICATION_TIME, DateTime.now());
			mOptions.set(IndexOptions.SIZE, newSize);
			mOptions.set(IndexOptions.STATS_UPDATE_COUNT, statsUpdates);

			persistMetadata();
		}

		// Runs outside the lock, using the values computed inside it.
		updateStatisticsIfNecessary(newSize, statsUpdates);

		return theCommit.getNewData();
	}

	@Override
	public IndexConnection openConnection(IsolationLevel readLevel) throws IndexException {
		assertOpen();
		IndexConnection conn = newIndexConnection(readLevel);
		// The connection is tracked before it is wrapped. The wrapper's close removes the same
		// underlying object before closing it.
		mOpenConnections.add(conn);

		return new DelegatingIndexConnection(conn) {
			@Override
			public void close() throws IndexException {
				mOpenConnections.remove(mConnection);
				super.close();
			}
		};
	}

	@Override
	protected void onStatisticsFinish(SelectivityStatistics theNewStatistics, SelectivityStatistics thePreviousStatistics, long theUpdatesSincePreviousRebuild) {
		super.onStatisticsFinish(theNewStatistics, thePreviousStatistics, theUpdatesSincePreviousRebuild);
		// Only under LAST_COMMIT_WINS is the running size replaced by the data size the new
		// statistics measured, discarding the size accumulated from commits.
		if (mOptions.get(IndexOptions.WRITE_CONFLICT_STRATEGY) == IndexOptions.WriteConflictStrategy.LAST_COMMIT_WINS) {
			long aSize = theNewStatistics.getIndexSizeStatistics().getDataSize();
			synchronized (mOptions) {
				mOptions.set(IndexOptions.SIZE, aSize);
			}
		}
	}

	@Override
	protected void internalClose() {

		if (mStats != null) {
			mStats.dispose();
		}
		if (mDict != null) {
			mDict.dispose();
		}
	}

	@Override
	public SelectivityStatistics computeStatistics(IndexConnection idxConn, Consumer<StatisticsUpdateEvent> theOnUpdate, Consumer<SelectivityStatistics> theOnSuccess, Consumer<Throwable> theOnError, BooleanSupplier theCancel) throws IndexException {
		// The connection must be a TransactionalIndexConnection, or the cast fails with a
		// ClassCastException.
		return mStatisticsFactory.builder().build((TransactionalIndexConnection) idxConn, getStatistics(), theOnUpdate, theOnSuccess, theOnError, theCancel, getOptions());
	}

	@Override
	public SelectivityStatistics loadStatistics() throws IndexException {
		try (final RocksCharacteristicSetsStatisticsLoader loader = mStatisticsFactory.loader()) {
			return loader.load(newIndexConnection(), getOptions());
		}
	}

	public abstract TransactionalIndexConnection pointInTimeConnection(Txn theTxn) throws IndexException;

	@Override
	public MvccIndexConnection<?> newIndexConnection() {
		// Connections opened without a level use snapshot isolation.
		return newIndexConnection(IsolationLevel.SNAPSHOT_ISOLATION);
	}

	protected abstract MvccIndexConnection<?> newIndexConnection(IsolationLevel theLevel);


	/**
	 * IndexData view that rolls back its transaction when disposed via {@link #dispose()}.
	 */
	private class AbortingIndexData implements MvccIndexData {
		private final MvccIndexData mDelegate;
		private final Txn mTxn;

		AbortingIndexData(MvccIndexData theDelegate, Txn theTxn) {
			mDelegate = theDelegate;
			mTxn = theTxn;
		}

		@Override
		public Txn getTxn() {
			return mTxn;
		}

		@Override
		public MvccIndexData preWriteIndexData() throws IndexException {
			return mDelegate.preWriteIndexData();
		}

		@Override
		public TernaryIndex getTernaryIndex(IndexOrder theOrder) {
			return mDelegate.getTernaryIndex(theOrder);
		}

		@Override
		public BinaryIndex getBinaryIndex(IndexOrder theOrder) {
			return mDelegate.getBinaryIndex(theOrder);
		}

		@Override
		public UnaryIndex getUnaryIndex(IndexOrder theOrder) {
			return mDelegate.getUnaryIndex(theOrder);
		}

		@Override
		public IndexData getBaseData() {
			return mDelegate.getBaseData();
		}

		@Override
		public IndexStrategy getIndexStrategy() {
			return mDelegate.getIndexStrategy();
		}

		@Override
		public IndexedCollectionManager getIndexManager() throws IndexException {
			return mDelegate.getIndexManager();
		}

		@Override
		public Metadata getOptions() {
			return mDelegate.getOptions();
		}

		@Override
		public boolean isClosed() {
			return mDelegate.isClosed();
		}

		@Override
		public void close() throws IndexException {
			mDelegate.close();
		}

		@Override
		public void dispose() {
			// The delegate is disposed before the transaction is rolled back. An IOException from
			// the rollback is rethrown unchecked after the delegate is already gone.
			mDelegate.dispose();
			try {
				mTxnOracle.rollback(mTxn);
			}
			catch (IOException theE) {
				throw new RuntimeException(theE);
			}
		}

		@Override
		public IndexDataCommit update(IndexWriterDataMap theUpdateData) throws IndexException {
			return mDelegate.update(theUpdateData);
		}

		@Override
		public void persist() throws IndexException {
			mDelegate.persist();
		}

		@Override
		public ContextIndex getContextIndex() {
			return mDelegate.getContextIndex();
		}

		@Override
		public Set<IndexOrder> getOrders() {
			return mDelegate.getOrders();
		}

		@Override
		public <T extends AutoDisposable> T acquire() {
			return mDelegate.acquire();
		}

		@Override
		public void release() {
			mDelegate.release();
		}

		@Override
		public int getRefCount() {
			return mDelegate.getRefCount();
		}
	}

}
