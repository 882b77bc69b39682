/*
 * Same buffering as DirectSstBuffer, but in off-heap memory from Unsafe, tracked by a fixed base
 * address and a moving cursor.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

public final class UnsafeSstBuffer extends BaseSstBuffer implements SstBuffer {

  private long mCursorAddress;
  private final int mBufferCapacity;
  private final long mBufferAddress;

  public UnsafeSstBuffer(final int theBufferCapacity, final long theSstFileWriterHandle) {
    super(theSstFileWriterHandle);
    mBufferCapacity = theBufferCapacity;
    mBufferAddress = UnsafeUtil.UNSAFE.allocateMemory(theBufferCapacity);
    mCursorAddress = mBufferAddress;
  }

  @Override
  public void write(final long theKey, final byte[] theValue, final int theLength) {
    // Each record is an 8-byte key, a 4-byte length in native order and the value bytes. Nothing
    // here checks room, so the caller must see available() of at least 12 plus theLength first.
    // Example: a 10-byte value moves the cursor 8 + 4 + 10 = 22 bytes.
    long address = mCursorAddress;
    ByteOrderUtil.writeLong(ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
        SystemMemoryAccessor.NATIVE_MEMORY, address, theKey, true);
    address += Long.BYTES;
    UnsafeUtil.UNSAFE.putInt(address, theLength);
    address += Integer.BYTES;
    UnsafeUtil.UNSAFE.copyMemory(theValue, SystemMemoryAccessor.ARRAY_BYTE_BASE_OFFSET,
        null, address, theLength);
    mCursorAddress = address + theLength;
    mCount++;
  }

  @Override
  public int available() {
    // Bytes left between the cursor and the end of the block; with capacity 64, after the 22-byte
    // record above it returns 42.
    return (int) (mBufferAddress + mBufferCapacity - mCursorAddress);
  }

  @Override
  public int capacity() {
    return mBufferCapacity;
  }

  @Override
  public void flush() {
    if (mCount > 0) {
      bulkLoad(mSstFileWriterHandle, mBufferAddress, mCount);
      reset();
    }
  }

  private native void bulkLoad(final long sstFileWriterHandle, long buffer,
                               final int bufferLen);

  @Override
  public void reset() {
    mCount = 0;
    // Rewinds the cursor only; old bytes stay in place and are overwritten by later writes.
    mCursorAddress = mBufferAddress;
  }

  @Override
  public void dispose() {
    UnsafeUtil.UNSAFE.freeMemory(mBufferAddress);
  }
}
