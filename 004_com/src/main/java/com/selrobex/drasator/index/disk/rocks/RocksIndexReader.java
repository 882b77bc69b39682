/*
 * Reads a disk index directory back into an open NativeIndex backed by the shared storage kernel.
 * read() loads the metadata file, checks that the index is disk-based and in a readable format,
 * and fills the options with the limit, an optional progress stream and the dictionary caches.
 * Under one read transaction it resolves the named database and rebuilds the hash dictionary from
 * it and the data directory. It then wraps that dictionary for inlining where the options allow
 * and builds the index with its statistics. The transaction is committed on every exit path.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.dht.dictionary.BaseHashDictionary;
import com.selrobex.drasator.dht.dictionary.DictionaryCaches;
import com.selrobex.drasator.dht.rocks.RocksHashDictionary;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.dictionary.InliningMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.io.Reader;
import com.selrobex.drasator.index.mvcc.NativeIndex;
import com.selrobex.drasator.metadata.Metadata;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.io.IoBuilder;

@Singleton
public class RocksIndexReader implements Reader {

    /**
     * Returned by version(); canRead() also accepts the older format 1.
     */
    public static final long VERSION = 4L;

    private final NativeStorageKernel mKernel;
    private final DiskFile.Factory mFileFactory;
    private final MetricRegistry mMetricRegistry;
    private final Provider<TransactionOracle> mTxnOracleProvider;
    private final Provider<RocksCharacteristicSetsStatistics.Factory> mStatsProvider;
    private final DictionaryCaches mDictionaryCaches;

    @Inject
    public RocksIndexReader(NativeStorageKernel theKernel,
                            DiskFile.Factory theFileFactory, Provider<RocksCharacteristicSetsStatistics.Factory> theStatsProvider,
                            Provider<TransactionOracle> theTxnOracleProvider,
                            MetricRegistry theMetricRegistry,
                            DictionaryCaches theDictionaryCaches) {
        super();
        this.mKernel = theKernel;
        this.mFileFactory = theFileFactory;
        this.mStatsProvider = theStatsProvider;
        this.mMetricRegistry = theMetricRegistry;
        this.mTxnOracleProvider = theTxnOracleProvider;
        this.mDictionaryCaches = theDictionaryCaches;
    }

    @Override
    public long version() {
        return VERSION;
    }

    @Override
    public boolean canRead(long theVersion) {
        // Only versions 4 and 1 pass; a stored version of 2 or 3 makes read() fail with an
        // IndexException.
        return theVersion == VERSION || theVersion == 1L;
    }

    @Override
    public Index read(File theIndexDir, IndexLimit theLimit) throws IOException, IndexException {
        // When index.metadata is absent, the freshly constructed metadata is used and must still
        // pass the disk and version checks below.
        IndexMetadata theMeta = new IndexMetadata();
        final File metaFile = new File(theIndexDir, "index.metadata");
        if (metaFile.exists()) {
            theMeta = IndexMetadata.read(metaFile.toPath());
        }

        if (!theMeta.isDisk()) {
            throw new IndexException("Rocks is Unable to read a memory-based Index");
        }

        if (!canRead(theMeta.getIndexFormatVersion())) {
            throw new IndexException("This Reader cannot read a disk index with version " + theMeta.getIndexFormatVersion());
        }

        // Dictionary files are read from the index's data subdirectory through the injected file
        // factory.
        final Directory dir = new DiskDirectory(IndexUtils.getDataDir(theIndexDir).toPath(), mFileFactory);

        Metadata options = theMeta.getOptions();

        // The caller's limit is stored in the options, so the dictionary and the index built below
        // both see it.
        options.set(IndexLimit.KEY, theLimit);

        Boolean isProgressEnabled = options.get(DatabaseOptions.PROGRESS_MONITOR_ENABLED);
        // The flag is a boxed Boolean, so an absent value (null) counts as disabled; when it is
        // true, progress is written through an INFO-level log4j stream for Index.
        if (isProgressEnabled != null && isProgressEnabled) {
            options.set(IndexOptions.PROGRESS_OUTPUT, IoBuilder.forLogger(Index.class).setLevel(Level.INFO).buildPrintStream());
        }

        //open a txn to read the db; it is committed once the index has been opened
        TransactionOracle txnOracle = mTxnOracleProvider.get();
        Txn readTxn = txnOracle.beginTransaction(false);
        try {
            String dbName = theMeta.getOptions().get(DatabaseOptions.NAME);
            // Without a database name there is nothing to open, so read() fails before it touches
            // the kernel.
            if (dbName == null) {
                throw new IndexException(
                        "Database name is not set in the metadata, cannot read the index in " + theIndexDir);
            }
            NativeDatabase indexDb = mKernel.getDatabase(dbName, readTxn);;

            //set the inline version to default if not set
            IndexMetadata.adjustDefaultInliningVersion(options);

            // The shared dictionary caches must be in the options before RocksHashDictionary.read
            // consumes them.
            options.set(BaseHashDictionary.DICT_CACHES, mDictionaryCaches);

            RocksHashDictionary hashDictionary = RocksHashDictionary.read(indexDb, dir, options);
            // The options, including the inlining version set just above, decide whether the hash
            // dictionary is wrapped.
            final MappingDictionary dict = InliningMappingDictionary.wrapIfPossible(hashDictionary, options);

            final RocksCharacteristicSetsStatistics.Factory statsFactory = mStatsProvider.get();
            // The stored size is unboxed from the options by a cast; the index is handed the
            // transaction oracle, not readTxn.
            NativeIndex index = new NativeIndex(dbName, theMeta, (Long) options.get(IndexOptions.SIZE),
                    dict, mKernel, statsFactory,
                    txnOracle, mMetricRegistry, dir);

            // Statistics are loaded and attached while readTxn is still open, before the index is
            // returned.
            index.setStatistics(index.loadStatistics());
            return index;
        }
        finally {
            txnOracle.commit(readTxn);
        }

    }
}
