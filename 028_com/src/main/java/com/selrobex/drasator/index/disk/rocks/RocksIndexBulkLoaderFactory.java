/*
 * Builds disk bulk loaders for the Rocks index from a fixed set of injected services. The
 * constructor only stores its seven dependencies. Each call to createDiskIndexBulkLoader combines
 * them with that call's home directory, metadata and transaction to make a new
 * RocksConcurrentIndexLoader. The in-memory variant is rejected outright, so callers of this
 * factory must use the disk path.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.mvcc.api.Txn;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.dht.dictionary.DictionaryCaches;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.google.inject.Inject;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.File;
import java.io.IOException;

/**
 * Holds no mutable state, so one instance can serve any number of loader requests.
 */
public class RocksIndexBulkLoaderFactory implements IndexBulkLoaderFactory {
    private final NativeStorageKernel storageKernel;
    private final TransactionOracle txnOracle;
    private final RocksCharacteristicSetsStatistics.Factory statsFactory;
    private final DiskFile.Factory fileFactory;
    private final MetricRegistry metricsRegistry;
    private final DictionaryCaches dictionaryCaches;
    private final CancellationManager mCancellationManager;

    /**
     * Guice supplies every argument; the references are kept as given and handed unchanged to each
     * loader this factory creates.
     */
    @Inject
    public RocksIndexBulkLoaderFactory(NativeStorageKernel theStorageKernel,
                                       TransactionOracle theTxnOracle,
                                       RocksCharacteristicSetsStatistics.Factory theStatsFactory,
                                       DiskFile.Factory theFileFactory,
                                       MetricRegistry theMetricsRegistry,
                                       DictionaryCaches theDictionaryCaches,
                                       CancellationManager theCancellationManager) {
        storageKernel = theStorageKernel;
        txnOracle = theTxnOracle;
        statsFactory = theStatsFactory;
        fileFactory = theFileFactory;
        metricsRegistry = theMetricsRegistry;
        dictionaryCaches = theDictionaryCaches;
        mCancellationManager = theCancellationManager;
    }



    /**
     * Every call throws, whatever its arguments.
     */
    @Override
    public IndexBulkLoader createMemIndexBulkLoader(File theHome,
                                                    Metadata theOptions) {
        // not supported for the rocks disk index
        throw new UnsupportedOperationException();
    }

    /**
     * A new loader is built on each call, so two calls with the same home and transaction yield
     * two separate loaders.
     */
    @Override
    public IndexBulkLoader createDiskIndexBulkLoader(File theHome,
                                                     Metadata theOptions,
                                                     Txn theTxn) throws IndexException {

        try {
            return new RocksConcurrentIndexLoader(
                    storageKernel, txnOracle,
                    statsFactory,
                    fileFactory,
                    metricsRegistry,
                    dictionaryCaches,
                    mCancellationManager,
                    theHome, theOptions, theTxn);
        } catch (IOException theE) {
            // An IOException raised while building the loader is wrapped, so callers only see the
            // IndexException that the factory interface declares.
            throw new IndexException(theE);
        }
    }
}
