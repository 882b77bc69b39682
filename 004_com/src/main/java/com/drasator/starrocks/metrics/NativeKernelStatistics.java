package com.drasator.starrocks.metrics;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

/**
 * A Java representation of the statistics of the native kernel, read from the struct the native
 * side fills: the number of open databases (a long), then the general memory statistics, then the
 * block cache statistics.
 */
public final class NativeKernelStatistics {
    /**
     * Must match the bytes {@link #parseStruct} reads.
     */
    public static final int NATIVE_SIZE = Long.BYTES + GeneralRocksMemoryStatistics.NATIVE_SIZE + NativeBlockCacheStatistics.NATIVE_SIZE;

    private final long mNumDatabases;
    private final GeneralRocksMemoryStatistics mMemoryStatistics;
    private final NativeBlockCacheStatistics mBlockCacheStatistics;

    private NativeKernelStatistics(final long theNumDatabases, final GeneralRocksMemoryStatistics theMemoryStatistics,
                                   final NativeBlockCacheStatistics theBlockCacheStatistics) {
        mNumDatabases = theNumDatabases;
        mMemoryStatistics = theMemoryStatistics;
        mBlockCacheStatistics = theBlockCacheStatistics;
    }

    public long getNumDatabases() {
        return mNumDatabases;
    }

    public GeneralRocksMemoryStatistics getMemoryStatistics() {
        return mMemoryStatistics;
    }

    public NativeBlockCacheStatistics getBlockCacheStats() {
        return mBlockCacheStatistics;
    }

    @Override
    public String toString() {
        return "NativeKernelStatistics{numDatabases=" + mNumDatabases + ", memory=" + mMemoryStatistics + ", blockCache=" + mBlockCacheStatistics + '}';
    }

    /**
     * Read the statistics from the buffer's position, in the buffer's byte order.
     */
    public static NativeKernelStatistics parseStruct(final ByteBuffer theNativeStruct) {
        Preconditions.checkArgument(theNativeStruct.remaining() >= NATIVE_SIZE, "The native kernel statistics need %s bytes", NATIVE_SIZE);
        final long aNumDatabases = theNativeStruct.getLong();
        final GeneralRocksMemoryStatistics aMemory = GeneralRocksMemoryStatistics.parseStruct(theNativeStruct);
        final NativeBlockCacheStatistics aBlockCache = NativeBlockCacheStatistics.parseStruct(theNativeStruct);
        return new NativeKernelStatistics(aNumDatabases, aMemory, aBlockCache);
    }
}
