package com.drasator.starrocks;

/**
 * Writes values into an SST file for the value table, keyed by value id; the file is then imported into the
 * column family with {@link #commit(NativeKVStore)}.
 */
public final class ValueSstFileWriter extends StarRocksSstFileWriter {
    private final long mStarrocksKernelAddress;

    ValueSstFileWriter(final String theFilePath, final long theCfHandle, final int theBufferSize, final byte theCompression,
                     final long theStarrocksKernelAddress) {
        super(theFilePath, theCfHandle, theBufferSize, theCompression);
        mStarrocksKernelAddress = theStarrocksKernelAddress;
    }

    /**
     * @return the address of the kernel whose store the file is for
     */
    public long getStarrocksKernelAddress() {
        return mStarrocksKernelAddress;
    }
}
