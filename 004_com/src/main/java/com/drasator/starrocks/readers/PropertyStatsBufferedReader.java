package com.drasator.starrocks.readers;

import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;

/**
 * Reads the property statistics a transaction stored: each entry's key, after the transaction id,
 * is the property id (a big-endian long), and its value the serialized statistics of the property.
 */
public final class PropertyStatsBufferedReader extends BaseStatsBufferedReader {
    private final NativeDatabase mDatabase;

    public PropertyStatsBufferedReader(final long theTxId, final NativeDatabase theDatabase, final NativeKVStore theStore) {
        super(theTxId, theStore);
        mDatabase = theDatabase;
    }

    /**
     * @return the id of the current entry's property
     */
    public long propertyId() {
        return keyLong();
    }

    public NativeDatabase getDatabase() {
        return mDatabase;
    }
}
