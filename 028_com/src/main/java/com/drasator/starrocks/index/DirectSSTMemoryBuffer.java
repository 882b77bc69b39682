/*
 * Collects longs in a direct ByteBuffer and passes the whole buffer, with a record count, to one
 * of four native flush routines that write it through an SST file writer. The flush methods leave
 * the buffer position as it is, so a caller must call reset before filling the buffer again. After
 * dispose the buffer reference is null, and any further call fails with a NullPointerException.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.nio.ByteBuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An {@link SSTMemoryBuffer} implementation that writes records to the SST file using a
 * direct byte buffer.
 */

final class DirectSSTMemoryBuffer implements SSTMemoryBuffer {

    private ByteBuffer mByteBuffer;

    DirectSSTMemoryBuffer(int theBufferSize) {
        // Native byte order makes each long's bytes match the platform's own long layout.
        mByteBuffer = ByteBuffers.allocateDirect(theBufferSize, ByteOrder.nativeOrder());
    }

    @Override
    public void putLong(long theLongValue) {
        // Writes 8 bytes at the current position and advances it; with fewer than 8 bytes
        // remaining it throws BufferOverflowException.
        mByteBuffer.putLong(theLongValue);
    }

    @Override
    public void flushUnary(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress) {
        flushUnary(mByteBuffer, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    @Override
    public void flushTernary(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress, boolean isTransactional,
                             boolean isDelete) {
        flushTernary(mByteBuffer, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress, isTransactional, isDelete);
    }

    @Override
    public void flushContext(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress) {
        flushContext(mByteBuffer, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    @Override
    public void flushBinary(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress) {
        flushBinary(mByteBuffer, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    @Override
    public int available() {
        // After reset this is the full capacity, falling by 8 with each putLong.
        return mByteBuffer.remaining();
    }

    @Override
    public void reset() {
        // clear sets the position to zero and the limit to the capacity without zeroing the
        // contents.
        mByteBuffer.clear();
    }

    @Override
    public void dispose() {
        ByteBuffers.freeDirectByteBuffer(mByteBuffer);
        mByteBuffer = null;
    }

    private native void flushUnary(ByteBuffer theBuffer, long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress);

    private native void flushTernary(ByteBuffer theBuffer, long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress,
                                     boolean isTransactional, boolean isDelete);

    private native void flushContext(ByteBuffer theBuffer, long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress);

    private native void flushBinary(ByteBuffer theBuffer, long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress);
}
