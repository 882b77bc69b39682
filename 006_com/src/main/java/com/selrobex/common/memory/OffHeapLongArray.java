package com.selrobex.common.memory;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.memory.buffer.LongByteBuffers;
import com.selrobex.common.memory.buffer.OffHeapLongByteBuffer;
import com.selrobex.common.primitives.LongIterator;
import com.google.common.base.Preconditions;

/**
 * A primitive array of longs stored off the Java heap
 *
 */
public final class OffHeapLongArray implements Disposable {

  /**
   * The element count is also kept in the first 8 bytes of the memory, which is how view()
   * recovers it.
   */
  private final long mSize;

  private final OffHeapLongByteBuffer mBuffer;

  private boolean mDisposed = false;

  private OffHeapLongArray(OffHeapLongByteBuffer thePtr, long theSize) {
    // A zero or negative size is rejected, including a size read from memory by view().
    Preconditions.checkArgument(theSize > 0);
    mBuffer = thePtr;
    mSize = theSize;
  }

  static OffHeapLongArray create(long theSize) {
    return create(MemoryPools.system(), theSize);
  }

  static OffHeapLongArray create(MemoryPool thePool, long theSize) {

    // 8 bytes per element plus 8 bytes for the stored size
    long aLength = (theSize << 3) + 8;

    // The allocation is zeroed, so every element reads 0 until it is set. For 4 elements this is
    // 4*8 + 8 = 40 bytes.
    long aAddress = thePool.calloc(aLength);

    // The size must be written into the header so that a later view() of this address knows the
    // length.
    Memory.putLong(aAddress, theSize);

    return new OffHeapLongArray(LongByteBuffers.offHeap(thePool, aAddress, aLength, false), theSize);
  }

  static OffHeapLongArray view(MemoryPool thePool, long theAddress) {

    // This relies on the address holding the layout that create() writes: an 8-byte count followed
    // by the elements.
    long aSize = Memory.getLong(theAddress);
    long aLength = (aSize << 3) + 8;

    return new OffHeapLongArray(LongByteBuffers.offHeap(thePool, theAddress, aLength, false), aSize);
  }

  /**
   * Return the value at the specified index
   * @param theIndex the index in the array
   * @return the value at the index in the array
   * @throws ArrayIndexOutOfBoundsException if the index is less than zero or not less than the size of the array
   */
  public long get(long theIndex) {
    assertNotDisposed();

    if (theIndex < 0 || theIndex >= mSize) {
      throw new ArrayIndexOutOfBoundsException(String.format("%s : %s",theIndex, mSize));
    }

    return mBuffer.getLong(offset(theIndex));
  }

  private void assertNotDisposed() {
    Preconditions.checkState(!mDisposed, "Cannot used a deallocated array");
  }

  protected long address() {
    return mBuffer.address();
  }

  /**
   * Skips the 8-byte size header. For example, index 2 maps to 8 + 16 = 24.
   */
  private static long offset(long theIndex) {
    return 8 + (theIndex << 3);
  }

  /**
   * Set the specified value at the specified index
   * @param theIndex the index to set
   * @param theValue the value to set at the given index
   * @throws ArrayIndexOutOfBoundsException if the index is negative or not less than the array size
   */
  public void set(long theIndex, long theValue) {
    assertNotDisposed();

    if (theIndex < 0 || theIndex >= mSize) {
      throw new ArrayIndexOutOfBoundsException(String.format("%s : %s",theIndex, mSize));
    }

    mBuffer.setLong(offset(theIndex), theValue);
  }

  /**
   * Set all of the array elements to zero
   */
  public void clear() {
    assertNotDisposed();
    // Only the element region is zeroed. The header, and so the stored size, is kept.
    mBuffer.setZero(offset(0), mSize << 3);
  }

  /**
   * The actual array length
   * @return the size of the array
   */
  public long length() {
    assertNotDisposed();

    return mSize;
  }

  /**
   * Return an iterator for all of the elements in this long array
   * @return the iterator
   */
  public LongIterator iterator() {
    assertNotDisposed();

    if (mSize == 0) {
      return LongIterators.emptyIterator();
    }

    return new LongIteratorImpl(this);
  }

  @Override
  public int hashCode() {
    return mBuffer.hashCode();
  }

  @Override
  public boolean equals(Object theObj) {

    if (theObj == this) {
      return true;
    }
    else if (theObj == null) {
      return false;
    }
    else if (theObj instanceof OffHeapLongArray) {

      OffHeapLongArray aArray = (OffHeapLongArray) theObj;

      if (mSize != aArray.mSize) {
        return false;
      }

      // The sizes are already known to be equal, so the other iterator cannot run out first.
      for(LongIterator aIter = iterator(), aOtherIter = aArray.iterator(); aIter.hasNext(); ) {
         if (aIter.next() != aOtherIter.next()) {
           return false;
         }
      }

      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public String toString() {
    return String.format("LongArray[%s]", mSize);
  }


  String debugString() {

    StringBuilder aBuilder = new StringBuilder("LongArray[");

    aBuilder.append(mSize).append("](");

    for(long i = 0; i < mSize; i++) {
      if (i != 0)
        aBuilder.append(", ");

      aBuilder.append(get(i));
    }

    aBuilder.append(")");

    return aBuilder.toString();
  }

  @Override
  public void dispose() {
    // Calling dispose more than once is harmless. After it, every method that calls
    // assertNotDisposed throws IllegalStateException.
    if (mDisposed)
      return;

    mDisposed = true;

    mBuffer.dispose();
  }

  private static final class LongIteratorImpl implements LongIterator {

    private final OffHeapLongArray mAddress;
    private final long mSize;
    private long mIndex = 0;

    private LongIteratorImpl(OffHeapLongArray theArray) {
      mAddress = theArray;
      // The length is captured once. next() goes through get(), so it throws if the array is
      // disposed partway through iteration.
      mSize = theArray.length();
    }

    @Override
    public boolean hasNext() {
      return mIndex < mSize;
    }

    @Override
    public long next() {
      return mAddress.get(mIndex++);
    }
  }
}
