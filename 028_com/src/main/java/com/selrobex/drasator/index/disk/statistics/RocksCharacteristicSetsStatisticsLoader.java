/*
 * Loads the saved selectivity statistics of one index inside a transaction on the given
 * connection, or rebuilds them when they are missing, in an old format, or fail to load. load
 * first vacuums statistics up to the last recorded statistics transaction id. It then checks the
 * stored format version and either rebuilds or reads the values stored under that transaction id.
 * Stored values sit under 16-byte keys: the transaction id followed by a prefix (0 object
 * cardinalities, 1 metadata, 2 index sizes, 3 triple patterns). Any failure rolls the transaction
 * back and yields empty statistics.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.mvcc.MvccIndex;
import com.selrobex.drasator.index.mvcc.MvccIndexConnection;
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
 * Loads characteristic sets statistics from disk.
 */
public final class RocksCharacteristicSetsStatisticsLoader implements SelectivityStatistics.Loader {
    private static final Logger LOGGER = LoggerFactory.getLogger(RocksCharacteristicSetsStatisticsLoader.class);
    private final NativeStorageKernel mStorageKernel;
    /**
     * Direct 16-byte big-endian key buffer shared by every getMetaData call; close frees and nulls
     * it, so getMetaData must not run after close.
     */
    private ByteBuffer mByteBuffer;

    RocksCharacteristicSetsStatisticsLoader(NativeStorageKernel theStorageKernel) {
        mStorageKernel = theStorageKernel;
        mByteBuffer = ByteBuffers.allocateDirect(16, ByteOrder.BIG_ENDIAN);
    }

    @Override
    public void close() {
        ByteBuffers.freeDirectByteBuffer(mByteBuffer);
        mByteBuffer = null;
    }

    /**
     * Returns true when the stored metadata has no VERSION, has a version below 4 (for example 3),
     * or cannot be read; a true result makes load rebuild instead of reading.
     */
    private boolean isOldFormat(NativeDatabase theNativeDatabase) {
        byte[] aValue = getMetaData(theNativeDatabase);

        try {
            // No stored metadata maps to Metadata.empty(), which has no VERSION and so counts as
            // old format.
            Metadata aMeta = aValue == null?Metadata.empty(): MetadataIO.readBytes(new ByteArrayReader(aValue));
            return !aMeta.contains(StatisticsMetadata.VERSION) || aMeta.get(StatisticsMetadata.VERSION) < 4;
        } catch (IOException theE) {
            LOGGER.error("Exception reading statistics metadata", theE);
            return true;
        }
    }

    private byte[] getMetaData(NativeDatabase theNativeDatabase) {
        long aTxId = getTxId(theNativeDatabase);
        // getTxId returns 0 when no statistics transaction is recorded, so there is nothing to
        // look up.
        if (aTxId <= 0L)
            return null;
        mByteBuffer.clear();
        // Key is the transaction id followed by prefix 1, the slot holding the statistics
        // metadata.
        mByteBuffer.putLong(aTxId);
        mByteBuffer.putLong(1L);
        return theNativeDatabase.getObjectStatisticsStore().get(mByteBuffer);
    }

    @Override
    public SelectivityStatistics load(MvccIndexConnection<?> theConnection, Metadata theIndexOptions, boolean theRebuildOnError) {
        String aName = ((MvccIndex) theConnection.getIndex()).getName();
        SelectivityStatistics aResult = SelectivityStatistics.empty();

        try {
            // The transaction must be open before getDatabase, which takes the connection's
            // transaction.
            theConnection.begin();
            NativeDatabase aDatabase = mStorageKernel.getDatabase(aName, theConnection.getTransaction());

            // Vacuum failures are only logged so that loading still goes ahead.
            try {
                vacuumStatistics(aDatabase);
            } catch (Exception e) {
                LOGGER.warn("Error vacuuming statistics for {}", aName, e);
            }

            if (isOldFormat(aDatabase)) {
                aResult = rebuild(theConnection, theIndexOptions);
            } else {
                try (IndexReader aReader = theConnection.getReader()) {
                    aResult = doLoad(aDatabase, aReader, getTxId(aDatabase), theIndexOptions);
                }
                catch (Exception e) {
                    // When rebuilding on error is off, the failure is rethrown so the outer
                    // handler logs it and rolls back.
                    if (theRebuildOnError) {
                        LOGGER.warn("Error loading statistics for {}, attempting to rebuild", aName, e);
                        aResult = rebuild(theConnection, theIndexOptions);
                    } else {
                        throw e;
                    }
                }
            }
            // Commit runs only after the result, read or rebuilt, is complete.
            theConnection.commit();
            return aResult;
        } catch (Throwable t) {
            // Errors raised during rollback are attached to t as suppressed exceptions, and the
            // caller gets empty statistics instead of an exception.
            IndexUtils.rollback(theConnection, t::addSuppressed);
            LOGGER.error("Error loading and re-building statistics for {}", aName, t);
            return SelectivityStatistics.empty();
        }
    }

    /**
     * Builds new statistics through the factory on the same storage kernel, with cancellation
     * switched off, and blocks on get() until the build completes.
     */
    private SelectivityStatistics rebuild(MvccIndexConnection<?> theConnection, Metadata theOptions) throws Exception {
        return new RocksCharacteristicSetsStatistics.Factory(mStorageKernel).builder()
                                                                            .build(theConnection, SelectivityStatistics.Builder.NOT_CANCELLABLE, theOptions)
                                                                            .get();
    }

    /**
     * Looks up the key of eight zero bytes in the statistics transaction set and decodes the value
     * as a big-endian long; an absent entry gives 0.
     */
    private long getTxId(NativeDatabase theNativeDatabase) {
        final byte[] aKey = new byte[8];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0, 0, true);
        byte[] aLastTxId = theNativeDatabase.getStatTxSet().get(aKey, aKey.length);
        if (aLastTxId == null) {
            return 0;
        } else {
            return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aLastTxId, 0, true);
        }
    }

    /**
     * Uses the same zero-key lookup as getTxId and vacuums up to that transaction id; when nothing
     * is recorded, it does nothing.
     */
    private void vacuumStatistics(NativeDatabase theNativeDatabase) {
        final byte[] aKey = new byte[8];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0, 0, true);
        byte[] aLastTxId = theNativeDatabase.getStatTxSet().get(aKey, aKey.length);
        if (aLastTxId != null) {
            long aTxId = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aLastTxId, 0, true);
            theNativeDatabase.getStatisticVacuumingManager().vacuum(aTxId);
        }
    }

    /**
     * Builds a 16-byte key, the transaction id big-endian at offset 0 and the prefix at offset 8;
     * for example, id 5 with prefix 3 gives seven zero bytes, 05, seven zero bytes, 03.
     */
    private byte[] getValue(NativeKVStore theNativeKVStore, long theTxId, long thePrefix) {
        byte[] aKey = new byte[16];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0, theTxId, true);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 8, thePrefix, true);
        return theNativeKVStore.get(aKey, aKey.length);
    }

    private SelectivityStatistics doLoad(NativeDatabase theNativeDatabase, IndexReader theReader, long theTxId, Metadata theOptions) throws IOException {
        RocksCharacteristicSets aDiskCharSets = new RocksCharacteristicSets(theNativeDatabase, theTxId);

        NativeKVStore aNativeKVStore = theNativeDatabase.getObjectStatisticsStore();
        // Prefix 0 holds two doubles at offsets 0 and 8, read in the platform's byte order, unlike
        // the big-endian keys.
        final byte[] aValue = getValue(aNativeKVStore, theTxId, 0);
        double aOOCard = ByteOrderUtil.readDouble(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aValue, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        double aOSCard = ByteOrderUtil.readDouble(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aValue, 8, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        PropertyStatistics aPropStats = createPropertyStatistics(theNativeDatabase, theTxId);

        ObjectStatistics aObjectStats = new ObjectStatistics(aOOCard, aOSCard);

        IndexSizeStatistics aSizeStatistics = new PrecomputedIndexSizeStatistics();

        // Context statistics come from the index when the reader offers the C order, and are
        // precomputed otherwise.
        ContextStatistics aContextStats =
                theReader.getOrders().contains(IndexOrder.C)
                ? new IndexBasedContextStatistics()
                : new PrecomputedContextStatistics();

        // Triple pattern statistics come from the index when some order is neither ternary nor
        // context; otherwise precomputed statistics are used, built on the context statistics
        // chosen above.
        TriplePatternStatistics aTPStatistics = countIndexesAvailable(theReader)
                ? new IndexBasedTriplePatternStatistics()
                : new PrecomputedTriplePatternStatistics(aContextStats);

        byte[] aIndexSizeSet = getValue(aNativeKVStore, theTxId, 2);
        byte[] aTriplePatternSet = getValue(aNativeKVStore, theTxId, 3);
        // When a prefix 2 or 3 value is absent, the matching statistics object stays as
        // constructed and is not read.
        if (aIndexSizeSet != null) {
            aSizeStatistics.read(new ByteArrayReader(aIndexSizeSet));
        }
        if (aTriplePatternSet != null) {
            aTPStatistics.read(new ByteArrayReader(aTriplePatternSet));
        }
        return new RocksCharacteristicSetsStatistics<>(aDiskCharSets.start(), theOptions, aPropStats, aObjectStats,
                                                       aSizeStatistics, aTPStatistics, theTxId, theNativeDatabase);
    }

    private boolean countIndexesAvailable(IndexReader theIndexReader) {
        return theIndexReader.getOrders()
                             .stream()
                             .anyMatch(o -> !o.isTernary() && !o.isContext());
    }

    /**
     * The reader is disposed in finally, so it is released even when decoding a property fails.
     */
    private PropertyStatistics createPropertyStatistics(NativeDatabase theNativeDatabase, long theTxId) {
        NativeKVStore aNativeKVStore = theNativeDatabase.getPropertyStatisticsStore();
        PropertyStatsBufferedReader aReader = new PropertyStatsBufferedReader(theTxId, theNativeDatabase, aNativeKVStore);

        try {
            return createPropertyStatistics(aReader);
        } finally {
            aReader.dispose();
        }
    }

    /**
     * Reads one SinglePropertyStatistics per reader entry into a map keyed by property id; a
     * repeated id replaces the earlier entry, and an IOException is rethrown unchecked.
     */
    private PropertyStatistics createPropertyStatistics(PropertyStatsBufferedReader theReader) {
        LongObjectMap<SinglePropertyStatistics> theStatisticsMap = new LongObjectHashMap<>();
        while (theReader.next()) {
            SinglePropertyStatistics aPropertyStatistics = new SinglePropertyStatistics();
            try {
                aPropertyStatistics.read(theReader.value());
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
            theStatisticsMap.put(theReader.propertyId(), aPropertyStatistics);
        }
        return new MemPropertyStatistics(theStatisticsMap);
    }
}
