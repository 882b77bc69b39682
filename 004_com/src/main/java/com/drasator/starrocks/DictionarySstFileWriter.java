package com.drasator.starrocks;

/**
 * Writes dictionary entries into an SST file for the dictionary, keyed by dictionary id; the file is then imported into the
 * column family with {@link #commit(NativeKVStore)}.
 */
public final class DictionarySstFileWriter extends StarRocksSstFileWriter {
    private final long mStarrocksKernelAddress;

    DictionarySstFileWriter(final String theFilePath, final long theCfHandle, final int theBufferSize, final byte theCompression,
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
