package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.selrobex.common.memory.buffer.LongByteBuffers;
import com.selrobex.common.memory.buffer.OffHeapLongByteBuffer;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * Off-heap array which stores serialized objects off the heap.  It is recommended to use a flyweight object with this
 * array class to facilitate memory re-use.
 */
public final class OffHeapObjectArray<T> implements OffHeapArray<T> {

  /**
   * The header starts with an 8-byte element count, and the set-bit field follows at
   * OFFSET_HEADER.
   */
  private static final long FIELD_ARRAYSIZE_SIZE = 8L;

  static final long OFFSET_HEADER = FIELD_ARRAYSIZE_SIZE;

  private final long mSize;

  private final OffHeapLongByteBuffer mBuffer;

  private final ObjectSerializer<T> mSerializer;

  private final long mHeaderLength;

  private boolean mDisposed = false;

  private final MemoryPool mMemoryPool;

  private OffHeapObjectArray(OffHeapLongByteBuffer thePtr, ObjectSerializer<T> theSerializer, MemoryPool thePool) {
    mSerializer = theSerializer;
    mBuffer = thePtr;
    // The size is read back from memory rather than passed in, so it must be written before the
    // constructor runs.
    mSize = Memory.getLong(thePtr.address());
    mHeaderLength = headerLength(mSize);
    mMemoryPool = thePool;
  }

  static <T> OffHeapObjectArray<T> create(ObjectSerializer<T> theSerializer, long theSize) {
    return create(MemoryPools.system(), theSerializer, theSize);
  }

  static <T> OffHeapObjectArray<T> create(MemoryPool thePool, ObjectSerializer<T> theSerializer, long theSize) {

    Preconditions.checkArgument(theSize > 0);

    final long aSize = memoryRequired(theSize, theSerializer.size());

    // The allocation is zeroed, so every set bit starts clear and get() returns null until a slot
    // is written.
    final long aAddress = thePool.calloc(aSize);

    Memory.putLong(aAddress, theSize);

    return new OffHeapObjectArray<T>(LongByteBuffers.offHeap(thePool, aAddress, aSize, false), theSerializer, thePool);
  }

  static <T> OffHeapObjectArray<T> view(MemoryPool thePool, ObjectSerializer<T> theSerializer, long theAddress) {
    final long aSize = Memory.getLong(theAddress);

    return new OffHeapObjectArray<T>(LongByteBuffers.offHeap(thePool, theAddress, memoryRequired(aSize, theSerializer.size()), false), theSerializer, thePool);
  }

  /**
   * Return the number of bytes required for a new array with the specified number of elements
   *
   * If your array exceeds 8 exabytes then the behavior should be treated as undefined.
   * <pre>
   * &lt;array data&gt; = size * objectSize
   * &lt;header&gt; = SIZE_FIELD + floor( size / 8 ) + 1
   * &lt;total&gt; = &lt;header&gt; + &lt;array data&gt;
   * </pre>
   *
   * @param theNumElements the number of elements in the array
   * @param theElementSize the size of each element in the array
   *
   * @return the size in bytes required for an off-heap array with the specified number of elements
   */
  static long memoryRequired(long theNumElements, long theElementSize) {
    // For example, 10 elements of 8 bytes need headerLength(10) = 10 plus 80 bytes of data, 90
    // bytes in total.
    final long aArraySize = theNumElements * theElementSize;

    final long aHeaderSize = headerLength(theNumElements);

    return aHeaderSize + aArraySize;
  }

  /**
   *
   * @param theNumElements The number of elements in the array
   * @return the header length of the table
   */
  static long headerLength(long theNumElements) {

    // add 8 to store the size of the array and then 1 for each set of 8 elements as a bit-field for which elements in the array are set and which are not
    // set
    return FIELD_ARRAYSIZE_SIZE + (theNumElements >> 3) + 1;
  }

  @Override
  public long address() {
    return mBuffer.address();
  }

  final MemoryPool getMemoryPool() {
    return mMemoryPool;
  }

  final ObjectSerializer<T> getSerializer() {
    return mSerializer;
  }

  void clear() {
    // Zeroes the bit field and all element data but keeps the size field, so the length survives.
    mBuffer.setZero(OFFSET_HEADER, memoryRequired(mSize, mSerializer.size()) - OFFSET_HEADER);
  }

  @Override
  public T get(long theIndex) {
    assertNotDisposed();

    if (theIndex < 0 || theIndex >= mSize) {
      throw new ArrayIndexOutOfBoundsException(String.format("%s : %s", theIndex, mSize));
    }

    // A clear bit means null, whatever bytes the slot happens to hold.
    if (!isSet(theIndex)) {
      return null;
    }

    // The slice covers exactly one element, with its indexes set so the serializer reads from the
    // slot's start.
    return mSerializer.read(mBuffer.slice(offset(theIndex), mSerializer.size()).readerIndex(0).writerIndex(mSerializer.size()));
  }

  boolean isSet(long theIndex) {
    // Index 13 maps to byte OFFSET_HEADER + 1, bit 5. Neither isSet nor markSet checks bounds, so
    // callers must.
    final long aHeaderOffset = OFFSET_HEADER + (theIndex >> 3); // divide by 8
    final long aByteOffset = theIndex % 8;

    byte aByte = mBuffer.getByte(aHeaderOffset);

    return ((aByte & (1L << aByteOffset)) == 0 ? false : true);
  }

  void markSet(long theIndex, boolean theSet) {
    final long aHeaderOffset = OFFSET_HEADER + (theIndex >> 3); // divide by 8
    final long aByteOffset = theIndex % 8;

    byte aByte = mBuffer.getByte(aHeaderOffset);

    if (theSet) {
      aByte |= (1 << aByteOffset);
    }
    else {
      aByte &= ~(1 << aByteOffset); // make sure the correct bit is not set
    }

    mBuffer.setByte(aHeaderOffset, aByte);
  }

  @Override
  public T get(long theIndex, T theInterface) {
    assertNotDisposed();

    if (theIndex < 0 || theIndex >= mSize) {
      throw new ArrayIndexOutOfBoundsException(String.format("%s : %s", theIndex, mSize));
    }

    // The flyweight check comes before the set check, so a non-flyweight argument fails even for
    // an unset slot.
    if (!(theInterface instanceof MemoryFlyweight)) {
      throw new IllegalArgumentException("Parameter is not a flyweight object");
    }

    if (!isSet(theIndex)) {
      return null;
    }

    ((MemoryFlyweight) theInterface).setAddress(address(theIndex));


    return theInterface;
  }

  long address(long theIndex) {
      // The absolute address is base + header + elementSize * index.
      return mBuffer.address() + offset(theIndex);
  }

  private long offset(long theIndex) {
    return mHeaderLength + (mSerializer.size() * theIndex);
  }

  @Override
  public void set(long theIndex, T theValue) {

    assertNotDisposed();

    if (theIndex < 0 | theIndex >= mSize) {
      throw new ArrayIndexOutOfBoundsException(String.format("%s : %s", theIndex, mSize));
    }

    final long aOffset = offset(theIndex);

    // A non-null value is serialized and marks the slot set. A null value zeroes the slot and
    // clears its bit, so get() will return null.
    if (theValue != null) {
      final LongByteBuffer aSlice = mBuffer.slice(aOffset, mSerializer.size());

      // Resets the writer index so the serializer writes from the start of the slot.
      aSlice.writerIndex(0);

      mSerializer.write(theValue, aSlice);

      markSet(theIndex, true);
    }
    else {
      mBuffer.setZero(aOffset, mSerializer.size());

      markSet(theIndex, false);
    }
  }

  @Override
  public long length() {
    return mSize;
  }

  @Override
  public Iterator<T> iterator() {
    assertNotDisposed();

    if (mSize == 0) {
      return java.util.Collections.emptyIterator();
    }

    return new OffHeapArrayIterator<T>(this);
  }

  @Override
  public int hashCode() {
    // Only the size is hashed. This stays consistent with equals, since equal arrays always have
    // equal sizes.
    return Objects.hashCode(mSize);
  }

  @Override
  public boolean equals(Object theObj) {

    if (theObj == this) {
      return true;
    }
    else if (theObj == null) {
      return false;
    }
    else if (theObj instanceof OffHeapObjectArray) {

      OffHeapObjectArray aArray = (OffHeapObjectArray) theObj;

      if (mSize != aArray.mSize) {
        return false;
      }

      for (Iterator aIter = iterator(), aOtherIter = aArray.iterator(); aIter.hasNext();) {
        // Unset slots read as null on both sides and compare equal.
        if (!Objects.equal(aIter.next(), aOtherIter.next())) {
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
    return String.format("ObjectArray[%s]", mSize);
  }

  @Override
  public void dispose() {
    if (mDisposed)
      return;

    mDisposed = true;

    mBuffer.dispose();
  }

  private void assertNotDisposed() {
    if (mDisposed) {
      throw new IllegalStateException("Cannot use disposed array");
    }
  }



  // shift the data after this index down by one slot, moving the set bits along with it
  void remove(long theIndex) {
    final long aObjSize = mSerializer.size();
    final long aOffset = mBuffer.address() + offset(theIndex);
    // For a length of 5 with index 1, this copies the 3 slots after it. The length stays the same,
    // and the last slot keeps its previous bytes and set bit.
    final long aMemLeft = (length() - (theIndex + 1)) * aObjSize;
    Memory.copyMemory(aOffset + aObjSize, aOffset, aMemLeft);

    for (long i = theIndex + 1; i < length(); ++i) {
      markSet(i - 1, isSet(i));
    }
  }
}
