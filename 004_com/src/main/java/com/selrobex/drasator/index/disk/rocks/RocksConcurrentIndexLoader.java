/*
 * Bulk-loads quads into a new native database inside one write transaction opened in the
 * constructor. The constructor drops or rejects an existing database of the same name, creates it
 * with index orders from the strategy, and wires a dictionary builder, page manager and data map
 * whose updater callers fill while parsing. build then builds the dictionary, applies the buffered
 * changes, commits, persists the index data and computes statistics while the value table persists
 * on the executor. Before build, cancel rolls everything back; afterwards it only raises flags
 * that build polls.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.timer.TableData;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.dht.dictionary.DictionaryCaches;
import com.selrobex.drasator.dht.rocks.RocksHashDictionary;
import com.selrobex.drasator.index.AbstractIndexBulkLoader;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrderDependency;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.RocksIndexWriterDataMapImpl;
import com.selrobex.drasator.index.dictionary.InliningMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.mvcc.MvccIndexData;
import com.selrobex.drasator.index.mvcc.NativeIndex;
import com.selrobex.drasator.index.mvcc.NativeOrders;
import com.selrobex.drasator.index.mvcc.RocksNativeIndexData;
import com.selrobex.drasator.index.mvcc.rocks.RocksIndexedCollectionManager;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeDatabaseOptions;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * Bulk loader that writes Triples into a native database. The dictionary, the Indices and the statistics are
 * built once parsing is completed; the Indices are filled from the {@link com.selrobex.drasator.index.IndexUpdater}.
 */
public class RocksConcurrentIndexLoader extends AbstractIndexBulkLoader implements IndexBulkLoader {

	/**
 	 * The transaction used to write the values into
 	 */
	private final Txn updateTxn;

	/**
	 * The native storage
	 */
	private final NativeDatabase indexDb;

	/**
	 * The directory for the index
	 */
	private final DiskDirectory mDirectory;

	/**
	 * The updater to be used for the indexing.
	 */
	private final IndexUpdater<Quad> mUpdater;

	/**
	 * The kernel of native storage
	 */
	private final NativeStorageKernel mKernel;

	/**
	 * The data map
	 */
	private final RocksIndexWriterDataMapImpl mDataMap;

	/**
	 * The transaction oracle
	 */
	private final TransactionOracle mTxnOracle;

	/**
	 * Metric Registry
	 */
	private final MetricRegistry mMetricRegistry;

	/**
	 * Native index data
	 */
	private final MvccIndexData mEmptyIndexData;

	/**
	 * Dictionary builder
	 */
	private final MappingDictionaryBuilder mDictBuilder;

	/**
	 * Statistics factory
	 */
	private final RocksCharacteristicSetsStatistics.Factory mStatsFactory;

	// Timers

	/**
	 * Timer for keeping statistics data
	 */
	private final Stopwatch mStatsTimer = Stopwatch.createUnstarted();

	/**
	 * Timer for keeping indexing data
	 */
	private final Stopwatch mIndexTimer = Stopwatch.createUnstarted();

	// Concurrency Objects

	/**
	 * Keeps whether committing is cancelled or not
	 */
	private AtomicBoolean mCancelCommit = new AtomicBoolean(false);

	/**
	 * The commit future
	 */
	private CompletableFuture<IndexDataCommit> mCommitFuture = CompletableFuture.completedFuture(null);

	/**
	 * Keeps whether statistics computing is cancelled or not
	 */
	private AtomicBoolean mCancelStatistics = new AtomicBoolean(false);

	/**
	 * The statistics future
	 */
	private CompletableFuture<SelectivityStatistics> mStatisticsFuture = CompletableFuture.completedFuture(null);

	/**
	 * The value table persist future
	 */
	private CompletableFuture<Object> mValueTablePersistFuture = CompletableFuture.completedFuture(null);

	/**
	 * Set by build before any work starts. cancel reads it to decide whether to roll back itself
	 * or leave cleanup to build, and it is volatile so a cancel on another thread sees the change.
	 */
	private volatile boolean mBuildStarted = false;

	/**
	 * The listeners to be used for notifications.
	 */
	private List<IndexBulkLoader.EventListener> mListeners = null;

	/**
	 * Throws DrasatorException after rolling back the transaction when a database with the meta
	 * file's name already exists and overwrite is off. With overwrite on, the old database is
	 * dropped first within the same transaction.
	 */
	@Inject
	RocksConcurrentIndexLoader(final NativeStorageKernel theStorageKernel,
		                       final TransactionOracle txnOracle,
	                           final RocksCharacteristicSetsStatistics.Factory theStatsFactory,
	                           final DiskFile.Factory theFileFactory,
	                           final MetricRegistry theMetricRegistry,
	                           final DictionaryCaches theDictionaryCaches,
	                           @Assisted final File metaFile,
	                           @Assisted final Metadata theOptions)
			throws IOException, IndexException {
		super(theOptions, DiskOptions.defaults());

		mTxnOracle = txnOracle;
		mKernel = theStorageKernel;
		mStatsFactory = theStatsFactory;
		mMetricRegistry = theMetricRegistry;
		mDirectory = new DiskDirectory(metaFile.toPath(), theFileFactory);

		String dbName = metaFile.getName();
		// Begin our update index transaction
		updateTxn = txnOracle.beginTransaction(true);

		long start = System.currentTimeMillis();
		// Create the configs
		try (NativeDatabaseOptions dbOpts = parseDbOptions(theOptions)) {
			// dbOpts is needed only until createDatabase returns, and the try-with-resources
			// closes it right after, whichever branch runs.
			if (theOptions.get(IndexOptions.BULK_LOADER_OVERWRITE_DATA)) {
				theStorageKernel.drop(dbName, updateTxn);
			}
			else if (theStorageKernel.getDatabase(dbName, updateTxn) != null) {
				txnOracle.rollback(updateTxn);
				throw new DrasatorException("Cannot use a Bulk loader against an existing database without dropping it first");
			}
			indexDb = theStorageKernel.createDatabase(dbName, updateTxn, dbOpts);
		}
		long end = System.currentTimeMillis();

		LOGGER.debug("Created indices for db {} in {} ms", dbName, (end - start));

		// The caches must be in the options before the hash dictionary builder is created from
		// those options.
		mOptions.set(RocksHashDictionary.DICT_CACHES, theDictionaryCaches);

		MappingDictionaryBuilder aBuilder = new RocksHashDictionary.Builder(indexDb, mDirectory, mOptions);
		// With CANONICAL_LITERALS on, the hash dictionary builder is wrapped by the inlining
		// builder; otherwise it is used directly.
		mDictBuilder = mOptions.is(IndexOptions.CANONICAL_LITERALS) ? new InliningMappingDictionary.Builder(aBuilder, mOptions) : aBuilder;

		PageManager aPages = createPages(theOptions)
			.clear()
			.build(mDirectory);

		IndexedCollectionManager aRocksCollectionManager = new RocksIndexedCollectionManager(aPages, indexDb.name(), updateTxn, mTxnOracle, theStorageKernel, mOptions);
		mEmptyIndexData = new RocksNativeIndexData(updateTxn, indexDb, mOptions, aPages, aRocksCollectionManager, theStorageKernel, mTxnOracle);

		boolean hasContext = theOptions.get(IndexOptions.BULK_LOADER_NAMED_GRAPHS);
		// saturatedCast clamps instead of wrapping, so an estimate of 3,000,000,000 becomes
		// 2,147,483,647 rather than a negative int.
		int aEstimatedSize = Ints.saturatedCast(theOptions.get(IndexOptions.BULK_LOADER_ESTIMATED_SIZE));

		mDataMap = new RocksIndexWriterDataMapImpl(mEmptyIndexData, mDictBuilder);
		// The updater is created once here and handed out through updater(), and the same data map
		// applies its changes in build.
		mUpdater = mDataMap.createUpdater(true, hasContext, aEstimatedSize);
	}

	@Override
	public MappingDictionaryBuilder getMappings() {
		return mDictBuilder;
	}

	@Override
	public IndexUpdater<Quad> updater() {
		return mUpdater;
	}

	@Override
	public void cancel() {
		LOGGER.debug("Cancelling indexing and statistics computation");
		super.cancel();
		// Before build, this loader owns the open transaction, so cancel rolls it back and vacuums
		// the database. Once build has started, cancel only raises the flags that applyChanges and
		// rebuildStatistics poll, and build does the cleanup.
		if (!mBuildStarted) {
			try {
				mTxnOracle.rollback(updateTxn);
				mKernel.vacuumDatabase(indexDb.name(), updateTxn, true);
			} catch (IOException e) {
				LOGGER.warn("Unexpected IO error while cleaning up after a cancelled index creation", e);
			}
		}
		else {
			//The indexDb cleanup will be taken care of in build
			mCancelCommit.set(true);
			mCancelStatistics.set(true);
		}
	}

	@Override
	public void cancelAndWait() {
		cancel();
		try {
			// Before build, these are the already-completed defaults and return at once; during
			// build they wait on the futures build created. ExecutionException is ignored because
			// build reports the failure itself.
			Uninterruptibles.getUninterruptibly(mCommitFuture);
			Uninterruptibles.getUninterruptibly(mStatisticsFuture);
			Uninterruptibles.getUninterruptibly(mValueTablePersistFuture);
		}
		catch (ExecutionException e) {
			// Failures are reported by build
		}
	}

	@Override
	public Index build() throws IndexException {
		return build(indexDb.name());
	}

	@Override
	public Index build(final String theName) throws IndexException {
		LOGGER.debug("Building index after parsing is completed");

		// New flags and futures replace the defaults for this run. mBuildStarted is written last,
		// so a cancel that sees it set also finds these new flags.
		mCancelCommit = new AtomicBoolean(false);
		mCommitFuture = new CompletableFuture<>();
		mCancelStatistics = new AtomicBoolean(false);
		mStatisticsFuture = new CompletableFuture<>();
		mValueTablePersistFuture = new CompletableFuture<>();
		mBuildStarted = true;

		// The parse phase ends here: mLoadTimer from the base class stops and the indexing timer
		// starts.
		mLoadTimer.stop();
        mIndexTimer.start();
		// The dictionary is built before any changes are applied, and the same instance is later
		// passed to the NativeIndex.
		MappingDictionary aDictionary = mDictBuilder.build();
		notifyListeners(IndexBulkLoader.IndexBulkLoadingEvent.DictionaryBuilt);

		long aSize;
		IndexDataCommit aCommit;
		try {
			// Apply changes to the new index.
			aCommit = mDataMap.applyChanges(mEmptyIndexData, Metadata.create(), mCancelCommit::get);
			if (mCancelCommit.get()) {
				throw new IndexException("Bulk loading cancelled for " + indexDb.name());
			}
			mCommitFuture.complete(aCommit);
			notifyListeners(IndexBulkLoader.IndexBulkLoadingEvent.IndexBuilt);
			aSize = aCommit.getResult().getAdded();
			// Because this is inside the try, a size-limit failure is cleaned up with a rollback
			// and vacuum like any other apply error.
			assertSizeLimit(aSize);
		}
		catch (Exception ie) {
			try {
				// Any failure above, including cancellation, rolls back and vacuums the database.
				// An IOException from this cleanup is added as suppressed, so the original cause
				// is the one thrown.
				mTxnOracle.rollback(updateTxn);
				mKernel.vacuumDatabase(indexDb.name(), updateTxn, true);
			} catch (IOException theE) {
				ie.addSuppressed(theE);
			}
			mCommitFuture.completeExceptionally(ie);
			mStatisticsFuture.complete(null); // Since the statistics did not start
			mValueTablePersistFuture.complete(null); // Since the value table did not start
			notifyListeners(IndexBulkLoader.IndexBulkLoadingEvent.IndexingError);
			throw getIndexException(ie);
		}
		// Here, dispose and persist can throw an exception...
		try {
			try (IndexData aIndexData = aCommit.getNewData()) {
				LOGGER.trace("Committing bulk loading transaction for {}", theName);
				// From this commit on, later failures are only wrapped into an IndexException; no
				// rollback or vacuum runs for them.
				mTxnOracle.commit(updateTxn); // committing for native storage

				mEmptyIndexData.dispose(); // disposing the empty index data
				aIndexData.persist(); // persisting the new index data

				mIndexTimer.stop();
				mOptions.set(DatabaseOptions.NAME, theName);
				IndexMetadata aIndexMetaData = new IndexMetadata(4L, mOptions);
				NativeIndex aIndex = new NativeIndex(
					theName,
					aIndexMetaData,
					aSize,
					aDictionary,
					mKernel,
					mStatsFactory, mTxnOracle,
					mMetricRegistry,
					mDirectory
				);
				// The value table persists on the executor while statistics are computed, and its
				// result is awaited only after statistics succeed.
				Future<?> aPersistValueTable = DrasatorExecutor.execute((Runnable) indexDb.valueTable()::persist);
				try {
					mStatsTimer.start();
					// Statistics poll mCancelStatistics, so a cancel during this phase can stop
					// them. The result is set on the index and also published through
					// mStatisticsFuture.
					SelectivityStatistics aStats = aIndex.rebuildStatistics(mCancelStatistics::get);
					aIndex.setStatistics(aStats);
					mStatisticsFuture.complete(aStats);
					mStatsTimer.stop();
				}
				catch (Exception e) {
					// A failure computing statistics fails the build
					mStatisticsFuture.completeExceptionally(e);
					notifyListeners(IndexBulkLoader.IndexBulkLoadingEvent.StatisticsError);
					throw e;
				}
				notifyListeners(IndexBulkLoader.IndexBulkLoadingEvent.StatisticsComputed);
				try {
					// get blocks until the background persist ends, and an exception from the task
					// surfaces here as ExecutionException, which fails the build.
					mValueTablePersistFuture.complete(aPersistValueTable.get());
				}
				catch (Exception e) {
					// A failure persisting the value table fails the build
					mValueTablePersistFuture.completeExceptionally(e);
					throw e;
				}
				mTotalTimer.stop();
				reportTimers(aIndex);
				return aIndex;
			}
		}
		catch (Exception e) {
			// Covers failures from commit, dispose, persist, statistics and the value table, as
			// well as closing aIndexData.
			throw getIndexException(e);
		}
	}

	/**
	 * An IndexException passes through unchanged; any other Throwable is wrapped with the database
	 * name as its cause.
	 */
	private IndexException getIndexException(Throwable e) {
		if (e instanceof IndexException) {
			return (IndexException) e;
		}
		return new IndexException("Exception during index bulk loading for " + indexDb.name(),
			e);
	}

	private void notifyListeners(final IndexBulkLoader.IndexBulkLoadingEvent theEvent) {
		// Listeners run synchronously on the calling thread in registration order. With none
		// registered the list is still null and nothing happens.
		if (mListeners != null) {
			mListeners.forEach(l -> l.onEvent(theEvent));
		}
	}

	@Override
	public void registerListener(final IndexBulkLoader.EventListener theListener) {
		if (mListeners == null) {
			// The list is created lazily on the first registration.
			mListeners = Lists.newArrayList();
		}
		mListeners.add(theListener);
	}

	@VisibleForTesting
	public NativeDatabase getDatabase() {
		return indexDb;
	}

	private void reportTimers(final Index theIndex) {
		// Runs only when debug logging is on. The summary is a one-row table whose headers are the
		// map keys, kept in insertion order by the LinkedHashMap.
		if (LOGGER.isDebugEnabled()) {
			long aTripleCount = theIndex.size();
			LOGGER.debug("Memory after statistics {}", Memory.heapUsage());
			NumberFormat aNumberFormat = NumberFormat.getNumberInstance();
			LOGGER.debug("Loading completed");
			LOGGER.debug("  Triples: " + aNumberFormat.format(aTripleCount));
			LOGGER.debug("  Time: " + mTotalTimer);
			LOGGER.debug("  Resources: " + aNumberFormat.format(theIndex.getMappings().size()));

			LinkedHashMap<String, Object> mLoadInfo = new LinkedHashMap<>();
			mLoadInfo.put("Size", Numbers.readable(aTripleCount));
			mLoadInfo.put("Dict Size", Numbers.readable(theIndex.getMappings().size()));
			mLoadInfo.put("Index Strategy", theIndex.getOptions().get(IndexOptions.INDEX_STRATEGY));
			mLoadInfo.put("JVM Memory", Memory.readable(Memory.max()));
			mLoadInfo.put("Used Memory", Memory.readable(Memory.used()));
			mLoadInfo.put("Load time", format(mLoadTimer));
			mLoadInfo.put("Stats time", format(mStatsTimer));
			mLoadInfo.put("Total time", format(mTotalTimer));
			mLoadInfo.put("Load TPS", tps(aTripleCount, mLoadTimer));
			mLoadInfo.put("Stats TPS", tps(aTripleCount, mStatsTimer));
			mLoadInfo.put("Total TPS", tps(aTripleCount, mTotalTimer));

			TableData aSummaryTable = new TableData(Lists.newArrayList(mLoadInfo.keySet()));
			aSummaryTable.add(Lists.newArrayList(mLoadInfo.values()));
			LOGGER.debug("Load summary:\n" + aSummaryTable.toString());
		}
	}

	/**
	 * Create the page manager builder from the configuration
	 */
	private static PageManagerBuilder createPages(final Metadata theOptions) {
		return new PageManagerBuilder()
			.fileName(theOptions.get(DiskOptions.PAGES_FILENAME))
			.singlePage()
			.fileSize(theOptions.get(DiskOptions.FILESIZE))
			.pageSize(theOptions.get(DiskOptions.PAGESIZE));
	}

	private static String format(final Stopwatch w) {
		return DurationFormat.LONG.format(w.elapsed(TimeUnit.MILLISECONDS));
	}

	private static String tps(final long tripleCount, final Stopwatch w) {
		long ms = w.elapsed(TimeUnit.MILLISECONDS);
		// Triples per millisecond equals thousands per second, hence the K: 5,000,000 triples in
		// 20,000 ms gives 250.0K. A zero elapsed time prints 0.0K instead of the Infinity that
		// float division would give.
		return String.format("%1.1fK", (ms == 0 ? 0.0F : (float) tripleCount / ms));
	}

	private NativeDatabaseOptions parseDbOptions(final Metadata theOptions) {
		IndexStrategy idxStrategy = theOptions.get(IndexOptions.INDEX_STRATEGY);

		NativeDatabaseOptions dbOpts = NativeDatabaseOptions.create();
		// With no strategy, no index dependency is registered; only the compression,
		// conflict-checking and WAL settings below are applied.
		if (idxStrategy != null) {
			for (IndexOrderDependency idxDep : idxStrategy.getGroups()) {
				// The ternary order is converted for every group, while the binary and unary
				// orders stay null when the group has none.
				TernaryOrder tOrder = NativeOrders.nativeTernaryOrder(idxDep.ternary());

				BinaryOrder bOrder = null;
				UnaryOrder uOrder = null;

				IndexOrder binary = idxDep.binary();
				if (binary != null)
					bOrder = NativeOrders.nativeBinaryOrder(binary);
				IndexOrder unary = idxDep.unary();
				if (unary != null)
					uOrder = NativeOrders.nativeUnaryOrder(unary);

				boolean hasCtx = idxDep.context() != null;

				// Reassigned because withIndexDependency returns the options object to use next.
				dbOpts = dbOpts.withIndexDependency(tOrder, bOrder, uOrder, hasCtx);
			}
		}

		// Register configs
		dbOpts.withCompression(theOptions.get(IndexOptions.COMPRESSION).value());
		dbOpts.setForceWriteConflictChecking(theOptions.get(IndexOptions.WRITE_CONFLICT_STRATEGY).forcesWriteConflictChecking());
		dbOpts.withWALEnabled(theOptions.get(IndexOptions.WAL_ENABLED));

		return dbOpts;
	}
}
