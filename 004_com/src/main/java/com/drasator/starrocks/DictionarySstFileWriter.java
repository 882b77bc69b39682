package com.drasator.starrocks;

/**
 * Writes dictionary entries into an SST file for the dictionary, keyed by the values' hashes; the file is then imported into the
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
     * Adds one sorted dictionary entry: the value's hash bytes followed by its id as a big-endian long (as the
     * dictionary's bulk loaders lay it out). The whole entry goes to the native writer under its id; the writer of
     * a dictionary column family stores it as the dictionary holds its entries, the hash bytes mapped to the id
     * (var-long coded).
     */
    public void add(final byte[] theEntry) {
        final int aHashLength = theEntry.length - Long.BYTES;
        add(com.google.common.primitives.Longs.fromByteArray(java.util.Arrays.copyOfRange(theEntry, aHashLength, theEntry.length)),
            theEntry, theEntry.length);
    }

    /**
     * @return the address of the kernel whose store the file is for
     */
    public long getStarrocksKernelAddress() {
        return mStarrocksKernelAddress;
    }
}
