package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.ContextStatistics;
import com.selrobex.drasator.index.statistics.IndexBasedContextStatistics;
import com.selrobex.drasator.index.statistics.IndexBasedTriplePatternStatistics;
import com.selrobex.drasator.index.statistics.IndexSizeStatistics;
import com.selrobex.drasator.index.statistics.MemPropertyStatistics;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.PrecomputedContextStatistics;
import com.selrobex.drasator.index.statistics.PrecomputedIndexSizeStatistics;
import com.selrobex.drasator.index.statistics.PrecomputedTriplePatternStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.google.common.base.Preconditions;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.readers.PropertyStatsBufferedReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader for statistics.
 *
 */
public final class RocksCharacteristicSetsStatisticsLoader implements SelectivityStatistics.Loader {

    /**
     * Statistics logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RocksCharacteristicSetsStatisticsLoader.class);

    /**
     * Byte buffer for keys.
     */
    private ByteBuffer mByteBuffer;

    /**
     * Read transaction for loading statistics.
     */
    private Txn mReadTxn;

    /***
     * Storage kernel.
     */
    private final NativeStorageKernel mStorageKernel;

    /**
     * Create loader for characteristic sets statistics.
     * @param theStorageKernel storage kernel.
     */
    RocksCharacteristicSetsStatisticsLoader(NativeStorageKernel theStorageKernel) {
        mStorageKernel = theStorageKernel;
        // Holds one 16-byte metadata key: the tx id followed by the prefix, both big-endian. It is
        // native memory and must be released by close().
        mByteBuffer = ByteBuffers.allocateDirect(16, ByteOrder.BIG_ENDIAN);
    }

    @Override
    public void close() {
        // After close the buffer is null, so any later load that reaches getMetaData fails.
        ByteBuffers.freeDirectByteBuffer(mByteBuffer);
        mByteBuffer = null;
    }

    /**
     * Set read transaction for loading statistics.
     * @param theReadTxn read transaction.
     * @return stat loader.
     */
    public RocksCharacteristicSetsStatisticsLoader tx(Txn theReadTxn) {
        mReadTxn = theReadTxn;
        return this;
    }

    /**
     * Check old format for char set statistics.
     * @param theNativeDatabase native database
     * @return true if old format
     */
    private boolean isOldFormat(NativeDatabase theNativeDatabase) {
        byte[] aValue = getMetaData(theNativeDatabase);
        try {
            Metadata aMeta = (aValue == null) ?
                             Metadata.empty() :
                             MetadataIO.readBytes(new ByteArrayReader(aValue));

            // Missing version or a version below 4 counts as old format, which makes load rebuild
            // instead of read.
            return !aMeta.contains(StatisticsMetadata.VERSION) ||
                   (int) aMeta.get(StatisticsMetadata.VERSION) < 4;
        }
        catch (IOException theE) {
            // If we can't read the current metadata then we error on side of rebuilding
            LOGGER.error("Exception reading statistics metadata", theE);
            return true;
        }
    }

    /**
     * Return value for characteristic sets metadata.
     * @param theNativeDatabase
     * @return value
     */
    private byte[] getMetaData(NativeDatabase theNativeDatabase) {
        long aTxId = getTxId(theNativeDatabase);
        // A tx id of 0 means no statistics tx is recorded. Returning null makes isOldFormat treat
        // the statistics as old, so they are rebuilt.
        if (aTxId <= 0) {
            //when aTxId == 0 it means that there is no corresponding metadata
            return null;
        }
        // Key layout is tx id then prefix 1, matching getValue. doLoad reads prefixes 0, 2 and 3
        // under the same tx id.
        mByteBuffer.clear();
        mByteBuffer.putLong(aTxId);
        mByteBuffer.putLong(1L);
        return theNativeDatabase.getObjectStatisticsStore().get(mByteBuffer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectivityStatistics load(IndexReader theReader, String theName, Metadata theIndexOptions, boolean theRebuildOnError) {
        // tx() must be called before load, since the database lookup and any rebuild both use this
        // transaction.
        Preconditions.checkArgument(mReadTxn != null, "Must specify the transaction for loading statistics");

        NativeDatabase aDatabase;
        try {
            aDatabase = mStorageKernel.getDatabase(theName, mReadTxn);
        }
        catch (IOException e) {
            throw new IllegalStateException("Invalid database name for loading statistics: " + theName);
        }

        try {
            // Vacuum failures are only logged, so a vacuum problem never blocks loading.
            vacuumStatistics(aDatabase);
        }
        catch (Exception e) {
            LOGGER.warn("Error vacuuming statistics for {}", theName, e);
        }

        try {
            // Statistics in an old format or without metadata are rebuilt instead of loaded
            if (isOldFormat(aDatabase)) {
                return rebuild(theReader, theIndexOptions, aDatabase);
            }

            // Reads the statistics stored under the last recorded statistics tx id.
            return doLoad(aDatabase, theReader, getTxId(aDatabase), theIndexOptions);
        }
        catch (Exception e) {
            LOGGER.error("Error loading statistics for {}", theName, e);

            // Without rebuild-on-error, a load failure yields empty statistics instead of an
            // exception.
            if (!theRebuildOnError) {
                return SelectivityStatistics.empty();
            }

            try {
                return rebuild(theReader, theIndexOptions, aDatabase);
            }
            catch (Throwable t) {
                LOGGER.error("Error re-building statistics for {}", theName, t);
                return SelectivityStatistics.empty();
            }
        }
    }

    /**
     * Compute and save statistics.
     * @param theReader engine for reading indexes.
     * @param theOptions statistics options.
     * @param theDatabase database.
     * @return statistics.
     */
    private SelectivityStatistics rebuild(IndexReader theReader, Metadata theOptions, NativeDatabase theDatabase) {
        LOGGER.info("Re-computing statistics for {}", theDatabase.name());
        try {
            return new RocksCharacteristicSetsStatistics.Factory(mStorageKernel)
                .builder()
                .tx(mReadTxn)
                .build(theReader, theDatabase.name(), theOptions);
        }
        catch (Throwable theThrowable) {
            LOGGER.error("Error re-computing statistics for {}", theDatabase.name(), theThrowable);
            return SelectivityStatistics.empty();
        }
    }

    /**
     * Get last used transaction id.
     * @param theNativeDatabase native database
     * @return transaction id
     */
    private long getTxId(NativeDatabase theNativeDatabase) {
        byte[] aKey = new byte[8];
        // The last statistics tx id is stored in the stat tx set under the key 0, written as 8
        // bytes.
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0, 0, true);
        byte[] aLastTxId = theNativeDatabase.getStatTxSet()
            .get(aKey);
        if (aLastTxId == null) {
            // 0 stands for "none"; getMetaData treats any id <= 0 as having no metadata.
            return 0;
        }
        return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aLastTxId, 0, true);
    }

    /**
     * Remove all old statistics.
     * @param theNativeDatabase native database
     */
    private void vacuumStatistics(NativeDatabase theNativeDatabase) {
        // Same lookup as getTxId. When no tx id is recorded, nothing is vacuumed.
        byte[] aKey = new byte[8];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0, 0, true);
        byte[] aLastTxId = theNativeDatabase.getStatTxSet()
            .get(aKey);
        if (aLastTxId != null) {
            long aTxId = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aLastTxId, 0, true);
            theNativeDatabase.getStatisticVacuumingManager()
                .vacuum(aTxId);
        }
    }

    /**
     * Return value from KVStore for specified transaction and prefix.
     * @param theNativeKVStore KVstore
     * @param theTxId transaction id
     * @param thePrefix prefix
     * @return value
     */
    private byte[] getValue(NativeKVStore theNativeKVStore, long theTxId, long thePrefix) {
        // 16-byte key: tx id at offset 0 and prefix at offset 8. For example, tx 7 and prefix 2
        // give 00..07 followed by 00..02.
        byte[] aKey = new byte[16];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0L, theTxId, true);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 8L, thePrefix, true);
        return theNativeKVStore.get(aKey);
    }

    /**
     * Load statistics.
     * @param theNativeDatabase native database
     * @param theReader engine for reading indexes.
     * @param theTxId transaction id
     * @param theOptions statistics options.
     * @return statistics
     * @throws IOException throws IO
     */
    private SelectivityStatistics doLoad(NativeDatabase theNativeDatabase,
                                         IndexReader theReader,
                                         long theTxId,
                                         Metadata theOptions) throws IOException {
        RocksCharacteristicSets aDiskCharSets = new RocksCharacteristicSets(theNativeDatabase, theTxId);

        NativeKVStore aNativeKVStore = theNativeDatabase.getObjectStatisticsStore();

        // load object stats
        byte[] aValue = getValue(aNativeKVStore, theTxId, 0L);
        // Object stats hold two doubles at offsets 0 and 8, in native byte order unlike the keys.
        // A missing entry fails here, and load then handles it as a load error.
        double aOOCard = ByteOrderUtil.readDouble(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aValue, 0L, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        double aOSCard = ByteOrderUtil.readDouble(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aValue, 8L, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);

        PropertyStatistics aPropStats = createPropertyStatistics(theNativeDatabase, theTxId);

        ObjectStatistics aObjectStats = new ObjectStatistics(aOOCard, aOSCard);
        IndexSizeStatistics aSizeStatistics = new PrecomputedIndexSizeStatistics();
        // Context statistics come from the index only when a C order exists; otherwise the stored
        // values are used.
        ContextStatistics aContextStats =
            theReader.getOrders()
                .contains(IndexOrder.C) ? new IndexBasedContextStatistics() :
            new PrecomputedContextStatistics();
        // Any order that is neither ternary nor context allows index-based pattern counts.
        // Otherwise the stored values are used, backed by aContextStats.
        TriplePatternStatistics aTPStatistics =
            countIndexesAvailable(theReader) ? new IndexBasedTriplePatternStatistics() :
            new PrecomputedTriplePatternStatistics(aContextStats);

        byte[] aIndexSizeSet = getValue(aNativeKVStore, theTxId, 2L);
        byte[] aTriplePatternSet = getValue(aNativeKVStore, theTxId, 3L);

        // An absent entry leaves the freshly created statistics unfilled rather than failing.
        if (aIndexSizeSet != null) {
            aSizeStatistics.read(new ByteArrayReader(aIndexSizeSet));
        }
        if (aTriplePatternSet != null) {
            aTPStatistics.read(new ByteArrayReader(aTriplePatternSet));
        }

        return new RocksCharacteristicSetsStatistics<>(
            aDiskCharSets.start(),
            theOptions,
            aPropStats,
            aObjectStats,
            aSizeStatistics,
            aTPStatistics,
            theTxId,
            theNativeDatabase);
    }

    /**
     * Check if indexes are available.
     * @param theIndexReader index reader
     * @return true if available
     */
    private boolean countIndexesAvailable(IndexReader theIndexReader) {
        return theIndexReader.getOrders()
            .stream()
            .anyMatch(o -> !o.isTernary() && !o.isContext());
    }

    /**
     * Create property statistics for specified transaction.
     * @param theNativeDatabase native database
     * @param theTxId transaction id
     * @return property statistics
     */
    private PropertyStatistics createPropertyStatistics(NativeDatabase theNativeDatabase, long theTxId) {
        NativeKVStore aNativeKVStore = theNativeDatabase.getPropertyStatisticsStore();

        PropertyStatsBufferedReader aReader =
            new PropertyStatsBufferedReader(theTxId, theNativeDatabase, aNativeKVStore);
        // The reader is disposed even when reading a property fails.
        try {
            return createPropertyStatistics(aReader);
        }
        finally {
            aReader.dispose();
        }
    }

    /**
     * Create property statistics from data from transaction.
     * @param theReader property reader
     * @return property statistics
     */
    private PropertyStatistics createPropertyStatistics(PropertyStatsBufferedReader theReader) {
        LongObjectMap<SinglePropertyStatistics> theStatisticsMap = new LongObjectHashMap<>();

        while (theReader.next()) {
            SinglePropertyStatistics aPropertyStatistics = new SinglePropertyStatistics();
            try {
                aPropertyStatistics.read(theReader.value());
            }
            catch (IOException theE) {
                // Rethrown unchecked so the failure reaches load's catch, which can trigger a
                // rebuild.
                throw Utilities.rethrow(theE);
            }
            // If a property id repeats, the later entry replaces the earlier one.
            theStatisticsMap.put(theReader.propertyId(), aPropertyStatistics);
        }
        return new MemPropertyStatistics(theStatisticsMap);
    }
}
