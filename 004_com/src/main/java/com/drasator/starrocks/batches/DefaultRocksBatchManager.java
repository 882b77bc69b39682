package com.drasator.starrocks.batches;

import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.iterator.DefaultIterator;

/**
 * Batches writes with byte array keys to one column family; reads go to the column family and see
 * only flushed records.
 */
public class DefaultRocksBatchManager extends BaseRocksBatchManager {

    public DefaultRocksBatchManager(int theSize, NativeKVStore theStore) {
        this(theSize, theStore, false);
    }

    public DefaultRocksBatchManager(int theSize, NativeKVStore theStore, boolean theIsBulkMode) {
        this(theSize, theStore, false, theIsBulkMode);
    }

    public DefaultRocksBatchManager(int theSize, NativeKVStore theStore, boolean theIsConcurrent, boolean theIsBulkMode) {
        super(theSize, theStore, theIsConcurrent, theIsBulkMode);
    }

    public void add(byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength) {
        mBatch.append(theKey, theKeyLength, theValue, theValueLength);
    }

    public byte[] get(byte[] theKey) {
        return mStore.get(theKey, theKey.length);
    }

    public boolean contains(byte[] theKey) {
        return get(theKey) != null;
    }

    /**
     * @return the value already stored under the key, or {@code null} if the value was stored
     */
    public byte[] putIfAbsent(byte[] theKey, byte[] theValue) {
        return mStore.putIfAbsent(theKey, theKey.length, theValue, theValue.length);
    }

    /**
     * @return the value that was stored under the key, or {@code null}
     */
    public byte[] remove(byte[] theKey) {
        byte[] aOld = get(theKey);
        mStore.remove(theKey, theKey.length);
        return aOld;
    }

    public DefaultIterator getIterator() {
        return mStore.getDefaultIterator();
    }
}
