/*
 * Collects key/value records in a direct big-endian ByteBuffer and hands them in bulk to a native
 * SST file writer. write stores a record and bumps the count. flush calls native code only when at
 * least one record is held, passing the buffer and the count, then reset clears both so the buffer
 * can be refilled. dispose frees the buffer and leaves the field null, so no other call may follow
 * it.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DirectSstBuffer extends BaseSstBuffer implements SstBuffer {

  private ByteBuffer mByteBuffer;

  public DirectSstBuffer(final int theBufferCapacity, final long theSstFileWriterHandle) {
    super(theSstFileWriterHandle);
    mByteBuffer = ByteBuffers.allocateDirect(theBufferCapacity, ByteOrder.BIG_ENDIAN);
  }

  @Override
  public void write(final long theKey, final byte[] theValue, final int theLength) {
    ByteOrderUtil.writeLong(StreamingByteBufferMemoryAccessor.INSTANCE, mByteBuffer, 0, theKey, true);
    ByteOrderUtil.writeInt(StreamingByteBufferMemoryAccessor.INSTANCE, mByteBuffer, 0,
        theLength, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    mByteBuffer.put(theValue, 0, theLength);
    mCount++;
  }

  @Override
  public int available() {
    return mByteBuffer.remaining();
  }

  @Override
  public int capacity() {
    return mByteBuffer.capacity();
  }

  @Override
  public void flush() {
    if (mCount > 0) {
      bulkLoad(mSstFileWriterHandle, mByteBuffer, mCount);
      reset();
    }
  }

  private native void bulkLoad(final long sstFileWriterHandle, ByteBuffer buffer,
                               final int bufferLen);

  @Override
  public void reset() {
    mCount = 0;
    mByteBuffer.clear();
  }

  @Override
  public void dispose() {
    ByteBuffers.freeDirectByteBuffer(mByteBuffer);
    mByteBuffer = null;
  }
}
