/*
 * Exposes the current key of a native iterator as a long: the first key() call fetches it natively
 * and converts it from big-endian, and later calls return the cached value while mIsKeyFetched
 * stays set.
 */
package com.drasator.starrocks.iterator;

import com.drasator.starrocks.Utils;

public final class LongKeyIterator extends BaseIterator {
    private long mKey;

    public LongKeyIterator(long theDbHandle, long theCfHandle) {
        super(theDbHandle, theCfHandle);
    }

    public long key() {
        if (!mIsKeyFetched) {
            long aFetchedKey = fetchKey(nativeAddress);
            // keys are stored big endian in the underlying database
            this.mKey = Utils.fromBigEndian(aFetchedKey);
            mIsKeyFetched = true;
        }

        return mKey;
    }

    private native long fetchKey(long nativeHandle);
}
