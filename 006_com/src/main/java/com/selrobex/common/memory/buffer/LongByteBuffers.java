package com.selrobex.common.memory.buffer;

import com.selrobex.common.memory.Memory;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.memory.MemoryPools;
import com.selrobex.common.memory.NotEnoughMemoryException;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

/**
 * Factory methods to construct <code>LongByteBuffer</code> instances.
 */
public final class LongByteBuffers {
    /**
     * A private constructor to prevent instances from being created.
     */
    private LongByteBuffers() {
        // Throwing here means even a reflective call cannot create an instance.
        throw new AssertionError();
    }

    /**
     * A singular empty instance, to prevent needing to spend extra time creating instances.
     */
    private static final LongByteBuffer EMPTY = new MemoryLongByteBuffer(0);

    /**
     * Return a singleton instance of an empty buffer.
     *
     * @return  a byte buffer that is always empty
     */
    public static LongByteBuffer empty() {
        // Every caller gets this same shared instance. Its capacity is zero, so no byte can ever
        // be written into it.
        return EMPTY;
    }

    /**
     * Convert all of the bytes of the underlying buffer into a byte array.
     *
     * @param theBuffer the buffer whose bytes should be copied into an array
     * @return          a byte array containing all of the bytes in the underlying buffer
     */
    public static byte[] toByteArray(LongByteBuffer theBuffer) {
        // Java arrays are indexed by int, so a buffer above Integer.MAX_VALUE bytes cannot fit in
        // one.
        if (theBuffer.capacity() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Buffer length is larger than maxint, cannot copy to array");
        }

        // The array is sized by the readable byte count, not the capacity. checkedCast also throws
        // if that count exceeds the int range.
        byte[] aBytes = new byte[Ints.checkedCast(theBuffer.readableBytes())];

        // Copying starts at the current reader index, so only the readable bytes are copied.
        theBuffer.getBytes(theBuffer.readerIndex(), aBytes);

        return aBytes;
    }

    public static LongByteBuffer dynamicHeap() {
        // The buffer starts with room for 16 bytes.
        return new DynamicMemoryLongByteBuffer(16);
    }

    public static LongByteBuffer dynamicHeap(long theSize) {
        return new DynamicMemoryLongByteBuffer(theSize);
    }

    /**
     * Constructs a heap-backed byte buffer with a specific size
     *
     * @param theSize   the requested size for the buffer
     *
     * @return  a newly created heap backed byte buffer
     */
    public static MemoryLongByteBuffer heap(long theSize) {
        return new MemoryLongByteBuffer(theSize);
    }

    /**
     * Constructs a byte buffer backed by a byte array
     *
     * @param theBuffer the underlying array to back the buffer.
     *
     * @return the buffer
     */
    public static MemoryLongByteBuffer heap(byte[] theBuffer) {
        return new MemoryLongByteBuffer(theBuffer);
    }

    /**
     * Construct an unsafe buffer with a specific length.
     *
     * @param theLength the length of the buffer.
     *
     * @return  a newly created unsafe buffer
     */
    public static OffHeapLongByteBuffer offHeap(long theLength) {
        return offHeap(MemoryPools.system(), theLength);
    }

    /**
     * Construct an unsafe buffer with a specific length.
     *
     * @param theLength the length of the buffer.
     *
     * @return  a newly created unsafe buffer
     */
    public static OffHeapLongByteBuffer offHeap(MemoryPool thePool, long theLength) {
        return offHeap(thePool, theLength, true);
    }

    /**
     * Construct an unsafe buffer with a specific length.
     *
     * @param theLength the length of the buffer.
     *
     * @return a newly created unsafe buffer
     */
    public static OffHeapLongByteBuffer offHeap(MemoryPool thePool, long theLength, boolean theChecked) {
        // This is checked before the pool is touched, so nothing is reserved when off-heap memory
        // cannot be used.
        Preconditions.checkState(Memory.isOffHeapAvailable(), "Unsafe is not available for your system, Unsafe backed buffers cannot be allocated");

        // The shortage is reported as NotEnoughMemoryException before calloc is ever called.
        if (!thePool.canAllocate(theLength)) {
            throw new NotEnoughMemoryException("Cannot allocate an unsafe buffer");
        }

        long aAddress = thePool.calloc(theLength);

        // The pool is handed to the buffer together with the address. theChecked picks the
        // bounds-checked or the unchecked implementation over the same memory.
        return theChecked
               ? new UnsafeLongByteBuffer(thePool, aAddress, theLength)
               : new UncheckedUnsafeLongByteBuffer(thePool, aAddress, theLength);
    }

    /**
     * Construct an unsafe buffer from an existing buffer, registered with a specific memory pool
     *
     * @param thePool   the pool that this buffer should be a part of (used to free the buffer when it disposed)
     * @param theAddress    the pointer to the memory
     * @param theLength the length
     * @return  the buffer
     */
    public static OffHeapLongByteBuffer offHeap(MemoryPool thePool, long theAddress, long theLength) {
        return offHeap(thePool, theAddress, theLength, true);
    }

    /**
     * Construct an unsafe buffer from an existing buffer, registered with a specific memory pool
     *
     * @param thePool   the pool that this buffer should be a part of (used to free the buffer when it disposed)
     * @param theAddress    the pointer to the memory
     * @param theLength the length
     * @return  the buffer
     */
    public static OffHeapLongByteBuffer offHeap(MemoryPool thePool, long theAddress, long theLength, boolean theChecked) {
        // Nothing is allocated here. The caller's address and length are wrapped as they are, and
        // the pool is the one used to free them on dispose.
        return theChecked
               ? new UnsafeLongByteBuffer(thePool, theAddress, theLength)
               : new UncheckedUnsafeLongByteBuffer(thePool, theAddress, theLength);
    }
}
