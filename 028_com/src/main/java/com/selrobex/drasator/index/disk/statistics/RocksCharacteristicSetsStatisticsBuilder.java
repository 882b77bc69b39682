/*
 * Computes characteristic-set statistics over an index on a transactional connection and stores
 * them in the native database's key-value stores, keyed by transaction id. build opens a
 * transaction if none is open, seeds a statistics object from the existing statistics and starts
 * the computation through callbacks. On completion the finalizer persists property, object,
 * index-size and triple-pattern data, records the transaction id, closes the reader and commits.
 * Any failure closes the reader and rolls back a transaction that build began. Each record goes
 * straight into the batch buffer when it fits; otherwise it is built in byte arrays and added to
 * the batch.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.mvcc.TransactionalIndexConnection;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.CharacteristicSetsBuilder;
import com.selrobex.drasator.index.statistics.ConcurrentCharacteristicSetStatisticsBuilder;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSet;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSetsBuilder;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SetStatisticsCallbacks;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.index.statistics.StatisticsBuildCallbacks;
import com.selrobex.drasator.index.statistics.StatisticsUpdateEvent;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.google.common.base.Throwables;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.batches.BatchByteWriter;
import com.drasator.starrocks.batches.BatchElementWriter;
import com.drasator.starrocks.batches.RocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class RocksCharacteristicSetsStatisticsBuilder
        extends ConcurrentCharacteristicSetStatisticsBuilder<LeanCharacteristicSet, RocksCharacteristicSets>
        implements SelectivityStatistics.Builder {
    /**
     * Key in the stat-tx store whose value is the transaction id of the last statistics write.
     */
    static final long LAST_TX_KEY_ID = 0;
    /**
     * Second key long, after the tx id, for the two cardinality doubles in the object statistics
     * store. It has the same value as LAST_TX_KEY_ID but lives in a different store.
     */
    static final long OBJ_KEY_ID = 0;
    /**
     * META, INDEX_SIZE and PRECOMPUTED_CONTEXT ids share the object store with OBJ_KEY_ID. One
     * transaction therefore owns keys (tx, 0) to (tx, 3) there.
     */
    static final long META_KEY_ID = 1;
    static final long INDEX_SIZE_KEY_ID = 2;
    static final long PRECOMPUTED_CONTEXT_KEY_ID = 3;
    /**
     * Capacity of each batch. A record the buffer cannot accept takes the byte-array path instead.
     */
    private static final int BATCH_SIZE = 1024 * 1024; // 1 mb
    private final NativeStorageKernel mStorageKernel;

    RocksCharacteristicSetsStatisticsBuilder(NativeStorageKernel theStorageKernel) {
        mStorageKernel = theStorageKernel;
    }

    @Override
    protected CharacteristicSetsBuilder<LeanCharacteristicSet> getCharacteristicSetsComputation(int theThreshold) {
        return new LeanCharacteristicSetsBuilder(theThreshold);
    }

    @Override
    public SelectivityStatistics build(final TransactionalIndexConnection theConnection, final SelectivityStatistics theExisting, final Consumer<StatisticsUpdateEvent> theOnUpdate, final Consumer<SelectivityStatistics> theOnSuccess, final Consumer<Throwable> theOnError, final BooleanSupplier theCancel, final Metadata theOptions) throws IndexException {
        final boolean aInTx = theConnection.isInTransaction();

        // aInTx records whether the caller already had a transaction open. Every later commit and
        // rollback checks it, so a caller's transaction is never ended here.
        if (!aInTx) {
            theConnection.begin();
        }
        IndexReader aOpenedReader = null;
        try {
            final Txn aTx = theConnection.getTransaction();
            // The begin timestamp serves as the transaction id in every stored key and in the
            // vacuuming registration.
            final long aTxId = aTx.beginTimestamp();
            final String aDbName = theConnection.getIndex().getName();
            final NativeDatabase aNativeDatabase = mStorageKernel.getDatabase(aDbName, aTx);
            final RocksCharacteristicSets aCharacteristicSets = new RocksCharacteristicSets(aNativeDatabase, aTxId);

            // When the existing statistics are characteristic-set based, their sets seed the new
            // object. A non-Rocks set type fails the cast and ends up wrapped as an IndexException
            // below. The fresh aCharacteristicSets is still what the computation receives at the
            // build call.
            final RocksCharacteristicSets aInitial = theExisting instanceof AbstractCharacteristicSetStatistics ?
                    (RocksCharacteristicSets) ((AbstractCharacteristicSetStatistics<?, ?>) theExisting).getCharacteristicSets() :
                    aCharacteristicSets;

            // Construction registers aTxId as an active transaction in the database's vacuuming
            // manager.
            final RocksCharacteristicSetsStatistics<RocksCharacteristicSets> aStats = new RocksCharacteristicSetsStatistics<>(
                    aInitial, theOptions, theExisting.getPropertyStatistics(),
                    theExisting.getObjectStatistics(), theExisting.getIndexSizeStatistics(),
                    theExisting.getTriplePatternStatistics(), aTxId, aNativeDatabase);

            final IndexReader aReader = theConnection.getReader();
            // Copied out so the outer catch can close the reader if a later step throws.
            aOpenedReader = aReader;


            // The order matters: persist everything, record the tx id, close the reader, commit,
            // and only then report success. A throwable at any step aborts and goes to theOnError
            // instead, so the caller never sees both callbacks.
            Consumer<SelectivityStatistics> aFinalizer = theResult -> {
                LOGGER.debug("Persisting computed statistics");
                try {
                    persist(aStats, aNativeDatabase, aTxId);
                    writeStatsTx(aNativeDatabase, aTxId);
                    aReader.close();

                    if (!aInTx) {
                        theConnection.commit();
                    }

                    theOnSuccess.accept(aStats);
                } catch (Throwable e1) {
                    abort(theConnection, aInTx, aReader, e1);
                    theOnError.accept(e1);
                }
            };

            Consumer<Throwable> aOnError = theError -> {
                abort(theConnection, aInTx, aReader, theError);
                theOnError.accept(theError);
            };

            // The supplier hands the fresh sets to the computation. The wrapped callbacks route
            // completion to aFinalizer and failures to aOnError.
            build(aReader, theOptions, createCallbacks(aStats, theOnUpdate, aFinalizer, aOnError), () -> aCharacteristicSets, theCancel);

            return aStats;
        } catch (Throwable e) {
            abort(theConnection, aInTx, aOpenedReader, e);
            Throwables.throwIfInstanceOf(e, IndexException.class);
            throw new IndexException(e);
        }
    }

    /**
     * Builds from empty existing statistics, ignores progress events and maps the two outcomes
     * onto the returned future.
     */
    public Future<SelectivityStatistics> build(final TransactionalIndexConnection theConnection, final BooleanSupplier theCancel, final Metadata theOptions) throws IndexException {
        final CompletableFuture<SelectivityStatistics> aResult = new CompletableFuture<>();
        build(theConnection,
              SelectivityStatistics.empty(),
              theEvent -> {},
              aResult::complete,
              aResult::completeExceptionally,
              theCancel,
              theOptions);

        return aResult;
    }

    /**
     * Reader close errors are suppressed into theError. A transaction is rolled back only if build
     * began it, with rollback errors also added as suppressed.
     */
    private static void abort(final TransactionalIndexConnection theConnection, final boolean theInTx, final IndexReader theReader, final Throwable theError) {
        AutoCloser.closeSuppressedBy(theError, theReader);
        if (!theInTx) {
            IndexUtils.rollback(theConnection, theError::addSuppressed);
        }
    }

    private StatisticsBuildCallbacks<LeanCharacteristicSet, RocksCharacteristicSets> createCallbacks(final RocksCharacteristicSetsStatistics<RocksCharacteristicSets> theStatistics,
                                                                                                     final Consumer<StatisticsUpdateEvent> theOnUpdate,
                                                                                                     final Consumer<SelectivityStatistics> theOnSuccess,
                                                                                                     final Consumer<Throwable> theOnError) {

        return new SetStatisticsCallbacks<>(theStatistics,
                                            theOnUpdate,
                                            theOnSuccess,
                                            theOnError);
    }

    /**
     * Finishes the sets, then writes the property store, then the object store, then records the
     * tx id. The finalizer calls writeStatsTx again right after, with the same values.
     */
    private void persist(final RocksCharacteristicSetsStatistics<RocksCharacteristicSets> theStats, NativeDatabase theNativeDatabase, long theTxId) throws IOException {
        theStats.getCharacteristicSets().finish();

        persistPropSet(theStats, theNativeDatabase, theTxId);
        persistObjSet(theStats, theNativeDatabase, theTxId);

        theStats.flush();
        writeStatsTx(theNativeDatabase, theTxId);
    }

    private void persistObjSet(final RocksCharacteristicSetsStatistics<RocksCharacteristicSets> theStats, NativeDatabase theNativeDatabase, long theTxId) throws IOException {
        NativeKVStore aNativeKVStore = theNativeDatabase.getObjectStatisticsStore();
        final ObjectStatistics aObjectStatistics = theStats.getObjectStatistics();
        // Each store gets its own batch, which is disposed in finally even when a write throws.
        RocksBatchManager aRocksBatchManager = aNativeKVStore.newBatch(BATCH_SIZE, false, false);
        try {
            BatchElementWriter aWriter = aRocksBatchManager.getByteWriter();
            persistCardinality(theTxId, aRocksBatchManager, aObjectStatistics, aWriter);
            persistMetaData(theTxId, aRocksBatchManager, aWriter);
            // The index-size and triple-pattern blobs are each sized by their own sizeInBytes.
            persistBlob(theTxId, aRocksBatchManager, theStats.getIndexSizeStatistics().sizeInBytes(), theStats.getIndexSizeStatistics(), INDEX_SIZE_KEY_ID, aWriter);
            persistBlob(theTxId, aRocksBatchManager, theStats.getTriplePatternStatistics().sizeInBytes(), theStats.getTriplePatternStatistics(), PRECOMPUTED_CONTEXT_KEY_ID, aWriter);
        } finally {
            aRocksBatchManager.dispose();
        }
    }

    /**
     * Writes out pending batch content first. A zero-size value writes no record at all, so no
     * (tx, prefix) key exists for that blob.
     */
    private void persistBlob(long theTxId, RocksBatchManager theRocksBatchManager,
                             int theValueSizeInBytes, Persistable thePersistable, long thePrefix, BatchElementWriter theWriter) throws IOException {
        theRocksBatchManager.write();

        if(theValueSizeInBytes == 0) {
            return;
        }

        // 2 * (1 << 3) is 16 bytes, the two 8-byte longs of the key.
        if(theWriter.startBufferWriting(2 * (1 << 3), theValueSizeInBytes)) {
            BatchByteWriter aKeyWriter = theWriter.startKeyWriting();
            aKeyWriter.writeLongB(theTxId);
            aKeyWriter.writeLongB(thePrefix);
            ByteWriter aValueWriter = theWriter.startValueWriting();
            thePersistable.write(aValueWriter);
            theWriter.stopBufferWriting();
            theRocksBatchManager.write();
        } else {
            // Pending records are written out before the oversized record is added through byte
            // arrays.
            theRocksBatchManager.write();
            final ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(2 * (1 << 3));
            final ByteArrayWriter aValueByteWriter = new ByteArrayWriter(theValueSizeInBytes);
            aKeyByteWriter.writeLongB(theTxId);
            aKeyByteWriter.writeLongB(thePrefix);
            thePersistable.write(aValueByteWriter);
            theRocksBatchManager.add(aKeyByteWriter.asArray(), 2 * (1 << 3), aValueByteWriter.asArray(), theValueSizeInBytes);
        }
    }

    private void persistCardinality(long theTxId, RocksBatchManager theRocksBatchManager,
                                    ObjectStatistics theObjectStatistics, BatchElementWriter theWriter) throws IOException {
        // The value is also 16 bytes: two doubles.
        if (theWriter.startBufferWriting(2 * (1 << 3), 2 * (1 << 3))) {
            BatchByteWriter aKeyWriter = theWriter.startKeyWriting();
            aKeyWriter.writeLongB(theTxId);
            aKeyWriter.writeLongB(OBJ_KEY_ID);
            BatchByteWriter aValueWriter = theWriter.startValueWriting();
            aValueWriter.writeDouble(theObjectStatistics.getObjectObjectCardinality());
            aValueWriter.writeDouble(theObjectStatistics.getObjectSubjectCardinality());
            theWriter.stopBufferWriting();
        } else {
            // The fallback also flushes the default column family before adding the record. The
            // buffered path does not write here; persistMetaData's opening write sends it.
            theRocksBatchManager.write();
            theRocksBatchManager.defaultCF().flush();
            serializeCardinality(theTxId, theRocksBatchManager, theObjectStatistics);
        }
    }

    /**
     *
     * @param theTxId TxId
     * @param theRocksBatchManager RocksBatchManager
     * @param theObjectStatistics Object Statistics
     * @throws IOException Exceptio if any error occurs
     */
    private void serializeCardinality(long theTxId, RocksBatchManager theRocksBatchManager,
                                      ObjectStatistics theObjectStatistics) throws IOException {
        // Same layout as the buffered path: key (tx, OBJ_KEY_ID), value object-object cardinality
        // then object-subject cardinality.
        final ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(2 * (1 << 3));
        final ByteArrayWriter aValueByteWriter = new ByteArrayWriter(2 * (1 << 3));
        aKeyByteWriter.writeLongB(theTxId);
        aKeyByteWriter.writeLongB(OBJ_KEY_ID);
        aValueByteWriter.writeDouble(theObjectStatistics.getObjectObjectCardinality());
        aValueByteWriter.writeDouble(theObjectStatistics.getObjectSubjectCardinality());
        theRocksBatchManager.add(aKeyByteWriter.asArray(), 2 * (1 << 3), aValueByteWriter.asArray(), 2 * (1 << 3));
    }

    private void persistMetaData(long theTxId, RocksBatchManager theRocksBatchManager, BatchElementWriter theWriter) throws IOException {
        theRocksBatchManager.write();
        // The metadata stored under META_KEY_ID holds only the VERSION entry. Its serialized size
        // is measured before a path is chosen.
        Metadata aMeta = Metadata.of(StatisticsMetadata.VERSION, 4);
        int aValueSizeInBytes = MetadataIO.sizeInBytes(aMeta);
        if (theWriter.startBufferWriting(2 * (1 << 3), aValueSizeInBytes)) {
            writeBufferMetaData(theTxId, theWriter, aMeta);
            theWriter.stopBufferWriting();
            theRocksBatchManager.write();
        } else {
            theRocksBatchManager.write();
            serializeBufferMetaData(theTxId, theRocksBatchManager, aMeta, aValueSizeInBytes);
        }
    }

    /**
     * Add the serialized Metadata to the batch
     *
     * @param theTxId Tx value
     * @param theRocksBatchManager RocksBatchManager
     * @param theMeta Metadata
     * @param theValueSizeInBytes value size
     * @throws IOException Exception if any io error occurs
     */
    private void serializeBufferMetaData(long theTxId, RocksBatchManager theRocksBatchManager,
                                         Metadata theMeta, int theValueSizeInBytes) throws IOException {
        // Key (tx, META_KEY_ID), matching writeBufferMetaData, so either path yields the same
        // record.
        final ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(2 * (1 << 3));
        final ByteArrayWriter aValueByteWriter = new ByteArrayWriter(theValueSizeInBytes);
        aKeyByteWriter.writeLongB(theTxId);
        aKeyByteWriter.writeLongB(META_KEY_ID);
        MetadataIO.writeBytes(theMeta, aValueByteWriter);
        theRocksBatchManager.add(aKeyByteWriter.asArray(), 2 * (1 << 3), aValueByteWriter.asArray(), theValueSizeInBytes);
    }

    /**
     * Write Metadata into the batch buffer at given key and value
     *
     * @param theTxId Tx Value
     * @param theWriter Batch Writer
     * @param theMeta Metadta object
     * @throws IOException Exception if any io error occurs
     */
    private void writeBufferMetaData(long theTxId, BatchElementWriter theWriter, Metadata theMeta) throws IOException {
        // Leaves buffer writing open; the caller must call stopBufferWriting afterwards.
        BatchByteWriter aKeyWriter = theWriter.startKeyWriting();
        aKeyWriter.writeLongB(theTxId);
        aKeyWriter.writeLongB(META_KEY_ID);
        ByteWriter aValueWriter = theWriter.startValueWriting();
        MetadataIO.writeBytes(theMeta, aValueWriter);
    }



    /**
     * Writes one record per property with key (tx, property id). The lambda cannot throw a checked
     * IOException, so it passes it to Utilities.rethrow. The final write sends whatever is still
     * buffered.
     */
    private void persistPropSet(final RocksCharacteristicSetsStatistics<RocksCharacteristicSets> theStats, NativeDatabase theNativeDatabase, long theTxId) {

        NativeKVStore aNativeKVStore = theNativeDatabase.getPropertyStatisticsStore();
        RocksBatchManager aRocksBatchManager = aNativeKVStore.newBatch(BATCH_SIZE, false, false);
        try {
            BatchElementWriter aWriter = aRocksBatchManager.getByteWriter();
            theStats.getPropertyStatistics().forEach((theProperty, theStatistics) -> {
                try {
                    persistSinglePropSet(theTxId, aRocksBatchManager, aWriter, theProperty, theStatistics);
                } catch (IOException e) {
                    Utilities.rethrow(e);
                }
            });

            aRocksBatchManager.write();
        } finally {
            aRocksBatchManager.dispose();
        }
    }

    /**
     * Method to persist single property set
     *
     * @param theTxId Tx value
     * @param theRocksBatchManager RocksBatch
     * @param thePropertyKey long
     * @param theStatistics SinglePropertyStatistics
     * @throws IOException Exception if any io error occurs
     */
    private void persistSinglePropSet(long theTxId, RocksBatchManager theRocksBatchManager, BatchElementWriter theWriter, long thePropertyKey, SinglePropertyStatistics theStatistics) throws IOException {
        int aKeySizeInBytes = 2 * (1 << 3);
        int aValueSizeInBytes = theStatistics.sizeInBytes();
        // The buffered path does not write after each record. Records pile up until one does not
        // fit, which triggers the write at the else branch, or until the final write in
        // persistPropSet.
        if (theWriter.startBufferWriting(aKeySizeInBytes, aValueSizeInBytes)) {
            BatchByteWriter aKeyWriter = theWriter.startKeyWriting();
            aKeyWriter.writeLongB(theTxId);
            aKeyWriter.writeLongB(thePropertyKey);
            ByteWriter aValueWriter = theWriter.startValueWriting();
            theStatistics.write(aValueWriter);
            theWriter.stopBufferWriting();
        } else {
            theRocksBatchManager.write();
            appendRecord(theStatistics, theTxId, thePropertyKey, aValueSizeInBytes, theRocksBatchManager);
        }
    }

    /**
     * Append Single Property set
     *
     * @param theStatistics SinglePropertyStatistics
     * @param theTxId Tx Value
     * @param theKey key value
     * @param theValueSize size of value
     * @param theRocksBatchManager RocksBatch
     * @throws IOException Exception if any IO error occurs
     */
    private void appendRecord(SinglePropertyStatistics theStatistics, long theTxId, long theKey, int theValueSize, RocksBatchManager theRocksBatchManager) throws IOException {
        // Builds the 16-byte (tx, key) key and a value array of exactly theValueSize bytes before
        // adding both to the batch.
        final ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(2 * (1 << 3));
        final ByteArrayWriter aValueByteWriter = new ByteArrayWriter(theValueSize);
        aKeyByteWriter.writeLongB(theTxId);
        aKeyByteWriter.writeLongB(theKey);
        theStatistics.write(aValueByteWriter);
        theRocksBatchManager.add(aKeyByteWriter.asArray(), 2 * (1 << 3), aValueByteWriter.asArray(), theValueSize);
    }

    /**
     * Convert theLong into Byte Array
     *
     * @param theValue long value
     * @return Byte Array
     */
    private byte[] getLongAsArray(long theValue) {
        // Builds a single 8-byte key or value for the stat-tx store.
        final byte[] aKey = new byte[1 << 3];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0L, theValue, true);
        return aKey;
    }

    /**
     * Stores two entries and flushes: LAST_TX_KEY_ID maps to the tx id, and the tx id maps to
     * itself. For tx 42 that gives key 0 → 42 and key 42 → 42. With tx id 0 both puts hit the same
     * key.
     */
    private void writeStatsTx(NativeDatabase theNativeDatabase, final long mTxId) {
        byte[] aKey = getLongAsArray(LAST_TX_KEY_ID);
        byte[] aTxArray = getLongAsArray(mTxId);
        NativeKVStore aTxNativeStore = theNativeDatabase.getStatTxSet();
        aTxNativeStore.put(aKey, aKey.length, aTxArray, aTxArray.length);
        aTxNativeStore.put(aTxArray, aTxArray.length, aTxArray, aTxArray.length);
        aTxNativeStore.flush();
    }
}
