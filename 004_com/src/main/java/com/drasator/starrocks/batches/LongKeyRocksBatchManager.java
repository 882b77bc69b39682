package com.drasator.starrocks.batches;

import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.iterator.LongKeyIterator;

/**
 * Batches writes with long keys, stored big-endian, to one column family.
 */
public class LongKeyRocksBatchManager extends BaseRocksBatchManager {

    /**
     * A manager without a buffer: every record goes straight to the database.
     */
    public LongKeyRocksBatchManager(NativeKVStore theStore) {
        this(0, theStore);
    }

    public LongKeyRocksBatchManager(int theSize, NativeKVStore theStore) {
        super(theSize, theStore, false, false);
    }

    public void add(long theKey, byte[] theValue, int theValueLength) {
        mBatch.append(theKey, theValue, theValueLength);
    }

    public byte[] get(long theKey) {
        return mStore.getBELong(theKey);
    }

    public LongKeyIterator getIterator() {
        return mStore.getLongIterator();
    }
}
