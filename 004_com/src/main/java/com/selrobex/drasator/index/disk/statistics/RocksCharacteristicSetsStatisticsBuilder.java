/*
 * Builds selectivity statistics for one named native database under a read transaction supplied
 * beforehand through tx(), and stores them in key-value stores keyed by that transaction's begin
 * timestamp. build() creates empty statistics and fills them through the inherited computation. It
 * then finishes the characteristic sets and writes one record per property into the
 * property-statistics store. Next it writes object cardinalities, metadata, index-size and
 * triple-pattern blobs into the object-statistics store, and finally records the timestamp in the
 * stat-tx store. Each record goes straight into the batch buffer when it fits; otherwise it is
 * built as separate key and value arrays and added to the batch.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.CharacteristicSetsBuilder;
import com.selrobex.drasator.index.statistics.ConcurrentCharacteristicSetStatisticsBuilder;
import com.selrobex.drasator.index.statistics.IndexSizeStatistics;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSet;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSetsBuilder;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.batches.BatchByteWriter;
import com.drasator.starrocks.batches.BatchElementWriter;
import com.drasator.starrocks.batches.DefaultRocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

/**
 * RocksCharacteristicSetsStatisticsBuilder - Builds statistics for a {@link RocksCharacteristicSets} index.
 */
public class RocksCharacteristicSetsStatisticsBuilder extends ConcurrentCharacteristicSetStatisticsBuilder<LeanCharacteristicSet, RocksCharacteristicSetsStatistics<RocksCharacteristicSets>> implements SelectivityStatistics.Builder {

    /**
     * Each id is the second long of a 16-byte key whose first long is the transaction id.
     * LAST_TX_KEY_ID and OBJ_KEY_ID share the value 0 but are used in different stores: the
     * stat-tx store and the object-statistics store.
     */
    static final long LAST_TX_KEY_ID = 0L;
    static final long OBJ_KEY_ID = 0L;
    static final long META_KEY_ID = 0x01L;
    static final long INDEX_SIZE_KEY_ID = 2L;
    static final long PRECOMPUTED_CONTEXT_KEY_ID = 3L;

    /**
     * 1024 * 1024 = 1,048,576, passed as the first argument of every newBatch call in this class.
     */
    private static final int BATCH_SIZE = 1024 * 1024;

    /**
     * Set only by tx() and never cleared, so later builds reuse it until tx() is called again. Its
     * begin timestamp becomes the id that prefixes every key written.
     */
    private Txn mBuildTx;

    private final NativeStorageKernel mStorageKernel;


    RocksCharacteristicSetsStatisticsBuilder(final NativeStorageKernel theStorageKernel) {
        mStorageKernel = theStorageKernel;
    }


    /**
     * Returns this so it can be chained before build(), which rejects a null transaction.
     */
    public RocksCharacteristicSetsStatisticsBuilder tx(Txn theReadTxn) {
        mBuildTx = theReadTxn;
        return this;
    }

    /**
     * The threshold is passed unchanged to the lean builder that computes the sets.
     */
    @Override
    protected CharacteristicSetsBuilder<LeanCharacteristicSet> getCharacteristicSetsComputation(final int theThreshold) {
        return new LeanCharacteristicSetsBuilder(theThreshold);
    }

    /**
     * Only appends the computed sets. They are finalized later, when persist() calls finish()
     * before anything is written.
     */
    @Override
    protected void setCharacteristicSetsResults(final RocksCharacteristicSetsStatistics<RocksCharacteristicSets> theStatistics,
                                                final Collection<LeanCharacteristicSet> theCharacteristicSets) throws IOException {
        theStatistics.getCharacteristicSets().addAll(theCharacteristicSets);
    }

    /**
     * The name selects which native database is opened under the build transaction. Any failure
     * leaves this method as an IndexException.
     */
    @Override
    public SelectivityStatistics build(final IndexReader theReader,
                                       final String theName,
                                       final BooleanSupplier theCancel,
                                       final Metadata theOptions) throws IndexException {

        Preconditions.checkArgument(mBuildTx != null, "Must specify the transaction for loading statistics");

        // The same id is given to the characteristic sets and the statistics, prefixes every key
        // written, and is stored by writeStatsTx.
        final long aTxId = mBuildTx.beginTimestamp();
        try {
            final NativeDatabase aNativeDatabase = mStorageKernel.getDatabase(theName, mBuildTx);
            // initialize new Statistics
            final RocksCharacteristicSets aCharSets = new RocksCharacteristicSets(aNativeDatabase, aTxId);
            final RocksCharacteristicSetsStatistics<RocksCharacteristicSets> aStats =
                new RocksCharacteristicSetsStatistics<>(aCharSets, theOptions,
                                                        PropertyStatistics.empty(),
                                                        ObjectStatistics.empty(),
                                                        IndexSizeStatistics.empty(),
                                                        TriplePatternStatistics.empty(),
                                                        aTxId,
                                                        aNativeDatabase);
            // build the statistics
            build(theReader, theOptions, aStats, theCancel);
            // and persist them
            persist(aStats, aNativeDatabase, aTxId);
            // Runs only after persist() returns. If writing the statistics throws, this timestamp
            // is not recorded in the stat-tx store.
            writeStatsTx(aNativeDatabase, aTxId);
            return aStats;
        }
        catch (Exception e) {
            // An IndexException is rethrown as is; every other exception is wrapped so callers see
            // one type.
            Throwables.throwIfInstanceOf(e, IndexException.class);
            throw new IndexException(e);
        }
    }

    /**
     * Order matters: the sets are finished before any store is written, and theStats.flush() runs
     * only after both property and object records are in their batches.
     */
    private void persist(final RocksCharacteristicSetsStatistics<RocksCharacteristicSets> theStats,
                         final NativeDatabase theNativeDatabase,
                         final long theTxId) throws IOException {
        // finish the lean characteristic sets first
        theStats.getCharacteristicSets().finish();
        persistPropSet(theStats, theNativeDatabase, theTxId);
        persistObjSet(theStats, theNativeDatabase, theTxId);
        theStats.flush();
    }

    private void persistObjSet(final RocksCharacteristicSetsStatistics<RocksCharacteristicSets> theStats,
                               final NativeDatabase theNativeDatabase,
                               final long theTxId) throws IOException {
        // Object-level records go to a different store from per-property records, so their small
        // fixed key ids cannot collide with property keys.
        final NativeKVStore aNativeKVStore = theNativeDatabase.getObjectStatisticsStore();
        final ObjectStatistics aObjectStatistics = theStats.getObjectStatistics();
        // A fresh batch is used for this store and is disposed in the finally block even when a
        // write throws.
        final DefaultRocksBatchManager aRocksBatchManager = aNativeKVStore.newBatch(BATCH_SIZE, false, false);
        try {
            final BatchElementWriter aWriter = aRocksBatchManager.getByteWriter();
            // The cardinality record comes first, so it needs no flush beforehand. The later
            // writers each flush before adding their own record.
            persistCardinality(theTxId, aRocksBatchManager, aObjectStatistics, aWriter);
            persistMetaData(theTxId, aRocksBatchManager, aWriter);
            // Index size and triple-pattern statistics share persistBlob and differ only in their
            // key id and their byte size.
            persistBlob(theTxId, aRocksBatchManager, theStats.getIndexSizeStatistics().sizeInBytes(), theStats.getIndexSizeStatistics(), INDEX_SIZE_KEY_ID, aWriter);
            persistBlob(theTxId, aRocksBatchManager, theStats.getTriplePatternStatistics().sizeInBytes(), theStats.getTriplePatternStatistics(), PRECOMPUTED_CONTEXT_KEY_ID, aWriter);
        }
        finally {
            aRocksBatchManager.dispose();
        }
    }

    /**
     * Writes one record whose key is the transaction id followed by thePrefix, and whose value is
     * exactly theValueSizeInBytes bytes produced by thePersistable. For example, index-size
     * statistics of 40 bytes reserve 16 key bytes and 40 value bytes.
     */
    private void persistBlob(final long theTxId,
                             final DefaultRocksBatchManager theRocksBatchManager,
                             final int theValueSizeInBytes,
                             final Persistable thePersistable,
                             final long thePrefix,
                             final BatchElementWriter theWriter) throws IOException {
        // Flushes records still pending in the batch, such as the metadata, before this one is
        // considered.
        theRocksBatchManager.flush();
        // persist optional blob from the statistics
        if ( theValueSizeInBytes == 0 ) {
            return;
        }
        // When the buffer accepts a 16-byte key and a value of the given size, the record is
        // written in place.
        if (theWriter.startBufferWriting(Long.BYTES * 2, theValueSizeInBytes)) {
            final BatchByteWriter aKeyWriter = theWriter.startKeyWriting();
            aKeyWriter.writeLongB(theTxId);
            aKeyWriter.writeLongB(thePrefix);
            final ByteWriter aValueWriter = theWriter.startValueWriting();
            thePersistable.write(aValueWriter);
            theWriter.stopBufferWriting();
            theRocksBatchManager.flush();
        }
        else {
            // Fallback when the buffer refuses the record: the key and value are built in their
            // own arrays and handed to add().
            theRocksBatchManager.flush();
            final ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(Long.BYTES * 2);
            final ByteArrayWriter aValueByteWriter = new ByteArrayWriter(theValueSizeInBytes);

            // write the record into the batch
            aKeyByteWriter.writeLongB(theTxId);
            aKeyByteWriter.writeLongB(thePrefix);
            thePersistable.write(aValueByteWriter);
            theRocksBatchManager.add(aKeyByteWriter.asArray(), Long.BYTES * 2, aValueByteWriter.asArray(), theValueSizeInBytes);
        }
    }

    /**
     * Stores two doubles under OBJ_KEY_ID: the object-object cardinality, then the object-subject
     * cardinality. That gives a 16-byte key and a 16-byte value.
     */
    private void persistCardinality(final long theTxId,
                                    final DefaultRocksBatchManager theRocksBatchManager,
                                    final ObjectStatistics theObjectStatistics,
                                    final BatchElementWriter theWriter) throws IOException {

        if (theWriter.startBufferWriting(Long.BYTES * 2, Double.BYTES * 2 )) {
            final BatchByteWriter aKeyWriter = theWriter.startKeyWriting();
            aKeyWriter.writeLongB(theTxId);
            aKeyWriter.writeLongB(OBJ_KEY_ID);
            final BatchByteWriter aValueWriter = theWriter.startValueWriting();
            aValueWriter.writeDouble(theObjectStatistics.getObjectObjectCardinality());
            aValueWriter.writeDouble(theObjectStatistics.getObjectSubjectCardinality());
            theWriter.stopBufferWriting();
        }
        else {
            // This fallback both flushes and persists the batch before adding the array-built
            // record, while the other fallbacks in this class only flush.
            theRocksBatchManager.flush();
            theRocksBatchManager.persist();
            serializeCardinality(theTxId, theRocksBatchManager, theObjectStatistics);
        }

    }

    /**
     * Array-based twin of the buffered path above. It keeps the same key layout and the same order
     * of the two doubles, so readers see identical bytes either way.
     */
    private void serializeCardinality(final long theTxId, final DefaultRocksBatchManager theRocksBatchManager, final ObjectStatistics theObjectStatistics) throws IOException {
        final ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(Long.BYTES * 2);
        final ByteArrayWriter aValueByteWriter = new ByteArrayWriter(Double.BYTES * 2);

        aKeyByteWriter.writeLongB(theTxId);
        aKeyByteWriter.writeLongB(OBJ_KEY_ID);
        aValueByteWriter.writeDouble(theObjectStatistics.getObjectObjectCardinality());
        aValueByteWriter.writeDouble(theObjectStatistics.getObjectSubjectCardinality());
        theRocksBatchManager.add(aKeyByteWriter.asArray(), Long.BYTES * 2, aValueByteWriter.asArray(), Double.BYTES * 2);
    }

    /**
     * Writes a metadata record whose only entry maps StatisticsMetadata.VERSION to 0x04, under
     * META_KEY_ID.
     */
    private void persistMetaData(final long theTxId,
                                 final DefaultRocksBatchManager theRocksBatchManager,
                                 final BatchElementWriter theWriter) throws IOException {
        theRocksBatchManager.flush();
        final Metadata aMeta = Metadata.of(StatisticsMetadata.VERSION, 0x04);
        // The size is taken from MetadataIO so the space reserved in the buffer matches what
        // writeBytes emits.
        final int aValueSizeInBytes = MetadataIO.sizeInBytes(aMeta);

        // Buffered path: the record is written in place and then flushed at once.
        if (theWriter.startBufferWriting(Long.BYTES * 2, aValueSizeInBytes)) {
            writeBufferMetaData(theTxId, theWriter, aMeta);
            theWriter.stopBufferWriting();
            theRocksBatchManager.flush();
        }
        else {
            theRocksBatchManager.flush();
            serializeBufferMetaData(theTxId, theRocksBatchManager, aMeta, aValueSizeInBytes);
        }
    }

    /**
     * Fallback for metadata too large for the buffer. The value array is sized from the
     * precomputed metadata size.
     */
    private void serializeBufferMetaData(final long theTxId, final DefaultRocksBatchManager theRocksBatchManager, final Metadata theMeta, final int theValueSizeInBytes) throws IOException {
        final ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(Long.BYTES * 2);
        final ByteArrayWriter aValueByteWriter = new ByteArrayWriter(theValueSizeInBytes);

        aKeyByteWriter.writeLongB(theTxId);
        aKeyByteWriter.writeLongB(META_KEY_ID);
        MetadataIO.writeBytes(theMeta, aValueByteWriter);
        theRocksBatchManager.add(aKeyByteWriter.asArray(), Long.BYTES * 2, aValueByteWriter.asArray(), theValueSizeInBytes);
    }

    /**
     * Writes only the key and value. The caller starts and stops buffer writing around it.
     */
    private void writeBufferMetaData(final long theTxId, final BatchElementWriter theWriter, final Metadata theMeta) throws IOException {
        final BatchByteWriter aKeyWriter = theWriter.startKeyWriting();
        aKeyWriter.writeLongB(theTxId);
        aKeyWriter.writeLongB(META_KEY_ID);
        final ByteWriter aValueWriter = theWriter.startValueWriting();
        MetadataIO.writeBytes(theMeta, aValueWriter);
    }

    /**
     * Writes one record per property, in the iteration order of the property map. An empty map
     * writes nothing but still flushes and disposes the batch.
     */
    private void persistPropSet(final RocksCharacteristicSetsStatistics<RocksCharacteristicSets> theStats,
                                final NativeDatabase theNativeDatabase,
                                final long theTxId) throws IOException {
        final NativeKVStore aNativeKVStore = theNativeDatabase.getPropertyStatisticsStore();
        final DefaultRocksBatchManager aRocksBatchManager = aNativeKVStore.newBatch(BATCH_SIZE, false, false);
        try {
            final BatchElementWriter aWriter = aRocksBatchManager.getByteWriter();
            final PropertyStatistics aPropertyStatistics = theStats.getPropertyStatistics();
            Iterator<LongObjectCursor<SinglePropertyStatistics>> aIterator = aPropertyStatistics.getIterator();
            while (aIterator.hasNext()) {
                final LongObjectCursor<SinglePropertyStatistics> aCursor = aIterator.next();
                long aPropertyKey = aCursor.key;
                final SinglePropertyStatistics aStatistics = aCursor.value;
                persistSinglePropSet(theTxId, aRocksBatchManager, aWriter, aPropertyKey, aStatistics);
            }
            // A final flush pushes the last buffered records, because persistSinglePropSet does
            // not flush after in-place writes.
            aRocksBatchManager.flush();
        }
        finally {
            aRocksBatchManager.dispose();
        }

    }

    /**
     * Key is the transaction id followed by the property key. The value length comes from
     * sizeInBytes(), which must equal what write() emits for the reservation to hold.
     */
    private void persistSinglePropSet(final long theTxId, final DefaultRocksBatchManager theRocksBatchManager, final BatchElementWriter theWriter, final long thePropertyKey, final SinglePropertyStatistics theStatistics) throws IOException {
        final int aKeySizeInBytes = Long.BYTES * 2;
        final int aValueSizeInBytes = theStatistics.sizeInBytes();

        if (theWriter.startBufferWriting(aKeySizeInBytes, aValueSizeInBytes)) {
            final BatchByteWriter aKeyWriter = theWriter.startKeyWriting();
            aKeyWriter.writeLongB(theTxId);
            aKeyWriter.writeLongB(thePropertyKey);
            final ByteWriter aValueWriter = theWriter.startValueWriting();
            theStatistics.write(aValueWriter);
            theWriter.stopBufferWriting();
        }
        else {
            // Pending buffered records are flushed before the oversized record is added, so
            // records stay in iteration order.
            theRocksBatchManager.flush();
            appendRecord(theStatistics, theTxId, thePropertyKey, aValueSizeInBytes, theRocksBatchManager);
        }
    }

    /**
     * Builds the 16-byte key and the value in fresh arrays and adds them to the batch with
     * explicit lengths.
     */
    private void appendRecord(final SinglePropertyStatistics theStatistics,
                              final long theTxId,
                              final long theKey,
                              final int theValueSize,
                              final DefaultRocksBatchManager theRocksBatchManager) throws IOException {
        final ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(Long.BYTES * 2);
        final ByteArrayWriter aValueByteWriter = new ByteArrayWriter(theValueSize);

        // write the record into the batch
        aKeyByteWriter.writeLongB(theTxId);
        aKeyByteWriter.writeLongB(theKey);
        theStatistics.write(aValueByteWriter);

        theRocksBatchManager.add(aKeyByteWriter.asArray(), Long.BYTES * 2, aValueByteWriter.asArray(), theValueSize);
    }

    /**
     * Returns a new 8-byte array holding the value, written with ByteOrderUtil at offset 0 with
     * the flag set to true.
     */
    private byte[] getLongAsArray(final long theValue) {
        byte[] aKey = new byte[Long.BYTES];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0L, theValue, true);
        return aKey;
    }

    /**
     * Stores two entries: the fixed key LAST_TX_KEY_ID maps to this id, and the id maps to itself.
     * A build at id 57 therefore writes (0 → 57) and (57 → 57). With id 0 both puts target the
     * same key.
     */
    private void writeStatsTx(NativeDatabase theNativeDatabase, long mTxId) {
        byte[] aKey = getLongAsArray(LAST_TX_KEY_ID);
        byte[] aTxArray = getLongAsArray(mTxId);

        final NativeKVStore aTxNativeStore = theNativeDatabase.getStatTxSet();
        aTxNativeStore.put(aKey, aKey.length, aTxArray, aTxArray.length);
        aTxNativeStore.put(aTxArray, aTxArray.length, aTxArray, aTxArray.length);
        // Persists the store right away; unlike the statistics stores, no batch is used here.
        aTxNativeStore.persist();
   }
}
