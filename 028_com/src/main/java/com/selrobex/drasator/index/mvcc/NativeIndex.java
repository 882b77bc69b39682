/*
 * Serves an MvccIndex from a named NativeDatabase held by a native storage kernel, looking the
 * database up again under the caller's transaction for every read view, statistics query and
 * optimize run. indexData and newIndexData both wrap the database in a NativeIndexData that shares
 * one single-context value cache, but indexData reports a missing database as empty while
 * newIndexData throws. optimizeInternal runs dictionary vacuum, data vacuum and compaction under
 * one transaction and one cancellation point. It commits only when every job succeeds and rolls
 * back otherwise. estimateDiskSize and statistics each open a short transaction and commit it in a
 * finally block.
 */
package com.selrobex.drasator.index.mvcc;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.util.concurrent.DaemonExecutor;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.ActiveTransactionSet;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.dht.dictionary.AbstractValueFile;
import com.selrobex.drasator.dht.dictionary.DictionaryListener;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.starrocks.NativeDictionaryListener;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;

import org.apache.commons.lang3.mutable.MutableInt;

public class NativeIndex extends MvccIndex {
  /**
   * Read once from a system property, with 128 as the default; the constructor treats zero or a
   * negative value as "no cache".
   */
  private static final int VALUE_CACHE_SIZE = SystemUtil.getPropertyAsInt("com.drasator.index.value.cache", 128);

  /**
   * Global switch read from a system property, default true; optimizeInternal vacuums the
   * dictionary only when both this switch and the OPTIMIZE_VACUUM_DICTIONARY option are set.
   */
  private static final boolean DICTIONARY_VACUUMING
      = SystemUtil.getPropertyAsBoolean("com.drasator.index.dictionary.vacuum", true);

  /**
   * The root directory
   */
  private final Directory mDirectory;

  /**
   * The name of the db
   */
  private final String mDbName;

  /**
   * The underlying db kernel
   */
  private final NativeStorageKernel indexKernel;

  /**
   * The single context cache
   */
  private final MvccValueCache<Long> singleContextCache;

  /**
   * The cancellation manager
   */
  private final CancellationManager mCancellationManager;


  /**
   * persistMetadata is deliberately the last step, so it runs only after every field of this index
   * has been assigned.
   */
  public NativeIndex(final String dbName,
                     final IndexMetadata theMetadata,
                     final long theSize,
                     final MappingDictionary theDict,
                     final NativeStorageKernel theIndexKernel,
                     final RocksCharacteristicSetsStatistics.Factory theStatsFactory,
                     final TransactionOracle theTxnOracle,
                     final MetricRegistry theMetricRegistry,
                     final Directory theDirectory,
                     final CancellationManager theCancellationManager) throws IndexException {
    super(theMetadata, theSize, theDict, theStatsFactory, theTxnOracle, theMetricRegistry);
    this.mDbName = dbName;
    this.mDirectory = theDirectory;
    this.indexKernel = theIndexKernel;
    // One cache instance is shared by every NativeIndexData this index creates, so cached context
    // values are seen across snapshots; a positive size builds a MappedMvccValueCache keyed
    // through the oracle, anything else uses the shared disabled cache.
    this.singleContextCache
        = VALUE_CACHE_SIZE > 0 ? new MappedMvccValueCache<>(theTxnOracle, VALUE_CACHE_SIZE) : DisabledMvccValueCache.get();
    this.mCancellationManager = theCancellationManager;
    persistMetadata();
  }


  /**
   * Delegates to the superclass unchanged.
   */
  @Override
  public void setStatistics(final SelectivityStatistics theStats) throws IndexException {
    super.setStatistics(theStats);
  }

  /**
   * Get the index data for the given transaction.
   */
  public Optional<MvccIndexData> indexData(final Txn theTxn) throws IndexException {
    try {
      // A database that does not exist under this transaction yields an empty Optional rather than
      // an error; only an IOException from the kernel is turned into an IndexException.
      final NativeDatabase db = indexKernel.getDatabase(getName(), theTxn);
      if (db == null) {
        return Optional.empty();
      }
      else {
        return Optional.of(new NativeIndexData(theTxn, db, singleContextCache, getOptions(), mCancellationManager));
      }
    }
    catch (IOException theE) {
      throw new IndexException(theE);
    }
  }

  public MvccIndexData getIndexData(final Txn theTxn) throws IndexException {
    return newIndexData(theTxn);
  }

  @Override
  protected NativeIndexData newIndexData(Txn theSizeTxn) throws IndexException {
    // Unlike indexData, a missing database is an error here, and the NullPointerException escapes
    // unwrapped because only IOException is caught.
    try {
      NativeDatabase db = indexKernel.getDatabase(getName(), theSizeTxn);
      if (db == null) {
        throw new NullPointerException("Database of name <" + getName() + "> was not found!");
      }
      else {
        return new NativeIndexData(theSizeTxn, db, singleContextCache, getOptions(), mCancellationManager);
      }
    }
    catch (IOException theE) {
      throw new IndexException(theE);
    }
  }

  /**
   * Every removed dictionary entry first passes the cancellation check, so a cancelled optimize
   * stops the native vacuum before the registered DictionaryListener (if any) is told about that
   * entry.
   */
  private NativeDictionaryListener listener(CancellationPoint theCancellationPoint) {
    final DictionaryListener listener = this.getMappings().getListener();
    if (listener == null) {
      return (id, value) -> theCancellationPoint.check();
    }
    else {
      return (id, value) -> {
        theCancellationPoint.check();
        listener.onEntryRemoved(id, value);
      };
    }
  }

  /**
   * The counters are filled in by the native vacuum call and logged with the elapsed milliseconds
   * afterwards. The options argument only selects the multi- or single-threaded native variant,
   * while the preserved entries are computed from the index's own mOptions.
   */
  private void vacuumDictionary(final Metadata options, final Txn theOptimizeTxn, final NativeDatabase theNativeDatabase,
      final boolean theCompact, CancellationPoint theCancellationPoint) {
    final MutableInt aTotalRecordsCount = new MutableInt();
    final MutableInt aVacuumedRecordsCount = new MutableInt();
    final long aStartTime = System.currentTimeMillis();

    final String aPreservedDictionaryEntries = getPreservedDictionaryEntries(mOptions);

    if (options.is(IndexOptions.IS_DICTIONARY_VACUUMING_MULTITHREADED)) {
      theNativeDatabase.multiThreadedVacuumDictionary(DaemonExecutor.get(), theOptimizeTxn, aPreservedDictionaryEntries,
          listener(theCancellationPoint), aTotalRecordsCount, aVacuumedRecordsCount, theCompact);
    }
    else {
      theNativeDatabase.singleThreadedVacuumDictionary(DaemonExecutor.get(), theOptimizeTxn, aPreservedDictionaryEntries,
          listener(theCancellationPoint), aTotalRecordsCount, aVacuumedRecordsCount, theCompact);
    }

    final long aEndTime = System.currentTimeMillis();
    LOGGER.info("Dictionary has been successfully vacuumed. Total records count: {}, vacuumed records count: {}, Time of operation (milliseconds): {}",
        aTotalRecordsCount.getValue(), aVacuumedRecordsCount.getValue(), (aEndTime - aStartTime));
  }

  /**
   * Builds one value-type id for each enabled compression setting, joined with single spaces; for
   * example, with namespace compression and literal-type compression both on, the result holds two
   * ids separated by one space.
   */
  private String getPreservedDictionaryEntries(final Metadata mOptions) {
    List<String> aPreservedDictionaryList = new ArrayList<>();
    if (mOptions.get(DiskOptions.DICT_COMPRESS_NAMESPACE)) {
      aPreservedDictionaryList.add(String.valueOf(ValueIO.ValueType.NAMESPACE_COMPRESSED_URI.getId()));
    }
    if (AbstractValueFile.COMPRESS_LITERAL_TYPES) {
      aPreservedDictionaryList.add(String.valueOf(ValueIO.ValueType.LITERAL_DATATYPE_COMPRESSED.getId()));
    }

    return String.join(" ", aPreservedDictionaryList.toArray(new String[]{}));
  }

  /**
   * Perform actual optimization
   */
  @Override
  protected void optimizeInternal(Metadata options) throws IndexException {
    Txn optimizeTxn = null;
    // Both the per-call option and the global switch must be true for dictionary vacuuming; the
    // same flag later decides whether exclusive mode is released.
    boolean aIsDictVacuuming = options.is(IndexOptions.OPTIMIZE_VACUUM_DICTIONARY) && DICTIONARY_VACUUMING;

    try (CancellationPoint aCancellationPoint = mCancellationManager.registerCancellationPoint("Optimize index", mDbName)) {

      // Exclusive mode is taken before the transaction begins, and the finally block releases it
      // whether the optimize commits, rolls back or fails.
      if (aIsDictVacuuming) {
        acquireExclusiveMode();
      }

      optimizeTxn = mTxnOracle.beginTransaction(true);
      NativeDatabase aNativeDatabase = indexKernel.getDatabase(getName(), optimizeTxn);

      boolean doVacuum = options.is(IndexOptions.OPTIMIZE_VACUUM_DATA);
      boolean doCompact = options.is(IndexOptions.OPTIMIZE_COMPACT);

      List<Future<?>> aFutures = new ArrayList<>(3);
      List<Exception> aExceptions = new ArrayList<>(3);

      // The multi-threaded variant runs on this thread because it is given the executor itself,
      // while the single-threaded variant is submitted so that it overlaps with data vacuum and
      // compaction. Passing !doCompact asks the vacuum to compact only when no full compaction
      // follows.
      if (aIsDictVacuuming) {
        if (options.is(IndexOptions.IS_DICTIONARY_VACUUMING_MULTITHREADED)) {
          vacuumDictionary(options, optimizeTxn, aNativeDatabase, !doCompact, aCancellationPoint);
        }
        else {
          Txn aTxn = optimizeTxn;
          Future<?> aFuture = DaemonExecutor.get().submit(() -> {
            vacuumDictionary(options, aTxn, aNativeDatabase, !doCompact, aCancellationPoint);
          });
          aFutures.add(aFuture);
        }
      }

      if (doVacuum) {
        // As with the dictionary, the vacuum is asked to compact only when no compactAll is
        // scheduled.
        Future<?> aFuture = DaemonExecutor.get().submit(() -> aNativeDatabase.vacuum(!doCompact, true));
        aFutures.add(aFuture);
      }

      if (doCompact) {
        // Waits for compaction already under way before scheduling compactAll on the executor.
        aNativeDatabase.awaitCompaction();
        Future<?> aFuture = DaemonExecutor.get().submit((Runnable) aNativeDatabase::compactAll);
        aFutures.add(aFuture);
      }

      // Every future is awaited even after one fails, so no job is still running when the
      // transaction is committed or rolled back; an ExecutionException from a job is collected
      // like any other exception.
      for (Future<?> aFuture : aFutures) {
        try {
          aFuture.get();
        }
        catch (Exception theThrowable) {
          aExceptions.add(theThrowable);
        }
        catch (Throwable theThrowable) {
          aExceptions.add(new RuntimeException(theThrowable));
        }
      }

      // A single failure is rethrown as is, several are attached as suppressed exceptions to one
      // container; in both cases the catch below rolls back and wraps the result in an
      // IndexException.
      if (aExceptions.size() > 0) {
        if (aExceptions.size() == 1) {
          Exception aException = aExceptions.get(0);
          LOGGER.info(aException.getMessage(), aException);
          throw aException;
        }

        Exception aContainer = new Exception();
        for (Exception aException : aExceptions) {
          LOGGER.info(aException.getMessage(), aException);
          aContainer.addSuppressed(aException);
        }
        throw aContainer;
      }

      // Reached only when every job and the inline dictionary vacuum finished without an
      // exception.
      mTxnOracle.commit(optimizeTxn);
    }
    catch (Exception ie) {
      // A null transaction means the failure happened before beginTransaction returned, so there
      // is nothing to roll back; a failing rollback is attached to the original exception instead
      // of replacing it.
      if (optimizeTxn != null) {
        try {
          mTxnOracle.rollback(optimizeTxn);
        }
        catch (IOException theE) {
          ie.addSuppressed(theE);
        }
      }

      throw new IndexException(ie);
    }
    finally {
      if (aIsDictVacuuming) {
        releaseExclusiveMode();
      }
    }
  }

  @Override
  protected MvccIndexConnection<NativeIndex> newIndexConnection(IsolationLevel isoLevel) {
    return new NativeIndexConnection(this, mTxnOracle, isoLevel, mCancellationManager);
  }

  @Override
  public TransactionalIndexConnection pointInTimeConnection(final Txn timePoint) throws IndexException {
    return new NativeSnapshotIndexConnection(this, timePoint);
  }

  @Override
  public Path getLocation() {
    // Requires the directory to be a DiskDirectory; any other Directory implementation fails the
    // cast.
    return ((DiskDirectory) mDirectory).getRootDir();
  }

  @Override
  public String getName() {
    return mDbName;
  }

  @Override
  public long estimateDiskSize() throws IOException {
    // Returns -1 when the database does not exist under this transaction; the transaction is
    // committed in the finally block even if reading the statistics throws.
    Txn t = mTxnOracle.beginTransaction(false);
    long size = -1;
    try {
      NativeDatabase ndb = indexKernel.getDatabase(mDbName, t);
      if (ndb != null) {
        size = ndb.statistics().getLiveDiskSize();
      }
    }
    finally {
      mTxnOracle.commit(t);
    }
    return size;
  }

  /**
   * Follows the same transaction pattern as estimateDiskSize and returns an empty Optional when
   * the database does not exist.
   */
  public java.util.Optional<NativeDatabaseStatistics> statistics() throws IOException {
    Txn t = mTxnOracle.beginTransaction(false);
    NativeDatabaseStatistics stats = null;
    try {
      NativeDatabase ndb = indexKernel.getDatabase(mDbName, t);
      if (ndb != null) {
        stats = ndb.statistics();
      }
    }
    finally {
      mTxnOracle.commit(t);
    }

    return java.util.Optional.ofNullable(stats);
  }

  /**
   * Exposes the transaction oracle itself through its ActiveTransactionSet view.
   */
  public ActiveTransactionSet getActiveTransaction() {
    return mTxnOracle;
  }
}
