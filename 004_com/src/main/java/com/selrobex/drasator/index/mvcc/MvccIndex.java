/*
 * Adds MVCC transactions, a shared/exclusive lock and metadata counters on top of AbstractIndex,
 * leaving creation of index data and connections to subclasses. getData opens an oracle
 * transaction, builds subclass data on it and wraps the result so that disposing it rolls the
 * transaction back. commit folds a commit's added and removed counts into the persisted options
 * under the options lock, then lets the statistics refresh. Statistics rebuilding and loading run
 * through compute inside a short-lived connection that commits on success and rolls back on
 * failure.
 */
package com.selrobex.drasator.index.mvcc;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.AutoDisposable;
import com.selrobex.common.base.DateTime;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.SimpleIndexState;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.AbstractIndex;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReadingTask;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriterDataMap;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatisticsLoader;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * A single writer, many reader Index which implements the MVCC pattern.
 */
public abstract class MvccIndex extends AbstractIndex {

	final TransactionOracle mTxnOracle;

	/**
	 * The permit count acts as a read/write lock. Shared mode takes one permit, and exclusive mode
	 * takes all Integer.MAX_VALUE permits, so it waits for every shared holder and blocks new ones
	 * until released.
	 */
	private final Semaphore mReadWriteLock = new Semaphore(Integer.MAX_VALUE);

	/**
	 * Set after exclusive acquisition so releaseExclusiveMode returns the permits only once. A
	 * repeated release, or one with no prior acquire, does nothing.
	 */
	private final AtomicBoolean mIsExclusiveAcquired = new AtomicBoolean(false) ;

	private final RocksCharacteristicSetsStatistics.Factory mStatisticsFactory;

	/**
	 * Create a new MVCC index object.
	 */
	MvccIndex(final IndexMetadata theMetadata, final long theSize, final MappingDictionary theDict,
			final RocksCharacteristicSetsStatistics.Factory theStatsFactory, final TransactionOracle theTxnOracle,
			final MetricRegistry theMetricRegistry) throws IndexException {
		super(theMetadata, theDict, theMetricRegistry, theSize);
		mTxnOracle = theTxnOracle;
		mStatisticsFactory = theStatsFactory;
	}

	@Override
	protected SimpleIndexState newIndexState() {
		return new SimpleIndexState(getMappings(), getStatistics(), mAsyncStatsUpdateTask);
	}

	/**
	 * Creates a new {@code MvccIndexData}
	 *
	 * @param theTxn the transaction context
	 * @return the new index data
	 */
	protected abstract MvccIndexData newIndexData(Txn theTxn) throws IndexException;

	/**
	 * An interrupt while waiting is rethrown as a RuntimeException wrapping the
	 * InterruptedException; acquireSharedMode does the same.
	 */
	void acquireExclusiveMode() {
		try {
			mReadWriteLock.acquire(Integer.MAX_VALUE);
		} catch (InterruptedException theE) {
			throw new RuntimeException(theE);
		}
		mIsExclusiveAcquired.set(true);
	}

	void acquireSharedMode() {
		try {
			mReadWriteLock.acquire();
		} catch (InterruptedException theE) {
			throw new RuntimeException(theE);
		}
	}

	void releaseExclusiveMode() {
		if (mIsExclusiveAcquired.compareAndSet(true, false)) {
			mReadWriteLock.release(Integer.MAX_VALUE);
		}
	}

	/**
	 * Must pair with acquireSharedMode, because the semaphore does not check which thread
	 * releases.
	 */
	void releaseSharedMode() {
		mReadWriteLock.release();
	}

	@Override
	public IndexData getData() {
		try {
			// If building the data fails, this transaction is rolled back so it is not left open.
			// On success the wrapper owns it and rolls it back in dispose.
			Txn dataTxn = mTxnOracle.beginTransaction(false);
			MvccIndexData aIndexData;
			try {
				aIndexData = newIndexData(dataTxn);
			} catch (IndexException theE) {
				mTxnOracle.rollback(dataTxn);
				throw theE;
			}
			return new AbortingIndexData(aIndexData, dataTxn) ;
		} catch (IOException | IndexException theE) {
			throw new RuntimeException(theE) ;
		}
	}

	@Override
	public IndexData commit(IndexDataCommit theCommit) throws IndexException {
		final CommitResult aCommitResult = theCommit.getResult() ;
		// updateSize counts every change toward the statistics counter, while netUpdateSize moves
		// the stored size. For example, 5 added and 2 removed give 7 stats updates and a size
		// change of +3.
		final long updateSize = aCommitResult.getAdded() + aCommitResult.getRemoved() ;
		final long netUpdateSize = aCommitResult.getAdded() - aCommitResult.getRemoved() ;
		final long statsUpdates;
		final long newSize;
		// The counter read-modify-write and persistMetadata run under the options lock so
		// concurrent commits don't lose increments. The commit's own metadata changes are applied
		// before SIZE and STATS_UPDATE_COUNT, so those two keep the computed values.
		synchronized (mOptions) {
			statsUpdates = mOptions.get(IndexOptions.STATS_UPDATE_COUNT) + updateSize;

			final long prevSize = mOptions.get(IndexOptions.SIZE);
			newSize = prevSize + netUpdateSize;
			mOptions.setAll(theCommit.getMetadataChanges());
			mOptions.set(DatabaseOptions.MODIFICATION_TIME, DateTime.now());
			mOptions.set(IndexOptions.SIZE, newSize);
			mOptions.set(IndexOptions.STATS_UPDATE_COUNT, statsUpdates);
			persistMetadata();
		}
		// Runs outside the lock, using the values captured inside it.
		updateStatsIfNecessary(newSize, statsUpdates);
		return theCommit.getNewData() ;
	}

	@Override
	protected SelectivityStatistics updateStats() {
		final SelectivityStatistics aNewStatistics = super.updateStats();
		// Under LAST_COMMIT_WINS, the running size counter is replaced by the data size measured
		// in the fresh statistics.
		if (mOptions.get(IndexOptions.WRITE_CONFLICT_STRATEGY)
				== IndexOptions.WriteConflictStrategy.LAST_COMMIT_WINS) {
			final long aSize = aNewStatistics.getIndexSizeStatistics().getDataSize();
			synchronized (mOptions) {
				mOptions.set(IndexOptions.SIZE, aSize);
			}
		}
		return aNewStatistics;
	}

	@Override
	protected void internalClose() {
		// Each resource is disposed only when present.
		if (mStats != null) {
			mStats.dispose();
		}
		if (mDict != null) {
			mDict.dispose();
		}
	}

	/**
	 * Runs a read task on its own connection: commit after the task succeeds, rollback on any
	 * exception. IndexException is rethrown unchanged and other exceptions are wrapped in one. The
	 * connection is closed quietly in finally, even when opening or beginning it fails.
	 */
	private <T> T compute(final IndexReadingTask<T, MvccIndexReader> theTask) throws IndexException {
		T result = null;
		MvccIndexConnection aConnection = null;
		try {
			aConnection = newIndexConnection();
			aConnection.begin();

			// The reader closes when this block ends, which is after commit on success or before
			// the catch runs on failure.
			try (MvccIndexReader aReader = aConnection.getReader()) {
				result = theTask.compute(aReader);
				aConnection.commit();
			} catch (Exception theException) {
				aConnection.rollback();
				Throwables.throwIfInstanceOf(theException, IndexException.class);
				throw new IndexException(theException);
			}
		} finally {
			IndexUtils.closeQuietly(aConnection);
		}
		return result;
	}

	@Override
	public SelectivityStatistics rebuildStatistics(final BooleanSupplier theCancel) throws IndexException {
		// The builder is bound to the reader's transaction and receives the cancel supplier.
		return compute(theReader -> mStatisticsFactory.builder()
				.tx(theReader.getTransaction())
				.build(theReader, getName(), theCancel, getOptions()));
	}

	@Override
	public SelectivityStatistics loadStatistics() throws IndexException {
		return compute(theReader -> {
			// The loader is closed when the lambda returns, before compute commits.
			try (final RocksCharacteristicSetsStatisticsLoader loader = mStatisticsFactory.loader()) {
				return loader.tx(theReader.getTransaction()).load(theReader, getName(), getOptions());
			}
		});
	}

	@Override
	protected abstract MvccIndexConnection newIndexConnection();

	/**
	 * Delegates all calls to the subclass data but owns the transaction opened by getData: getTxn
	 * returns that transaction and dispose rolls it back.
	 */
	private class AbortingIndexData implements MvccIndexData {

		private final MvccIndexData mDelegate ;
		private final Txn mTxn ;

		AbortingIndexData(final MvccIndexData theDelegate, final Txn theTxn) {
			mDelegate = theDelegate ;
			mTxn = theTxn ;
		}

		@Override public Txn getTxn() {
			return mTxn ;
		}

		@Override public MvccIndexData preWriteIndexData() throws IndexException {
			return mDelegate.preWriteIndexData() ;
		}

		@Override public TernaryIndex getTernaryIndex(final IndexOrder theOrder) {
			return mDelegate.getTernaryIndex(theOrder) ;
		}

		@Override public BinaryIndex getBinaryIndex(final IndexOrder theOrder) {
			return mDelegate.getBinaryIndex(theOrder) ;
		}

		@Override public UnaryIndex getUnaryIndex(final IndexOrder theOrder) {
			return mDelegate.getUnaryIndex(theOrder) ;
		}

		@Override public IndexData getBaseData() {
			return mDelegate.getBaseData();
		}

		@Override public IndexStrategy getIndexStrategy() {
			return mDelegate.getIndexStrategy() ;
		}

		@Override public IndexedCollectionManager getIndexManager() throws IndexException {
			return mDelegate.getIndexManager() ;
		}

		@Override public Metadata getOptions() {
			return mDelegate.getOptions() ;
		}

		@Override public boolean isClosed() {
			return mDelegate.isClosed() ;
		}

		@Override public void close() throws IndexException {
			mDelegate.close() ;
		}

		@Override public void dispose() {
			// The delegate is disposed first, so an IOException from the rollback is rethrown
			// unchecked only after disposal has already happened.
			mDelegate.dispose() ;
			try {
				mTxnOracle.rollback(mTxn) ;
			} catch (IOException theE) {
				throw new RuntimeException(theE) ;
			}
		}

		@Override public IndexDataCommit update(final IndexWriterDataMap theUpdateData) throws IndexException {
			return mDelegate.update(theUpdateData) ;
		}

		@Override public void persist() throws IndexException {
			mDelegate.persist() ;
		}

		@Override public ContextIndex getContextIndex() {
			return mDelegate.getContextIndex() ;
		}

		@Override public Set<IndexOrder> getOrders() {
			return mDelegate.getOrders();
		}

		@Override public <T extends AutoDisposable> T acquire() {
			return mDelegate.acquire() ;
		}

		@Override public void release() {
			mDelegate.release() ;
		}

		@Override public int getRefCount() {
			return mDelegate.getRefCount() ;
		}
	}
}
