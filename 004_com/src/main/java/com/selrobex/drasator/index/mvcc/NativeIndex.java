/*
 * Serves an index stored in a native database, which the storage kernel looks up by this index's
 * name under a given transaction. Each snapshot wraps that database together with one context
 * value cache shared by every snapshot of this index. Optimization can run dictionary vacuuming,
 * data vacuuming and compaction. It holds one transaction and exclusive mode across these tasks,
 * collects their futures and waits on each one. It commits only when none of them failed.
 */
package com.selrobex.drasator.index.mvcc;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.util.concurrent.DaemonExecutor;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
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

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang3.mutable.MutableInt;

public class NativeIndex extends MvccIndex  {

	/**
	 * Read once from a system property, with 128 as the default. A value of zero or less turns the
	 * shared cache off (see the constructor).
	 */
	private static final int VALUE_CACHE_SIZE = SystemUtil.getPropertyAsInt("com.drasator.index.value.cache", 128);

	private final Directory mDirectory;

	private final String mDbName;

    private final NativeStorageKernel indexKernel;

    /**
     * One instance is handed to every NativeIndexData this index creates, so all snapshots read
     * and write the same cache.
     */
    private final MvccValueCache<Long> singleContextCache;

	public NativeIndex(final String dbName,
                       final IndexMetadata theMetadata,
                       final long theSize,
                       final MappingDictionary theDict,
                       final NativeStorageKernel theIndexKernel,
                       final RocksCharacteristicSetsStatistics.Factory theStatsFactory,
                       final TransactionOracle theTxnOracle,
                       final MetricRegistry theMetricRegistry,
                       final Directory theDirectory) throws IndexException {
		super(theMetadata, theSize, theDict, theStatsFactory, theTxnOracle, theMetricRegistry);

		this.mDbName = dbName;
		this.mDirectory = theDirectory;
		this.indexKernel = theIndexKernel;

        // A positive size builds a cache bound to the transaction oracle. Otherwise the disabled
        // cache is used, so the snapshots still get a non-null cache.
        this.singleContextCache = VALUE_CACHE_SIZE > 0
                ? new MappedMvccValueCache<Long>(theTxnOracle, VALUE_CACHE_SIZE)
                : DisabledMvccValueCache.<Long>get();

		persistMetadata();
	}

	@Override
	public void setStatistics(final SelectivityStatistics theStats) throws IndexException {
		super.setStatistics(theStats);
	}

	/**
	 * Builds a new snapshot on each call; nothing is reused between calls.
	 */
	public MvccIndexData getIndexData(final Txn thTxn) throws IndexException {
		return newIndexData(thTxn);
	}

	@Override
	protected NativeIndexData newIndexData(final Txn theSizeTxn) throws IndexException {
		try {
			// The lookup is made under the given transaction, so the returned database is the one
			// visible to it.
			final NativeDatabase db = indexKernel.getDatabase(getName(), theSizeTxn);
			if (db == null) {
				// A missing database is reported as an unchecked NullPointerException that names
				// the database, not as an IndexException.
				throw new NullPointerException("Database of name <" + getName() + "> was not found!");
			}

			return new NativeIndexData(theSizeTxn,
                    db,
                    singleContextCache,
                    getOptions());
		}
		catch (IOException theE) {
			// Only IOException from the kernel lookup is wrapped.
			throw new IndexException(theE);
		}
	}

	/**
	 * Returns null when the dictionary has no listener. Otherwise it returns a callback that
	 * fetches the listener again on every removal and passes it the current mappings.
	 */
	private NativeDictionaryListener listener() {
        final MappingDictionary dict = getMappings();
        if (dict.getListener() == null)
            return null;
        else
            return (theId, theValue) -> dict.getListener().onEntryRemoved(theId, theValue, getMappings());
    }

    /**
     * The two counters are filled in by the native call and then logged together with the elapsed
     * wall-clock milliseconds.
     */
    private void vacuumDictionary(Metadata options, Txn theOptimizeTxn, NativeDatabase theNativeDatabase) {

        // The namespace-compression flag comes from the index's own options, while the threading
        // choice comes from the optimize options argument.
        final boolean aIsDictCompressNamespaces = mOptions.get(DiskOptions.DICT_COMPRESS_NAMESPACE);
        MutableInt aTotalRecordsCount = new MutableInt();
        MutableInt aVacuumedRecordsCount = new MutableInt();
        final long aStartTime = System.currentTimeMillis();
        if (options.is(IndexOptions.IS_DICTIONARY_VACUUMING_MULTITHREADED)) {
            theNativeDatabase
                    .multiThreadedVacuumDictionary(
                            DaemonExecutor.get(),
                            theOptimizeTxn,
                            aIsDictCompressNamespaces,
                            ValueIO.ValueType.NAMESPACE_COMPRESSED_URI.getId(),
                            listener(),
                            aTotalRecordsCount,
                            aVacuumedRecordsCount);
        }
        else {
            theNativeDatabase
                    .singleThreadedVacuumDictionary(
                            DaemonExecutor.get(),
                            theOptimizeTxn,
                            aIsDictCompressNamespaces,
                            ValueIO.ValueType.NAMESPACE_COMPRESSED_URI.getId(),
                            listener(),
                            aTotalRecordsCount,
                            aVacuumedRecordsCount);
        }
        final long aEndTime = System.currentTimeMillis();
        LOGGER.info("Dictionary has been successfully vacuumed. Total records count: {}, vacuumed records count: {}, Time of operation (milliseconds): {}",  aTotalRecordsCount.getValue(), aVacuumedRecordsCount.getValue(), aEndTime - aStartTime);
    }

	@Override
	protected void optimizeInternal(final Metadata options) throws IndexException {
		Txn optimizeTxn = null;
        boolean aIsDictVacuuming = options.is(IndexOptions.OPTIMIZE_VACUUM_DICTIONARY);
        try {

            // enter exclusive mode if dictionary vacuuming has been enabled
            if (aIsDictVacuuming){
                // Exclusive mode is entered before the optimize transaction begins and is left in
                // the finally block, whatever the outcome.
                acquireExclusiveMode();
            }

            optimizeTxn = mTxnOracle.beginTransaction(true);
            // All tasks below share this one database handle and transaction.
            final NativeDatabase aNativeDatabase = indexKernel.getDatabase(getName(), optimizeTxn);

            // list of completable futures to wait for completion
            List<Future> aFutures = new ArrayList<>(3);

            if (aIsDictVacuuming){
                // multithreaded dictionary vacuuming runs in the current thread,
                // otherwise it is submitted to the daemon executor
                if (options.is(IndexOptions.IS_DICTIONARY_VACUUMING_MULTITHREADED)){
                    vacuumDictionary(options, optimizeTxn, aNativeDatabase);
                } else{
                    // A final copy is needed because optimizeTxn is reassigned and so can't be
                    // captured by the lambda.
                    final Txn aTxn = optimizeTxn;
                    final Future aFuture = DaemonExecutor.get().submit(() -> {
                        vacuumDictionary(options, aTxn,  aNativeDatabase);
                    });
                    aFutures.add(aFuture);
                }
            }

            final boolean doVacuum = options.is(IndexOptions.OPTIMIZE_VACUUM_DATA);
            final boolean doCompact = options.is(IndexOptions.OPTIMIZE_COMPACT);

			if (doVacuum) {
                // The first argument is the inverse of the compact flag. With both options set,
                // vacuum(false, true) runs at the same time as compactAll.
                final Future aFuture = DaemonExecutor.get().submit(() -> aNativeDatabase.vacuum(!doCompact, true));
                aFutures.add(aFuture);
            }
			if (doCompact) {
                // The cast picks the Runnable overload of submit for the method reference.
                final Future aFuture = DaemonExecutor.get().submit((Runnable) aNativeDatabase::compactAll);
                aFutures.add(aFuture);
            }

			// Every future is awaited before any failure is raised, so no task is still running
			// when the transaction is rolled back.
			List<Exception> aExceptions = new ArrayList<>(3);
			for (Future aFuture : aFutures){
                try {
                    // A task failure arrives here as an ExecutionException that wraps the cause.
                    aFuture.get();
                } catch (Exception theThrowable) {
                    aExceptions.add(theThrowable);
                } catch (Throwable theThrowable) {
                    aExceptions.add(new RuntimeException(theThrowable));
                }
            }

            // check exceptions and throw them as a container exception
            if (aExceptions.size() > 0){
                // A single failure is logged and rethrown as it is.
                if (aExceptions.size() == 1){
                    Exception aException = aExceptions.get(0);
                    LOGGER.info(aException.getMessage(), aException);
                    throw aException;
                } else {
                    // otherwise create container exception to throw it
                    Exception aContainer = new Exception();
                    for (Exception aException : aExceptions){
                        LOGGER.info(aException.getMessage(), aException);
                        aContainer.addSuppressed(aException);
                    }
                    throw aContainer;
                }
            }

			// Reached only when every task completed without an exception.
			mTxnOracle.commit(optimizeTxn);
		}
		catch (Exception ie) {
            if (optimizeTxn != null) {
                try {
                    // A failure while rolling back is attached to the original exception instead
                    // of replacing it.
                    mTxnOracle.rollback(optimizeTxn);
                }
                catch (IOException theE) {
                    ie.addSuppressed(theE);
                }
            }

            // Any failure, including the rethrown container, leaves this method as an
            // IndexException.
            throw new IndexException(ie);
		}
        finally {
            // leave exclusive mode if dictionary vacuuming has been enabled
            if (aIsDictVacuuming){
                releaseExclusiveMode();
            }
        }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Path getLocation() {
		// The cast requires the directory to be a DiskDirectory; any other kind throws
		// ClassCastException.
		return ((DiskDirectory) mDirectory).getRootDir();
	}

	@Override
	public String getName() {
		return mDbName;
	}

	@Override
	protected MvccIndexConnection newIndexConnection() {
		return new NativeIndexConnection(this, mTxnOracle);
	}

}
