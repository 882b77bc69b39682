package com.drasator.starrocks.batches;

import com.selrobex.common.base.Disposable;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.batches.impl.ConcurrentRocksBatch;
import com.drasator.starrocks.batches.impl.DefaultRocksBatch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Batches writes to one or more column families of a database. Each column family written to gets
 * its own {@link RocksBatch} (concurrent or single-threaded) of the manager's size, created on its
 * first record; {@link #write()} flushes them all.
 */
public class RocksBatchManager implements Disposable {

    private final int mSize;
    private final NativeKVStore mDefaultCF;
    private final boolean mIsConcurrent;
    private final boolean mIsBulkMode;
    private final Map<Long, RocksBatch> mBatches = new ConcurrentHashMap<>();

    /**
     * @param theSize batch buffer size in bytes; negative for the default size, 0 to write every
     *                record straight to the database
     */
    public RocksBatchManager(int theSize, NativeKVStore theDefaultCF, boolean theIsConcurrent, boolean theIsBulkMode) {
        mSize = theSize;
        mDefaultCF = theDefaultCF;
        mIsConcurrent = theIsConcurrent;
        mIsBulkMode = theIsBulkMode;
    }

    /**
     * Creates a manager whose batches hold theSize bytes each.
     */
    public static RocksBatchManager createBatch(int theSize, NativeKVStore theDefaultCF, boolean theIsConcurrent, boolean theIsBulkMode) {
        return new RocksBatchManager(theSize, theDefaultCF, theIsConcurrent, theIsBulkMode);
    }

    /**
     * The batch of the column family the manager was created for.
     */
    public RocksBatch defaultCF() {
        return batch(mDefaultCF);
    }

    /**
     * Writer of records straight into the default column family's batch buffer.
     */
    public BatchElementWriter getByteWriter() {
        return defaultCF().getElementsWriter();
    }

    public void add(byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength) {
        defaultCF().append(theKey, theKeyLength, theValue, theValueLength);
    }

    public void add(NativeKVStore theCF, byte[] theKey, byte[] theValue) {
        batch(theCF).append(theKey, theKey.length, theValue, theValue.length);
    }

    /**
     * Adds a record whose long key is stored big-endian.
     */
    public void addBELong(NativeKVStore theCF, long theKey, byte[] theValue, int theValueLength) {
        batch(theCF).append(theKey, theValue, theValueLength);
    }

    /**
     * Adds a record with a byte key to theCF1 and one with a long (big-endian) key to theCF2.
     */
    public void append(NativeKVStore theCF1, byte[] theKey1, int theKeyLength1, byte[] theValue1, int theValueLength1,
                       NativeKVStore theCF2, long theKey2, byte[] theValue2, int theValueLength2) {
        batch(theCF1).append(theKey1, theKeyLength1, theValue1, theValueLength1);
        batch(theCF2).append(theKey2, theValue2, theValueLength2);
    }

    /**
     * Writes the pending records of every column family to the database.
     */
    public void write() {
        mBatches.values().forEach(RocksBatch::flush);
    }

    /**
     * Writes the pending records, then persists every column family written to.
     */
    public void persist() {
        write();
        mBatches.values().forEach(RocksBatch::persist);
    }

    @Override
    public void dispose() {
        // Each batch flushes its pending records before freeing its buffer.
        mBatches.values().forEach(RocksBatch::dispose);
        mBatches.clear();
    }

    private RocksBatch batch(NativeKVStore theCF) {
        return mBatches.computeIfAbsent(theCF.nativeAddress(), aKey -> mIsConcurrent
                ? new ConcurrentRocksBatch(mSize, theCF.dbAddress(), aKey, theCF.starrocksKernelAddress(), mIsBulkMode)
                : new DefaultRocksBatch(mSize, theCF.dbAddress(), aKey, theCF.starrocksKernelAddress(), mIsBulkMode));
    }
}
