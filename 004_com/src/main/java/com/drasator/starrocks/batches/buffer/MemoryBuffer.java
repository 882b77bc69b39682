package com.drasator.starrocks.batches.buffer;

/**
 * Helpers for the layout of batch buffers.
 */
public final class MemoryBuffer {

    private MemoryBuffer() {
    }

    /**
     * Number of bytes the unsigned varint (7 bits a byte) encoding of the value takes: 1 to 5.
     */
    public static int requiredSize(int theValue) {
        int aSize = 1;
        while ((theValue & ~0x7F) != 0) {
            theValue >>>= 7;
            aSize++;
        }
        return aSize;
    }
}
