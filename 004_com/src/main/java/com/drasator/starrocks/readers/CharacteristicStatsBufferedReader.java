package com.drasator.starrocks.readers;

import com.drasator.starrocks.MutableByteBufferReader;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;

/**
 * Reads the characteristic sets a transaction stored: each entry's key, after the transaction id,
 * is a characteristic set as a sequence of longs (big-endian).
 */
public final class CharacteristicStatsBufferedReader extends BaseStatsBufferedReader {
    private final NativeDatabase mDatabase;

    public CharacteristicStatsBufferedReader(final long theTxId, final NativeDatabase theDatabase, final NativeKVStore theStore) {
        super(theTxId, theStore);
        mDatabase = theDatabase;
    }

    /**
     * @return a reader of the current characteristic set
     */
    public MutableByteBufferReader key() {
        return keyReader();
    }

    public NativeDatabase getDatabase() {
        return mDatabase;
    }
}
