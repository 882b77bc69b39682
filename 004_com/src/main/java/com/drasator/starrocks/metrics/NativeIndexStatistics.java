package com.drasator.starrocks.metrics;

import com.google.common.collect.ImmutableMap;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A Java representation of the statistics of one native index, read from the struct the native side
 * fills: eleven longs in the order of the fields below.
 */
public final class NativeIndexStatistics {
    /**
     * Must match the bytes {@link #parseStruct} reads.
     */
    static final int NATIVE_SIZE = 11 * Long.BYTES;

    private final long mNumKeys;
    private final long mLiveDataSize;
    private final long mTotalFileCount;
    private final long mNumLevels;
    private final long mNumRunningFlushes;
    private final long mNumRunningCompactions;
    private final long mPendingMemtableFlushCount;
    private final long mPendingCompactionCount;
    private final long mBackgroundErrors;
    private final long mTotalMemoryUsage;
    private final long mEstimatedTableReaderMemory;

    private NativeIndexStatistics(final long[] theValues) {
        mNumKeys = theValues[0];
        mLiveDataSize = theValues[1];
        mTotalFileCount = theValues[2];
        mNumLevels = theValues[3];
        mNumRunningFlushes = theValues[4];
        mNumRunningCompactions = theValues[5];
        mPendingMemtableFlushCount = theValues[6];
        mPendingCompactionCount = theValues[7];
        mBackgroundErrors = theValues[8];
        mTotalMemoryUsage = theValues[9];
        mEstimatedTableReaderMemory = theValues[10];
    }

    static NativeIndexStatistics parseStruct(final ByteBuffer theNativeStruct) {
        final long[] aValues = new long[11];
        for (int i = 0; i < aValues.length; i++) {
            aValues[i] = theNativeStruct.getLong();
        }
        return new NativeIndexStatistics(aValues);
    }

    public long getNumKeys() {
        return mNumKeys;
    }

    public long getLiveDataSize() {
        return mLiveDataSize;
    }

    public long getTotalFileCount() {
        return mTotalFileCount;
    }

    public long getNumLevels() {
        return mNumLevels;
    }

    public long getNumRunningFlushes() {
        return mNumRunningFlushes;
    }

    public long getNumRunningCompactions() {
        return mNumRunningCompactions;
    }

    public long getPendingMemtableFlushCount() {
        return mPendingMemtableFlushCount;
    }

    public long getPendingCompactionCount() {
        return mPendingCompactionCount;
    }

    public long getBackgroundErrors() {
        return mBackgroundErrors;
    }

    public long getTotalMemoryUsage() {
        return mTotalMemoryUsage;
    }

    public long getEstimatedTableReaderMemory() {
        return mEstimatedTableReaderMemory;
    }

    /**
     * @return every statistic by name
     */
    public Map<String, Long> asMap() {
        return ImmutableMap.<String, Long>builder()
                           .put("numKeys", mNumKeys)
                           .put("liveDataSize", mLiveDataSize)
                           .put("totalFileCount", mTotalFileCount)
                           .put("numLevels", mNumLevels)
                           .put("numRunningFlushes", mNumRunningFlushes)
                           .put("numRunningCompactions", mNumRunningCompactions)
                           .put("pendingMemtableFlushCount", mPendingMemtableFlushCount)
                           .put("pendingCompactionCount", mPendingCompactionCount)
                           .put("backgroundErrors", mBackgroundErrors)
                           .put("totalMemoryUsage", mTotalMemoryUsage)
                           .put("estimatedTableReaderMemory", mEstimatedTableReaderMemory)
                           .build();
    }

    @Override
    public String toString() {
        return "NativeIndexStatistics" + asMap();
    }
}
