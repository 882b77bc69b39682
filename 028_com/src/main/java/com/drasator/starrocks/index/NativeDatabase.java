/*
 * Wraps the native handle of one database and builds Java wrappers for what it holds. The Builder
 * collects native handles, looks up from the database handle any column family left at 0, and
 * hands itself to the private constructor. The constructor turns each nonzero column family into a
 * NativeKVStore and asks the native side for each index order, wrapping only those that return a
 * nonzero handle. Pipeline writers, statistics, vacuuming, compaction and dictionary vacuuming all
 * pass this object's native address to static native calls. disposeInternal releases the native
 * database.
 */
package com.drasator.starrocks.index;

import com.drasator.starrocks.AsyncRocksDBProcessManager;
import com.drasator.starrocks.NativeDictionaryListener;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.StatisticVacuumingManager;
import com.drasator.starrocks.ThreadSafeNativeObject;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.mvcc.api.Txn;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * One version of a database in the native store: its dictionary and value tables, its statistics
 * stores, and its ternary, binary, unary and context indexes. The indexes it has are those its
 * options named when it was created; their native objects belong to the database and are released
 * with it.
 */
public class NativeDatabase extends ThreadSafeNativeObject {

    /**
     * The number of dictionary entries one task of a multithreaded dictionary vacuum takes.
     */
    private static final long DICTIONARY_CHUNK_SIZE = 1L << 20;

    /**
     * Volatile so that a name set by setName on one thread is seen by toString and by the error
     * messages of other threads.
     */
    private volatile String mName;
    /**
     * Java copy of the native valid flag, read without a native call; setDatabaseValid keeps the
     * two in step.
     */
    private volatile boolean mValid;

    /**
     * Passed to every store and index wrapper the constructor creates, together with the kernel
     * address.
     */
    private final long mRocksDbAddress;
    private final long mStarrocksKernelAddress;
    private final Path mTmpSstLocation;

    /**
     * Each store is null when its column family handle was 0 at construction (see store), so these
     * accessors may return null.
     */
    private final NativeKVStore mDictionary;
    private final NativeKVStore mValueTable;
    private final NativeKVStore mCharacteristicSets;
    private final NativeKVStore mPropertyStatistics;
    private final NativeKVStore mObjectStatistics;
    private final NativeKVStore mStatTx;
    /**
     * Kept as raw native addresses and returned unchanged; no wrapper is created for them.
     */
    private final long mEqualityIndexAddress;
    private final long mEqualityTxAddress;

    /**
     * Filled only in the constructor and only for orders whose native handle is nonzero, so the
     * key sets tell which indexes exist. EnumMap iterates them in enum order.
     */
    private final Map<TernaryOrder, NativeTernaryIndex> mTernaryIndexes = new EnumMap<>(TernaryOrder.class);
    private final Map<BinaryOrder, NativeBinaryIndex> mBinaryIndexes = new EnumMap<>(BinaryOrder.class);
    private final Map<UnaryOrder, NativeUnaryIndex> mUnaryIndexes = new EnumMap<>(UnaryOrder.class);
    private final NativeContextIndex mContextIndex;

    private final StatisticVacuumingManager mStatisticVacuumingManager;
    private final AsyncRocksDBProcessManager mAsyncProcessManager = new AsyncRocksDBProcessManager();

    /**
     * Takes the name through getName, which calls the native side once if the builder was never
     * given a name.
     */
    private NativeDatabase(final Builder theBuilder) {
        super(theBuilder.mNativeAddress);
        mName = theBuilder.getName();
        mValid = theBuilder.mValid;
        mRocksDbAddress = theBuilder.mRocksDbAddress;
        mStarrocksKernelAddress = theBuilder.mStarrocksKernelAddress;
        mTmpSstLocation = theBuilder.mTmpSstLocation;

        mDictionary = store(theBuilder.mDictionary);
        mValueTable = store(theBuilder.mValueTable);
        mCharacteristicSets = store(theBuilder.mStatCharSet);
        mPropertyStatistics = store(theBuilder.mStatPropSet);
        mObjectStatistics = store(theBuilder.mStatObjSet);
        mStatTx = store(theBuilder.mStatTxSet);
        mEqualityIndexAddress = theBuilder.mEqualityIndex;
        mEqualityTxAddress = theBuilder.mEqualityTx;

        // Each order's ordinal is the native index number; a 0 handle means the database was
        // created without that order. Every wrapper is given this database as its owner.
        for (TernaryOrder aOrder : TernaryOrder.values()) {
            final long aHandle = getTernaryIndex(nativeAddress, aOrder.ordinal());
            if (aHandle != 0) {
                mTernaryIndexes.put(aOrder, new NativeTernaryIndex(aOrder, aHandle, mRocksDbAddress, this));
            }
        }
        for (BinaryOrder aOrder : BinaryOrder.values()) {
            final long aHandle = getBinaryIndex(nativeAddress, aOrder.ordinal());
            if (aHandle != 0) {
                mBinaryIndexes.put(aOrder, new NativeBinaryIndex(aHandle, aOrder, mRocksDbAddress, this));
            }
        }
        for (UnaryOrder aOrder : UnaryOrder.values()) {
            final long aHandle = getUnaryIndex(nativeAddress, aOrder.ordinal());
            if (aHandle != 0) {
                mUnaryIndexes.put(aOrder, new NativeUnaryIndex(aHandle, aOrder, mRocksDbAddress, this));
            }
        }
        final long aContextHandle = getContextIndex(nativeAddress);
        // A null context index makes hasContextIndex false and makes contextIndex throw
        // IllegalStateException.
        mContextIndex = aContextHandle == 0 ? null : new NativeContextIndex(aContextHandle, mRocksDbAddress, this);

        mStatisticVacuumingManager = new StatisticVacuumingManager(nativeAddress);
    }

    /**
     * Maps a 0 handle to null rather than to a store that wraps nothing.
     */
    private NativeKVStore store(final long theColumnFamily) {
        return theColumnFamily == 0 ? null : new NativeKVStore(theColumnFamily, mRocksDbAddress, mStarrocksKernelAddress, this);
    }

    public String name() {
        return mName;
    }

    /**
     * Change the name the database is known by here; the native rename is the kernel's.
     */
    public void setName(final String theName) {
        // A null name throws NullPointerException and leaves the old name in place.
        mName = Preconditions.checkNotNull(theName);
    }

    public boolean isDatabaseValid() {
        return mValid;
    }

    /**
     * Record whether the database's data is complete (a database left invalid was interrupted while it was built).
     */
    public void setDatabaseValid(final boolean theValid) {
        // The native flag is set first, so if the native call throws, mValid keeps its old value.
        setValid(nativeAddress(), theValid);
        mValid = theValid;
    }

    public Path getTmpSstLocation() {
        return mTmpSstLocation;
    }

    public long getStarrocksKernelAddress() {
        return mStarrocksKernelAddress;
    }

    /**
     * @return the native code of the database's compression
     */
    public byte getCompression() {
        // Asks the native side on every call; the value is not cached here.
        return getCompressionInternal(nativeAddress());
    }

    public NativeKVStore dictionary() {
        return mDictionary;
    }

    public NativeKVStore valueTable() {
        return mValueTable;
    }

    public NativeKVStore getCharacteristicSetsStore() {
        return mCharacteristicSets;
    }

    public NativeKVStore getPropertyStatisticsStore() {
        return mPropertyStatistics;
    }

    public NativeKVStore getObjectStatisticsStore() {
        return mObjectStatistics;
    }

    public NativeKVStore getStatTxSet() {
        return mStatTx;
    }

    public long getEqualityIndexAddress() {
        return mEqualityIndexAddress;
    }

    public long getEqualityTxAddress() {
        return mEqualityTxAddress;
    }

    public StatisticVacuumingManager getStatisticVacuumingManager() {
        return mStatisticVacuumingManager;
    }

    public AsyncRocksDBProcessManager getAsyncRocksDBProcessManager() {
        return mAsyncProcessManager;
    }

    public Set<TernaryOrder> ternaryOrders() {
        // Read-only view of the key set. It cannot change, since the maps are only filled during
        // construction.
        return Collections.unmodifiableSet(mTernaryIndexes.keySet());
    }

    public Set<BinaryOrder> binaryOrders() {
        return Collections.unmodifiableSet(mBinaryIndexes.keySet());
    }

    public Set<UnaryOrder> unaryOrders() {
        return Collections.unmodifiableSet(mUnaryIndexes.keySet());
    }

    /**
     * @throws IllegalArgumentException if the database has no index in that order
     */
    public NativeTernaryIndex ternaryIndex(final TernaryOrder theOrder) {
        // The binary and unary lookups below fail the same way through index.
        return index(mTernaryIndexes, theOrder);
    }

    public NativeBinaryIndex binaryIndex(final BinaryOrder theOrder) {
        return index(mBinaryIndexes, theOrder);
    }

    public NativeUnaryIndex unaryIndex(final UnaryOrder theOrder) {
        return index(mUnaryIndexes, theOrder);
    }

    public boolean hasContextIndex() {
        return mContextIndex != null;
    }

    /**
     * @throws IllegalStateException if the database has no context index
     */
    public NativeContextIndex contextIndex() {
        Preconditions.checkState(mContextIndex != null, "Database %s has no context index", mName);
        return mContextIndex;
    }

    /**
     * Shared lookup for the three index maps. A missing order throws IllegalArgumentException
     * naming the database and the order.
     */
    private <K, V> V index(final Map<K, V> theIndexes, final K theOrder) {
        final V aIndex = theIndexes.get(theOrder);
        Preconditions.checkArgument(aIndex != null, "Database %s has no %s index", mName, theOrder);
        return aIndex;
    }

    /**
     * @return a writer of quads that go to every index of the database as part of the transaction
     */
    public NativePipelineWriter newPipeline(final Txn theTxn, final boolean theIsDelete, final NativeWriterOptions theOptions) {
        // No listener and a cancel check that never cancels.
        return newPipeline(theTxn, theIsDelete, theOptions, null, CancelCheck.DUMMY);
    }

    public NativePipelineWriter newPipeline(final Txn theTxn, final boolean theIsDelete, final NativeWriterOptions theOptions,
                                            final CancellationPoint theCancellationPoint) {
        // The native pipeline reads and writes at the transaction's begin timestamp under the
        // options' native object; the options must still be live when this is called.
        return NativePipelineWriter.direct(newPipelineInternal(nativeAddress(), theTxn.beginTimestamp(), theIsDelete, theOptions.nativeAddress()),
                                           theCancellationPoint);
    }

    /**
     * @param theListener told of each quad written, may be null
     */
    public NativePipelineWriter newPipeline(final Txn theTxn, final boolean theIsDelete, final NativeWriterOptions theOptions,
                                            final Consumer<Quad> theListener, final CancelCheck theCheck) {
        return NativePipelineWriter.direct(newPipelineInternal(nativeAddress(), theTxn.beginTimestamp(), theIsDelete, theOptions.nativeAddress()),
                                           theListener, theCheck);
    }

    /**
     * @return the statistics of the database and of each of its indexes
     */
    public NativeDatabaseStatistics statistics() throws IOException {
        // A direct buffer of the fixed native struct size, in native byte order, lets the native
        // side fill it in place and parseStruct read it back with the same layout.
        final ByteBuffer aBuffer = ByteBuffer.allocateDirect(NativeDatabaseStatistics.NATIVE_SIZE).order(ByteOrder.nativeOrder());
        getStatisticsInternal(nativeAddress(), aBuffer);
        return NativeDatabaseStatistics.parseStruct(aBuffer);
    }

    /**
     * Remove the obsolete versions from the indexes: the count indexes always, the ternary indexes
     * (flushed and compacted) if asked.
     *
     * @param theVacuumTernary whether the ternary indexes are vacuumed too
     * @param theWait          whether to wait until the vacuum is done
     */
    public void vacuum(final boolean theVacuumTernary, final boolean theWait) {
        // The vacuum is wrapped with a dummy cancel check, so nothing started here can cancel it.
        final NativeDatabaseVacuum aVacuum = new NativeDatabaseVacuum(this, theVacuumTernary, Liveness.wrap(CancelCheck.DUMMY, null));
        if (theWait) {
            // invoke blocks the caller until the vacuum task completes.
            ForkJoinPool.commonPool().invoke(aVacuum);
        }
        else {
            // execute returns at once and gives the caller no handle to the running task.
            ForkJoinPool.commonPool().execute(aVacuum);
        }
    }

    /**
     * Compact every column family of the database: its indexes, dictionary and value tables.
     */
    public void compactAll() {
        compactAllInternal(nativeAddress());
    }

    /**
     * Wait until the background compactions of the database are done.
     */
    public void awaitCompaction() {
        awaitCompactionInternal(nativeAddress());
    }

    /**
     * Remove the dictionary entries that no index refers to any longer, in one pass.
     *
     * @param thePreservedEntries the value type ids, separated by spaces, whose entries are kept whatever
     * @param theTotal            receives the number of entries looked at
     * @param theVacuumed         receives the number of entries removed
     * @param theCompact          whether to compact the dictionary afterwards
     */
    public void singleThreadedVacuumDictionary(final Executor theExecutor, final Txn theTxn, final String thePreservedEntries,
                                               final NativeDictionaryListener theListener, final MutableInt theTotal,
                                               final MutableInt theVacuumed, final boolean theCompact) {
        // Slot 0 receives the number of entries looked at and slot 1 the number removed; the range
        // from Long.MIN_VALUE to Long.MAX_VALUE covers every id.
        final long[] aCounts = new long[2];
        vacuumDictionaryRange(nativeAddress(), theTxn.beginTimestamp(), thePreservedEntries, Long.MIN_VALUE, Long.MAX_VALUE, theListener, aCounts);
        theTotal.add(aCounts[0]);
        theVacuumed.add(aCounts[1]);
        if (theCompact) {
            // Compaction runs only after the whole range has been vacuumed.
            compactDictionary(nativeAddress());
        }
    }

    /**
     * As {@link #singleThreadedVacuumDictionary}, in ranges of dictionary ids vacuumed in parallel on the executor.
     */
    public void multiThreadedVacuumDictionary(final Executor theExecutor, final Txn theTxn, final String thePreservedEntries,
                                              final NativeDictionaryListener theListener, final MutableInt theTotal,
                                              final MutableInt theVacuumed, final boolean theCompact) {
        // The inclusive id bounds of the dictionary split the work into chunks. If aFirst is above
        // aLast, no task is created and only the compaction step can run.
        final long aFirst = firstDictionaryId(nativeAddress());
        final long aLast = lastDictionaryId(nativeAddress());
        final List<CompletableFuture<long[]>> aTasks = new ArrayList<>();
        // If aStart += DICTIONARY_CHUNK_SIZE wraps past Long.MAX_VALUE, aStart turns negative and
        // falls below aFirst, and the second test stops the loop.
        for (long aStart = aFirst; aStart <= aLast && aStart >= aFirst; aStart += DICTIONARY_CHUNK_SIZE) {
            final long aChunkStart = aStart;
            // The subtraction avoids overflowing aStart + chunk - 1. For example, with aFirst 0
            // and aLast 2,500,000 the chunks are 0 to 1,048,575, 1,048,576 to 2,097,151, and
            // 2,097,152 to 2,500,000, since 2,500,000 - 2,097,152 = 402,848 is below the chunk
            // size.
            final long aChunkEnd = aLast - aStart < DICTIONARY_CHUNK_SIZE ? aLast : aStart + DICTIONARY_CHUNK_SIZE - 1;
            // Each task fills its own counts array, so tasks share no mutable state. The
            // MutableInt totals, which are not thread-safe, are only added to on the calling
            // thread.
            aTasks.add(CompletableFuture.supplyAsync(() -> {
                final long[] aCounts = new long[2];
                vacuumDictionaryRange(nativeAddress(), theTxn.beginTimestamp(), thePreservedEntries, aChunkStart, aChunkEnd, theListener, aCounts);
                return aCounts;
            }, theExecutor));
        }
        // Results are joined in submission order. The first failure throws out of the loop, so
        // later tasks are not awaited, their counts are not added and the dictionary is not
        // compacted.
        for (CompletableFuture<long[]> aTask : aTasks) {
            try {
                final long[] aCounts = aTask.get();
                theTotal.add(aCounts[0]);
                theVacuumed.add(aCounts[1]);
            }
            catch (InterruptedException theE) {
                // Restores the interrupt flag that get cleared before turning the interruption
                // into an unchecked exception.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while vacuuming the dictionary of " + mName, theE);
            }
            catch (ExecutionException theE) {
                // Rethrows with the task's own exception as the cause instead of the
                // ExecutionException wrapper.
                throw new IllegalStateException("Failed to vacuum the dictionary of " + mName, theE.getCause());
            }
        }
        if (theCompact) {
            compactDictionary(nativeAddress());
        }
    }

    @Override
    protected void disposeInternal() {
        // Releases the native database, and with it the native objects of its indexes and stores.
        disposeDatabase(nativeAddress);
    }

    @Override
    public String toString() {
        return "NativeDatabase[" + mName + "]";
    }

    /**
     * Gathers the native handles of a database; the column families not given are looked up from
     * the database's handle.
     */
    public static final class Builder {
        /**
         * Must be set before build or before getName with no name given; both throw
         * IllegalStateException while it is 0.
         */
        private long mNativeAddress;
        private long mRocksDbAddress;
        private long mStarrocksKernelAddress;
        private Path mTmpSstLocation;
        private long mDictionary;
        private long mValueTable;
        private long mStatCharSet;
        private long mStatPropSet;
        private long mStatObjSet;
        private long mStatTxSet;
        private long mEqualityIndex;
        private long mEqualityTx;
        /**
         * A database counts as valid unless setValid(false) is called.
         */
        private boolean mValid = true;
        /**
         * Cached after the first native lookup in getName.
         */
        private String mName;

        public Builder nativeAddress(final long theNativeAddress) {
            mNativeAddress = theNativeAddress;
            return this;
        }

        public Builder rocksdbAddress(final long theRocksDbAddress) {
            mRocksDbAddress = theRocksDbAddress;
            return this;
        }

        public Builder starrocksKernel(final long theKernelAddress) {
            mStarrocksKernelAddress = theKernelAddress;
            return this;
        }

        public Builder tmpSstLocation(final Path theLocation) {
            mTmpSstLocation = theLocation;
            return this;
        }

        public Builder tmpSstLocation(final String theLocation) {
            // A null string gives a null path rather than failing in Paths.get.
            return tmpSstLocation(theLocation == null ? null : Paths.get(theLocation));
        }

        public Builder dictionary(final long theColumnFamily) {
            mDictionary = theColumnFamily;
            return this;
        }

        public Builder valueTable(final long theColumnFamily) {
            mValueTable = theColumnFamily;
            return this;
        }

        public Builder setStatCharSet(final long theColumnFamily) {
            mStatCharSet = theColumnFamily;
            return this;
        }

        public Builder setStatPropSet(final long theColumnFamily) {
            mStatPropSet = theColumnFamily;
            return this;
        }

        public Builder setStatObjSet(final long theColumnFamily) {
            mStatObjSet = theColumnFamily;
            return this;
        }

        public Builder setStatTxSet(final long theColumnFamily) {
            mStatTxSet = theColumnFamily;
            return this;
        }

        public Builder setEqualityIndex(final long theAddress) {
            mEqualityIndex = theAddress;
            return this;
        }

        public Builder setEqualityTx(final long theAddress) {
            mEqualityTx = theAddress;
            return this;
        }

        public Builder setValid(final boolean theValid) {
            mValid = theValid;
            return this;
        }

        /**
         * @return the name of the database, as the native side knows it
         */
        public String getName() {
            // The lookup happens once; later calls return the cached name.
            if (mName == null) {
                Preconditions.checkState(mNativeAddress != 0, "The database's native address is not set");
                mName = getDatabaseName(mNativeAddress);
            }
            return mName;
        }

        public NativeDatabase build() {
            Preconditions.checkState(mNativeAddress != 0, "The database's native address is not set");
            // A 0 handle means not given, so it is fetched from the native side by the column
            // family's ordinal. The fetch may still return 0, and the store is then null.
            if (mDictionary == 0) {
                mDictionary = getColumnFamily(mNativeAddress, ColumnFamily.DICTIONARY.ordinal());
            }
            if (mValueTable == 0) {
                mValueTable = getColumnFamily(mNativeAddress, ColumnFamily.VALUES.ordinal());
            }
            if (mStatCharSet == 0) {
                mStatCharSet = getColumnFamily(mNativeAddress, ColumnFamily.STAT_CHAR_SET.ordinal());
            }
            if (mStatPropSet == 0) {
                mStatPropSet = getColumnFamily(mNativeAddress, ColumnFamily.STAT_PROP_SET.ordinal());
            }
            if (mStatObjSet == 0) {
                mStatObjSet = getColumnFamily(mNativeAddress, ColumnFamily.STAT_OBJ_SET.ordinal());
            }
            if (mStatTxSet == 0) {
                mStatTxSet = getColumnFamily(mNativeAddress, ColumnFamily.STAT_TX.ordinal());
            }
            // The constructor reads these fields directly, so the builder should not be changed
            // while build runs.
            return new NativeDatabase(this);
        }
    }

    /**
     * The column families of a database other than its indexes, in the order the native side numbers them.
     */
    private enum ColumnFamily {
        /**
         * The ordinals are passed to the native side, so reordering these constants changes which
         * column family each lookup returns.
         */
        DICTIONARY, VALUES, STAT_CHAR_SET, STAT_PROP_SET, STAT_OBJ_SET, STAT_TX
    }

    private static native String getDatabaseName(long theDatabaseAddress);

    private static native long getColumnFamily(long theDatabaseAddress, int theColumnFamily);

    /**
     * Returns 0 when the database has no index in that order, as for the binary and unary lookups
     * below.
     */
    private static native long getTernaryIndex(long theDatabaseAddress, int theOrder);

    private static native long getBinaryIndex(long theDatabaseAddress, int theOrder);

    private static native long getUnaryIndex(long theDatabaseAddress, int theOrder);

    private static native long getContextIndex(long theDatabaseAddress);

    private static native void setValid(long theDatabaseAddress, boolean theValid);

    private static native byte getCompressionInternal(long theDatabaseAddress);

    /**
     * Returns the address of a new native pipeline, which NativePipelineWriter.direct wraps.
     */
    private static native long newPipelineInternal(long theDatabaseAddress, long theTimestamp, boolean theIsDelete, long theWriterOptionsAddress);

    private static native void getStatisticsInternal(long theDatabaseAddress, ByteBuffer theBuffer) throws IOException;

    private static native void awaitCompactionInternal(long theDatabaseAddress);

    private static native long firstDictionaryId(long theDatabaseAddress);

    private static native long lastDictionaryId(long theDatabaseAddress);

    /**
     * Vacuums the ids from theFirstId to theLastId inclusive and writes the number looked at into
     * theCounts[0] and the number removed into theCounts[1].
     */
    private static native void vacuumDictionaryRange(long theDatabaseAddress, long theTimestamp, String thePreservedEntries, long theFirstId, long theLastId,
                                                     NativeDictionaryListener theListener, long[] theCounts);

    private static native void compactDictionary(long theDatabaseAddress);

    private static native void compactAllInternal(long theDatabaseAddress);

    private static native void disposeDatabase(long theDatabaseAddress);
}
