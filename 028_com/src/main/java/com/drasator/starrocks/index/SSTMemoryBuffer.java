package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposable;

/**
 * The memory in which an {@link SstIndexWriter} collects the longs of its elements before the
 * native side writes them, as records of the index's kind, to an SST file.
 */
interface SSTMemoryBuffer extends Disposable {

    /**
     * @return a buffer of the given size in bytes
     */
    static SSTMemoryBuffer create(final int theBufferSize) {
        return new DirectSSTMemoryBuffer(theBufferSize);
    }

    void putLong(long theLongValue);

    /**
     * @return the bytes left in the buffer
     */
    int available();

    /**
     * Empty the buffer for reuse.
     */
    void reset();

    void flushUnary(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress);

    void flushBinary(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress);

    void flushTernary(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress, boolean isTransactional, boolean isDelete);

    void flushContext(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress);
}
