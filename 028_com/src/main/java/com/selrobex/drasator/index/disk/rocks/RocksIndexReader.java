/*
 * Opens an on-disk index for the reader format versions it accepts: it loads index.metadata,
 * checks its format version, then inside a read transaction looks up the native database by the
 * name stored in the metadata and builds the dictionary and NativeIndex on top of it. The injected
 * kernel, oracle, statistics factory provider, metric registry, dictionary caches and cancellation
 * manager are shared by every index this singleton reads. Only the metadata options object is
 * changed per call, gaining the limit, progress output and dictionary caches before the dictionary
 * is read.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.cancellation.CancellationManager;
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

/**
 * Reads Rocks-based disk indexes.
 */
@Singleton
public class RocksIndexReader implements Reader {

	/**
	 * Format version reported by version(). canRead also accepts the older version 1, so an index
	 * with format 1 or 4 is opened, and any other number, for example 2 or 3, makes read throw
	 * IndexException.
	 */
	public static final long VERSION = 4;

	/**
	 * Rocks handler
	 */
	private final NativeStorageKernel mKernel;

	private final DiskFile.Factory                                    mFileFactory;

	private final MetricRegistry mMetricRegistry;

	private final Provider<TransactionOracle>                         mTxnOracleProvider;

	private final Provider<RocksCharacteristicSetsStatistics.Factory> mStatsProvider;

	private final DictionaryCaches              mDictionaryCaches;

	private final CancellationManager mCancellationManager;

	@Inject
	public RocksIndexReader(final NativeStorageKernel theKernel,
	                        final DiskFile.Factory theFileFactory,
	                        final Provider<RocksCharacteristicSetsStatistics.Factory> theStatsProvider,
	                        final Provider<TransactionOracle> theTxnOracleProvider,
	                        final MetricRegistry theMetricRegistry,
	                        final DictionaryCaches theDictionaryCaches,
	                        final CancellationManager theCancellationManager) {
		mKernel = theKernel;
		mFileFactory = theFileFactory;
		mStatsProvider = theStatsProvider;
		mMetricRegistry = theMetricRegistry;
		mTxnOracleProvider = theTxnOracleProvider;
		mDictionaryCaches = theDictionaryCaches;
		mCancellationManager = theCancellationManager;
	}

	@Override
	public long version() {
		return VERSION;
	}

	@Override
	public boolean canRead(final long theVersion) {
		return theVersion == VERSION ||
		       theVersion == 1;
	}

	@Override
	public Index read(File theIndexDir, IndexLimit theLimit) throws IOException, IndexException {
		// When index.metadata is absent, a default-constructed metadata object goes through the
		// same version check below. A memory database's index is read here too: the kernel loads it into Rocks.
		IndexMetadata theMeta = new IndexMetadata();
		File metaFile = new File(theIndexDir, "index.metadata");
		if (metaFile.exists()) {
			theMeta = IndexMetadata.read(metaFile.toPath());
		}

		if (!canRead(theMeta.getIndexFormatVersion())) {
			throw new IndexException("This Reader cannot read a disk index with version " + theMeta.getIndexFormatVersion());
		}

		final Directory dir = new DiskDirectory(IndexUtils.getDataDir(theIndexDir).toPath(), mFileFactory);
		final Metadata aOptions = theMeta.getOptions();

		// The caller's limit is stored in the same options object that the dictionary and
		// NativeIndex later receive, so they see it without a separate argument.
		aOptions.set(IndexLimit.KEY, theLimit);

		// A missing option is treated as disabled; only an explicit true routes progress messages
		// to the Index logger at INFO level.
		final Boolean isProgressEnabled = aOptions.get(DatabaseOptions.PROGRESS_MONITOR_ENABLED);
		if (isProgressEnabled != null && isProgressEnabled) {
			aOptions.set(IndexOptions.PROGRESS_OUTPUT, IoBuilder.forLogger(Index.class).setLevel(Level.INFO).buildPrintStream());
		}

		final TransactionOracle aTxnOracle = mTxnOracleProvider.get();
		// Read-only transaction (begin flag false) used to look up the native database; it is
		// committed in the finally block whether the body returns or throws, so a missing name or
		// a failing dictionary read still ends it.
		final Txn readTxn = aTxnOracle.beginTransaction(false);
		try {
			String dbName = theMeta.getOptions().get(DatabaseOptions.NAME);
			if (dbName == null) {
				throw new IndexException("Database name is not set in the metadata, cannot read the index in " + theIndexDir);
			}
			NativeDatabase indexDb = mKernel.getDatabase(dbName, readTxn);
			// The inlining version defaults and the dictionary caches must be in the options
			// before RocksHashDictionary.read receives them, and before wrapIfPossible decides
			// whether to wrap the dictionary.
			IndexMetadata.adjustDefaultInliningVersion(aOptions);
			aOptions.set(BaseHashDictionary.DICT_CACHES, mDictionaryCaches);
			MappingDictionary rhd = RocksHashDictionary.read(indexDb, dir, aOptions);

			MappingDictionary aDict = InliningMappingDictionary.wrapIfPossible(rhd, aOptions);

			RocksCharacteristicSetsStatistics.Factory aStatsFactory = mStatsProvider.get();
			// The index size comes from the stored options; statistics are loaded by the new index
			// itself and then installed on it before it is returned.
			final NativeIndex aIndex = new NativeIndex(dbName, theMeta,
			                                           aOptions.get(IndexOptions.SIZE), aDict, mKernel, aStatsFactory
					, aTxnOracle, mMetricRegistry, dir, mCancellationManager);
			aIndex.setStatistics(aIndex.loadStatistics());
			return aIndex;
		} finally {
			aTxnOracle.commit(readTxn);
		}
	}
}
