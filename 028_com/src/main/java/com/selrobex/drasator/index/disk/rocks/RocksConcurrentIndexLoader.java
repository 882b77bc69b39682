/*
 * Creates a new native database named after the metadata file, lets callers stream quads into it
 * through an updater and a mapping dictionary builder, then turns the loaded data into a
 * NativeIndex. The constructor drops an existing database of that name or refuses to continue. It
 * then wires a page manager, collection manager, empty index data and data map around one
 * read-uncommitted update transaction. build() builds the dictionary, applies the buffered
 * changes, commits, persists, flushes in the background while statistics run, and reports timings.
 * Volatile futures track each build stage so cancelAndWait and close can cancel and block until
 * every stage ends, and close rolls back and vacuums when no build finished.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.timer.TableData;
import com.selrobex.mvcc.api.IsolationLevel;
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
import com.selrobex.drasator.index.IndexConnection;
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
import com.selrobex.drasator.index.StatisticsStrategy;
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
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeDatabaseOptions;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * The IndexBulkLoader for Rocks-based indexes.
 * <p>
 * The main function of the concurrent bulk loader is to provide functions for inserting new quads into the disk indexes.
 * It does this by delegating to an {@link IndexUpdater} for new modifications, to the {@link RocksIndexedCollectionManager}
 * for setting specific keys in the key value store, and to the {@link MappingDictionaryBuilder} for inserting data to the
 * dictionary.
 *
 * @see RocksCharacteristicSetsStatistics
 * @see RocksIndexWriterDataMapImpl
 * @see InliningMappingDictionary
 */
public class RocksConcurrentIndexLoader extends AbstractIndexBulkLoader implements IndexBulkLoader {

	/**
	 * Database created by the constructor; its name is the metadata file's name and is also the
	 * name build() uses when none is given.
	 */
	private final NativeDatabase indexDb;

	/**
	 * Read-uncommitted transaction started in the constructor and shared by the collection
	 * manager, the index data and Sync statistics; build() commits it on success, close() rolls it
	 * back otherwise.
	 */
	private final Txn updateTxn;

	private final NativeStorageKernel mKernel;

	private final DiskDirectory mDirectory;

	/**
	 * Handed out by updater(); quads written through it are buffered in mDataMap until build()
	 * applies them.
	 */
	private final IndexUpdater<Quad> mUpdater;

	private final RocksIndexWriterDataMapImpl mDataMap;

	private final TransactionOracle mTxnOracle;

	private final MetricRegistry mMetricRegistry;

	/**
	 * Starting point for applyChanges in build(); disposed right after the update transaction
	 * commits.
	 */
	private final MvccIndexData mEmptyIndexData;

	/**
	 * The Rocks hash dictionary builder, wrapped in an inlining builder when CANONICAL_LITERALS is
	 * set; build() turns it into the index's dictionary.
	 */
	private final MappingDictionaryBuilder mDictBuilder;

	private final CancellationManager mCancellationManager;

	/**
	 * Registered for the database name; cancel() trips it, close() closes it, and the collection
	 * manager, index data and data map all receive it.
	 */
	private final CancellationPoint mCancellationPoint;

	private final RocksCharacteristicSetsStatistics.Factory mStatsFactory;

	/** A timer to track the time spent computing statistics */
	private final Stopwatch mStatsTimer = Stopwatch.createUnstarted();

	/**
	 * Runs from just before applyChanges until the new data is persisted; it does not appear in
	 * the load summary.
	 */
	private final Stopwatch mIndexTimer = Stopwatch.createUnstarted();

	/**
	 * This and the futures below start already completed, so waiting before any build returns at
	 * once; build() swaps in fresh ones and its finally block completes each, so a waiter never
	 * blocks forever.
	 */
	private volatile CompletableFuture<IndexDataCommit> mCommitFuture = CompletableFuture.<IndexDataCommit>completedFuture(null);

	/**
	 * Completed with true as the last step of every build() call, successful or not;
	 * doCancelAndWait waits on it last.
	 */
	private volatile CompletableFuture<Boolean> mCompleteFuture = CompletableFuture.completedFuture(null);

	/**
	 * Cancel check for Sync statistics; build() replaces it with a fresh false flag and
	 * doCancelAndWait sets the current one.
	 */
	private volatile AtomicBoolean mCancelStatistics = new AtomicBoolean(false);

	private volatile CompletableFuture<SelectivityStatistics> mStatisticsFuture = CompletableFuture.completedFuture(SelectivityStatistics.empty());

	/**
	 * Mirrors the background flush of the value table and dictionary that build() starts after
	 * creating the index.
	 */
	private volatile CompletableFuture<Object> mPersistAllDictionaryFuture = CompletableFuture.completedFuture(null);

	/**
	 * Lets applyChanges run at most once; a later build() call throws an IndexException instead.
	 */
	private final AtomicBoolean mBuildStarted = new AtomicBoolean(false);

	/**
	 * Set only at the end of a successful build(); while false, doCancelAndWait trips cancellation
	 * and close() rolls back and vacuums.
	 */
	private final AtomicBoolean mBuildFinished = new AtomicBoolean(false);

	/**
	 * Lets the body of close() run only once.
	 */
	private final AtomicBoolean mClosed = new AtomicBoolean(false);

	/**
	 * Created on the first registerListener call; a plain list with no synchronization.
	 */
	private List<IndexBulkLoader.EventListener> mListeners = null;

	/**
	 * Create a new RocksConcurrentIndexLoader for the target file and with the given options.
	 *
	 * @param theOptions the given options
	 * @param theFileFactory the file factory to use to open, close, create and manager other files
	 * @param theMetricRegistry the metric registry for collecting statistics about the database
	 * @param theDictionaryCaches the dictionary caches
	 */
	@AssistedInject
	public RocksConcurrentIndexLoader(NativeStorageKernel theStorageKernel,
	                                  TransactionOracle txnOracle,
	                                  RocksCharacteristicSetsStatistics.Factory theStatsFactory,
	                                  DiskFile.Factory theFileFactory, 
	                                  MetricRegistry theMetricRegistry,
	                                  DictionaryCaches theDictionaryCaches,
	                                  CancellationManager theCancellationManager,
	                                  @Assisted File metaFile,
	                                  @Assisted Metadata theOptions) throws IOException, IndexException {
		// Passes a null creation transaction, so the update transaction is also used to drop, look
		// up and create the database.
		this(theStorageKernel, txnOracle, theStatsFactory, theFileFactory, theMetricRegistry, theDictionaryCaches, theCancellationManager, metaFile, theOptions, null);
	}

	@AssistedInject
	public RocksConcurrentIndexLoader(NativeStorageKernel theStorageKernel,
	                                  TransactionOracle txnOracle,
	                                  RocksCharacteristicSetsStatistics.Factory theStatsFactory,
	                                  DiskFile.Factory theFileFactory, 
	                                  MetricRegistry theMetricRegistry,
	                                  DictionaryCaches theDictionaryCaches,
	                                  CancellationManager theCancellationManager,
	                                  @Assisted File metaFile,
	                                  @Assisted Metadata theOptions,
	                                  @Assisted Txn createTxn) throws IOException, IndexException {
		super(theOptions, DiskOptions.defaults());
		mTxnOracle = txnOracle;
		mKernel = theStorageKernel;
		mStatsFactory = theStatsFactory;
		mMetricRegistry = theMetricRegistry;
		mDirectory = new DiskDirectory(metaFile.toPath(), theFileFactory);
		mCancellationManager = theCancellationManager;

		String dbName = metaFile.getName();

		// Started before the existence check, which is why the rejection path below must roll it
		// back.
		updateTxn = txnOracle.beginTransaction(true, IsolationLevel.READ_UNCOMMITTED);
		// A supplied createTxn is used only to drop, look up and create the database; every later
		// write goes through updateTxn.
		Txn aTxn = createTxn != null ? createTxn : updateTxn;
		long start = System.currentTimeMillis();

		mCancellationManager.registerDatabase(dbName);
		// Tripped by cancel() and checked by build() and the loading components created below.
		mCancellationPoint = mCancellationManager.registerCancellationPoint("Database creation", dbName);

		// The native options are closed once the database has been created from them.
		try (NativeDatabaseOptions dbOpts = parseDbOptions(theOptions)) {
			// With overwrite set, any database of this name is dropped; without it, an existing
			// one aborts construction.
			if (theOptions.get(IndexOptions.BULK_LOADER_OVERWRITE_DATA)) {
				theStorageKernel.drop(dbName, aTxn);
			} 
			else if (theStorageKernel.getDatabase(dbName, aTxn) != null) {
				try {
					txnOracle.rollback(updateTxn);
				} 
				catch (IOException theE) {
					// An IOException from this rollback escapes as a RuntimeException instead of
					// the DrasatorException below.
					throw new RuntimeException(theE);
				}
				throw new DrasatorException("Cannot use a Bulk loader against an existing database without dropping it first");
			}
			
			// Assigned only on the path where no conflicting database remains.
			indexDb = theStorageKernel.createDatabase(dbName, aTxn, dbOpts);
		}

		long end = System.currentTimeMillis();
		LOGGER.debug("Created indices for db {} in {} ms", dbName, end - start);

		// Must be set before the hash dictionary builder is created, since that builder reads
		// mOptions.
		mOptions.set(RocksHashDictionary.DICT_CACHES, theDictionaryCaches);
		MappingDictionaryBuilder aBuilder = new RocksHashDictionary.Builder(indexDb, mDirectory, mOptions);

		// Wrap it up! If we've enabled inlined literals, we have to wrap in our
		// special code.
		mDictBuilder = mOptions.is(IndexOptions.CANONICAL_LITERALS)
		               ? new InliningMappingDictionary.Builder(aBuilder, mOptions)
		               : aBuilder;

		// Same page manager configuration, but cleared out
		PageManager aPages = createPages(theOptions).clear().build(mDirectory);

		// Shares the freshly cleared page manager and the update transaction with the index data
		// created next.
		IndexedCollectionManager aRocksCollectionManager = new RocksIndexedCollectionManager(aPages,
				indexDb.name(),
				updateTxn,
				mTxnOracle,
				theStorageKernel,
				mOptions,
				mCancellationPoint);

		mEmptyIndexData = new RocksNativeIndexData(updateTxn,
		                                          indexDb,
		                                          mOptions,
		                                          aPages,
		                                          aRocksCollectionManager,
		                                          theStorageKernel,
		                                          mTxnOracle,
		                                          mCancellationPoint);

		// Passed to the updater to say whether quads carry a named graph.
		boolean hasContext = theOptions.get(IndexOptions.BULK_LOADER_NAMED_GRAPHS);
		// Clamps the long estimate into int range, e.g. 5,000,000,000 becomes 2,147,483,647.
		int aEstimatedSize = Ints.saturatedCast(theOptions.<Long>get(IndexOptions.BULK_LOADER_ESTIMATED_SIZE));

		// Ties the empty index data, dictionary builder and cancellation point together; the
		// updater below writes into this map.
		mDataMap = new RocksIndexWriterDataMapImpl(mEmptyIndexData, mDictBuilder, mCancellationPoint);

		mUpdater = mDataMap.createUpdater(true, hasContext, aEstimatedSize);
		
		//recalculate caches based on the size of our indices
		indexDb.dictionary().cleanupBlockCache();
	}

	@Override
	public MappingDictionaryBuilder getMappings() {
		return mDictBuilder;
	}

	@Override
	public IndexUpdater<Quad> updater() {
		return mUpdater;
	}

	/**
	 * Rolls back the update transaction, then vacuums the database by name; an IOException is
	 * handed to the consumer instead of thrown, and one from the rollback skips the vacuum.
	 */
	private void cleanUpAfterParsing(Consumer<Throwable> theConsumer) {
		try {
			mTxnOracle.rollback(updateTxn);
			mKernel.vacuumDatabaseNoLock(indexDb.name(), updateTxn, true);
		} 
		catch (IOException e) {
			theConsumer.accept(e);
		}
	}

	/**
	 * Trips cancellation only while no build has finished, raises the statistics flag, then blocks
	 * on the commit, statistics, flush and completion futures in that order.
	 */
	private void doCancelAndWait() {
		if (!mBuildFinished.get()) {
			mCancellationPoint.cancel();
		}

		mCancelStatistics.set(true);

		waitSilently(mCommitFuture);
		waitSilently(mStatisticsFuture);
		waitSilently(mPersistAllDictionaryFuture);
		waitSilently(mCompleteFuture);
	}

	/**
	 * Ignores interrupts while waiting, and swallows an ExecutionException because only completion
	 * matters here, not the outcome.
	 */
	private void waitSilently(Future<?> theFuture) {
		try {
			Uninterruptibles.getUninterruptibly(theFuture);
		} 
		catch (ExecutionException theE) {
		}
	}

	/**
	 * Only trips the cancellation point and returns without waiting; cancelAndWait blocks until
	 * stages end.
	 */
	public void cancel(String theCancellationMessage) {
		mCancellationPoint.cancel(theCancellationMessage);
	}

	@Override
	public void cancel() {
		cancel("Index creation cancelled");
	}

	@Override
	public void cancelAndWait() {
		doCancelAndWait();
	}

	@Override
	public Index build() throws IndexException {
		// Names the index after the database, which is the metadata file's name.
		return build(indexDb.name());
	}

	/**
	 * Runs the whole build on the calling thread, with the dictionary before the data, and the
	 * commit before statistics; any failure is rethrown as an IndexException after the futures are
	 * completed.
	 */
	@Override
	public Index build(final String theName) throws IndexException {
		try {
			LOGGER.debug("Building index after parsing is completed");

			// if the update or statistics is cancelled this shouldn't wait
			mCommitFuture = new CompletableFuture<>();
			mCompleteFuture = new CompletableFuture<>();
			mCancelStatistics = new AtomicBoolean(false);
			mStatisticsFuture = new CompletableFuture<>();
			mPersistAllDictionaryFuture = new CompletableFuture<>();
			// Parsing is over once build() is called, so the inherited load timer stops here.
			mLoadTimer.stop();

			final MappingDictionary aDictionary;
			// The dictionary is built before changes are applied, and the block cache is then
			// recomputed for its new size.
			aDictionary = mDictBuilder.build();
			indexDb.dictionary().cleanupBlockCache();
			notifyListeners(IndexBulkLoadingEvent.DictionaryBuilt);

			final IndexDataCommit aCommit;
			final long aSize;

			try {
				// should have been started only by us, but just to be safe ...
				if (mBuildStarted.compareAndSet(false, true)) {
					mIndexTimer.start();

					aCommit = mDataMap.applyChanges(mEmptyIndexData, Metadata.create());

					if (mCancellationPoint.isCancelled()) {
					}

					mCommitFuture.complete(aCommit);

					notifyListeners(IndexBulkLoadingEvent.IndexBuilt);

					// The index size is the number of quads added by the commit; assertSizeLimit
					// can throw, which lands in the catch below.
					aSize = aCommit.getResult().getAdded();

					assertSizeLimit(aSize);
				}
				else {
					// throw an error so it can be handled in the following catch block
					throw new IndexException("Bulk loading cancelled for " + indexDb.name());
				}
			}
			catch (Throwable ie) {
				// On any failure the commit future carries the error, while statistics and flush
				// complete with null so waiters are released.
				mCommitFuture.completeExceptionally(ie);
				mStatisticsFuture.complete(null);
				mPersistAllDictionaryFuture.complete(null);
				notifyListeners(IndexBulkLoadingEvent.IndexingError);
				throw getIndexException(ie);
			}
			
			// The new index data is closed when this block exits, after the index has been created
			// or an error thrown.
			try (IndexData aIndexData = aCommit.getNewData()) {
				LOGGER.trace("Committing bulk loading transaction for {}", theName);
				// Order matters: the update transaction commits first, then the empty data is
				// disposed and the new data persisted.
				mTxnOracle.commit(updateTxn);
				mEmptyIndexData.dispose();
				aIndexData.persist();
				mIndexTimer.stop();

				// set the requested name on the options
				mOptions.set(DatabaseOptions.NAME, theName);
				// Built from mOptions, which now carries the requested name.
				IndexMetadata aIndexMetaData = new IndexMetadata(4L, mOptions);
				NativeIndex aIndex = new NativeIndex(
						theName,
						aIndexMetaData,
						aSize,
						aDictionary,
						mKernel,
						mStatsFactory,
						mTxnOracle,
						mMetricRegistry,
						mDirectory,
						mCancellationManager
				);

				// Runs on the executor in parallel with the statistics computation below.
				Future<?> aPersistAllDictionaryFuture = DrasatorExecutor.execute(() -> {
					indexDb.valueTable().flush();
					indexDb.dictionary().flush();
				});

				/*
				 * Compute statistics
				 */

				mStatsTimer.start();
				computeStatisticsIfNeeded(aIndex);
				mStatsTimer.stop();

				// make sure we don't return until everything is written to disk or
				// there's an error
				try {
					// Blocks until the flush ends; a failure completes the future exceptionally
					// and rethrows, and the outer catch wraps it.
					mPersistAllDictionaryFuture.complete(aPersistAllDictionaryFuture.get());
				}
				catch (Throwable theE) {
					mPersistAllDictionaryFuture.completeExceptionally(theE);
					throw theE;
				}

				// The inherited total timer stops after statistics and the flush, so the reported
				// total includes both.
				mTotalTimer.stop();

				reportTimers(aIndex);

				// Reached only on success; after this, close() skips the rollback and vacuum.
				mBuildFinished.set(true);

				return aIndex;
			}
			catch (Exception theE) {
				throw getIndexException(theE);
			}
		}
		finally {
			// Completing an already completed future has no effect, so these lines only release
			// waiters on paths that threw earlier.
			mCommitFuture.complete(null);
			mStatisticsFuture.complete(null);
			mPersistAllDictionaryFuture.complete(null);
			mCompleteFuture.complete(true);
		}
	}

	/**
	 * Sync computes statistics now over a connection on the committed update transaction, with
	 * mCancelStatistics as its cancel check. A failure there is logged and recorded in the future
	 * but not rethrown, so build() still returns the index. Async starts a background update and
	 * records empty statistics; any other strategy records empty statistics directly.
	 */
	private void computeStatisticsIfNeeded(NativeIndex theIndex) {
		switch (mOptions.<StatisticsStrategy>get(IndexOptions.STATISTICS_ON_DB_CREATION)) {
			case Sync:
				try (IndexConnection conn = theIndex.pointInTimeConnection(updateTxn)) {
					mStatisticsFuture.complete(theIndex.updateStatisticsSyncAndThrow(conn, mCancelStatistics::get));
					notifyListeners(IndexBulkLoadingEvent.StatisticsComputed);
				} 
				catch (Throwable t) {
					mStatisticsFuture.completeExceptionally(t);
					notifyListeners(IndexBulkLoadingEvent.StatisticsError);
					LOGGER.error("Statistics computation failed during database " + theIndex.getName() + " creation", t);
				}
				break;

			case Async:
				try {
					theIndex.updateStatisticsAsync();
					mStatisticsFuture.complete(SelectivityStatistics.empty());
				} catch (Throwable t) {
					mStatisticsFuture.completeExceptionally(t);
				}
				break;

			default:
				mStatisticsFuture.complete(SelectivityStatistics.empty());
				break;
		}
	}

	/**
	 * Returns an IndexException unchanged; anything else is wrapped with the database name.
	 */
	private IndexException getIndexException(Throwable e) {
		if (e instanceof IndexException) {
			return (IndexException) e;
		}
		return new IndexException("Exception during index bulk loading for " + indexDb.name(), e);
	}

	/**
	 * Listeners run on the calling thread, in registration order.
	 */
	private void notifyListeners(IndexBulkLoadingEvent theEvent) {
		if (mListeners != null) {
			mListeners.forEach(l -> l.onEvent(theEvent));
		}
	}

	@Override
	public void registerListener(IndexBulkLoader.EventListener theListener) {
		if (mListeners == null) {
			mListeners = Lists.newArrayList();
		}
		mListeners.add(theListener);
	}

	@VisibleForTesting
	public NativeDatabase getDatabase() {
		return indexDb;
	}

	/**
	 * Builds the summary only when debug logging is on, since it reads sizes and memory figures.
	 */
	private void reportTimers(Index theIndex) {
		if (LOGGER.isDebugEnabled()) {
			long aTripleCount = theIndex.size();

			LOGGER.debug("Memory after statistics {}", Memory.heapUsage());

			final NumberFormat aNumberFormat = NumberFormat.getNumberInstance();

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
			mLoadInfo.put("Statistics time", format(mStatsTimer));
			mLoadInfo.put("Total time", format(mTotalTimer));
			mLoadInfo.put("Load TPS", tps(aTripleCount, mLoadTimer));
			mLoadInfo.put("Statistics TPS", tps(aTripleCount, mStatsTimer));
			mLoadInfo.put("Total TPS", tps(aTripleCount, mTotalTimer));

			TableData aSummaryTable = new TableData(Lists.newArrayList(mLoadInfo.keySet()));
			aSummaryTable.add(Lists.newArrayList(mLoadInfo.values()));

			LOGGER.debug("Load summary:\n" + aSummaryTable.toString());
		}
	}

	private static PageManagerBuilder createPages(Metadata theOptions) {
		return new PageManagerBuilder().fileName(theOptions.<String>get(DiskOptions.PAGES_FILENAME))
				.singlePage()
				.fileSize(theOptions.<Long>get(DiskOptions.FILESIZE))
				.pageSize(theOptions.<Integer>get(DiskOptions.PAGESIZE));
	}

	private static String format(Stopwatch w) {
		return DurationFormat.LONG.format(w.elapsed(TimeUnit.MILLISECONDS));
	}

	/**
	 * Triples per millisecond equals thousands per second, hence the K suffix; 1,500,000 triples
	 * in 3,000 ms gives "500.0K", and zero elapsed gives "0.0K" rather than dividing by zero.
	 */
	private static String tps(long tripleCount, Stopwatch w) {
		long ms = w.elapsed(TimeUnit.MILLISECONDS);
		return String.format("%1.1fK", (ms == 0) ? 0.0f : (tripleCount / (float) ms));
	}

	/**
	 * Adds one index dependency per group of the index strategy, with optional binary and unary
	 * orders and a context flag set when the group has a context order. It then applies
	 * compression, write-conflict checking and the WAL setting from the options.
	 */
	private NativeDatabaseOptions parseDbOptions(Metadata theOptions) {
		IndexStrategy aIdxStrategy = theOptions.get(IndexOptions.INDEX_STRATEGY);

		NativeDatabaseOptions dbOpts = NativeDatabaseOptions.create();
		if (aIdxStrategy != null) {
			for (IndexOrderDependency idxDep : aIdxStrategy.getGroups()) {
				TernaryOrder tOrder = NativeOrders.nativeTernaryOrder(idxDep.ternary());
				BinaryOrder bOrder = null;
				UnaryOrder uOrder = null;
				IndexOrder binary = idxDep.binary();
				if (binary != null) {
					bOrder = NativeOrders.nativeBinaryOrder(binary);
				}
				IndexOrder unary = idxDep.unary();
				if (unary != null) {
					uOrder = NativeOrders.nativeUnaryOrder(unary);
				}

				boolean hasCtx = idxDep.context() != null;

				// The object returned by withIndexDependency is kept as dbOpts for the next group.
				dbOpts = dbOpts.withIndexDependency(tOrder, bOrder, uOrder, hasCtx);
			}
		}
		dbOpts.withCompression(theOptions.<IndexOptions.CompressionType>get(IndexOptions.COMPRESSION).value());
		dbOpts.setForceWriteConflictChecking(theOptions.<IndexOptions.WriteConflictStrategy>get(IndexOptions.WRITE_CONFLICT_STRATEGY).forcesWriteConflictChecking());
		dbOpts.withWALEnabled(theOptions.get(IndexOptions.WAL_ENABLED));
		return dbOpts;
	}

	/**
	 * Idempotent: it cancels and waits for running stages, rolls back and vacuums if no build
	 * finished, and always closes the cancellation point last.
	 */
	@Override
	public void close() {
		if (!mClosed.compareAndSet(false, true)) {
			return;
		}

		try {
			// Stop all statistics and commit operations
			doCancelAndWait();
		}
		finally {
			try {
				if (!mBuildFinished.get()) {
					cleanUpAfterParsing(e -> LOGGER.warn("Unexpected IO error while cleaning up after a cancelled index creation", e));
				}
			}
			finally {
				if (mCancellationPoint != null) {
					mCancellationPoint.close();
				}
			}
		}
	}
}
