/*
 * Gives the memory layer access through sun.misc.Unsafe: typed reads and writes at absolute native
 * addresses, bulk copies between native memory and Java arrays, and byte access to any object at
 * an Unsafe offset. Multi-byte values use the platform's byte order, and isBigEndian reports that
 * order so callers can convert. The class keeps no state, and its private constructor makes
 * NATIVE_MEMORY the only instance. No method checks bounds or addresses; each caller must pass
 * memory it owns and lengths that fit.
 */
package com.selrobex.memory.accessor.impl;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.MemoryAccessor;

import java.nio.ByteOrder;

/**
 * Access to native memory at absolute addresses through {@code sun.misc.Unsafe}, in the platform's
 * byte order. As a {@link ByteAccessor} it reads and writes bytes of any object at an Unsafe offset
 * (or of native memory, with a null object and an absolute address).
 */
public final class SystemMemoryAccessor implements MemoryAccessor, ByteAccessor<Object> {
    /**
     * The only instance; it holds no state, so every caller can share it.
     */
    public static final SystemMemoryAccessor NATIVE_MEMORY = new SystemMemoryAccessor();

    /**
     * The Unsafe offsets of the first element of byte, long and char arrays, and the size of a byte
     * array element.
     */
    public static final long ARRAY_BYTE_BASE_OFFSET = UnsafeUtil.UNSAFE.arrayBaseOffset(byte[].class);
    /**
     * Bytes per byte[] element as Unsafe reports it; the copy methods below do not use it and add
     * offsets as plain byte counts.
     */
    public static final long ARRAY_BYTE_INDEX_SCALE = UnsafeUtil.UNSAFE.arrayIndexScale(byte[].class);
    public static final long ARRAY_LONG_BASE_OFFSET = UnsafeUtil.UNSAFE.arrayBaseOffset(long[].class);
    public static final long ARRAY_CHAR_BASE_OFFSET = UnsafeUtil.UNSAFE.arrayBaseOffset(char[].class);

    /**
     * Read once at class load; the platform order cannot change while the JVM runs.
     */
    private static final boolean BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    private SystemMemoryAccessor() {
    }

    @Override
    public byte getByte(final Object theResource, final long theOffset) {
        // With a null resource the offset is an absolute address. With an object it is counted
        // from the object's start, for example ARRAY_BYTE_BASE_OFFSET + 5 for element 5 of a byte
        // array.
        return UnsafeUtil.UNSAFE.getByte(theResource, theOffset);
    }

    @Override
    public void putByte(final Object theResource, final long theOffset, final byte theValue) {
        UnsafeUtil.UNSAFE.putByte(theResource, theOffset, theValue);
    }

    @Override
    public byte getByte(final long theAddress) {
        return UnsafeUtil.UNSAFE.getByte(theAddress);
    }

    @Override
    public void putByte(final long theAddress, final byte theValue) {
        UnsafeUtil.UNSAFE.putByte(theAddress, theValue);
    }

    @Override
    public short getShort(final long theAddress) {
        // Two bytes in native order, not converted.
        return UnsafeUtil.UNSAFE.getShort(theAddress);
    }

    @Override
    public void putShort(final long theAddress, final short theValue) {
        UnsafeUtil.UNSAFE.putShort(theAddress, theValue);
    }

    @Override
    public int getInt(final long theAddress) {
        return UnsafeUtil.UNSAFE.getInt(theAddress);
    }

    @Override
    public void putInt(final long theAddress, final int theValue) {
        UnsafeUtil.UNSAFE.putInt(theAddress, theValue);
    }

    @Override
    public float getFloat(final long theAddress) {
        return UnsafeUtil.UNSAFE.getFloat(theAddress);
    }

    @Override
    public void putFloat(final long theAddress, final float theValue) {
        UnsafeUtil.UNSAFE.putFloat(theAddress, theValue);
    }

    @Override
    public long getLong(final long theAddress) {
        return UnsafeUtil.UNSAFE.getLong(theAddress);
    }

    @Override
    public void putLong(final long theAddress, final long theValue) {
        UnsafeUtil.UNSAFE.putLong(theAddress, theValue);
    }

    @Override
    public double getDouble(final long theAddress) {
        return UnsafeUtil.UNSAFE.getDouble(theAddress);
    }

    @Override
    public void putDouble(final long theAddress, final double theValue) {
        UnsafeUtil.UNSAFE.putDouble(theAddress, theValue);
    }

    @Override
    public boolean getBoolean(final long theAddress) {
        // Any nonzero byte reads as true; putBoolean stores only 1 or 0.
        return getByte(theAddress) != 0;
    }

    @Override
    public void putBoolean(final long theAddress, final boolean theValue) {
        putByte(theAddress, theValue ? (byte) 1 : (byte) 0);
    }

    @Override
    public char getChar(final long theAddress) {
        return UnsafeUtil.UNSAFE.getChar(theAddress);
    }

    @Override
    public void putChar(final long theAddress, final char theValue) {
        UnsafeUtil.UNSAFE.putChar(theAddress, theValue);
    }

    @Override
    public void copyMemory(final long theSrcAddress, final long theDstAddress, final long theLengthBytes) {
        UnsafeUtil.UNSAFE.copyMemory(theSrcAddress, theDstAddress, theLengthBytes);
    }

    @Override
    public void copyFromByteArray(final byte[] theSrcArray, final int theSrcOffset, final long theDstAddress, final int theLengthBytes) {
        // The source is given as array plus offset and the destination as a null object plus
        // absolute address, which lets one Unsafe call copy from the heap to native memory.
        UnsafeUtil.UNSAFE.copyMemory(theSrcArray, ARRAY_BYTE_BASE_OFFSET + theSrcOffset, null, theDstAddress, theLengthBytes);
    }

    /**
     * @param theSrcOffset offset in bytes from the start of the array's elements
     */
    @Override
    public void copyFromLongArray(final long[] theSrcArray, final int theSrcOffset, final long theDstAddress, final int theLengthBytes) {
        // The offset is in bytes, not elements: to start at element 2, pass 16.
        UnsafeUtil.UNSAFE.copyMemory(theSrcArray, ARRAY_LONG_BASE_OFFSET + theSrcOffset, null, theDstAddress, theLengthBytes);
    }

    @Override
    public void copyToByteArray(final long theSrcAddress, final byte[] theDstArray, final int theDstOffset, final int theLengthBytes) {
        UnsafeUtil.UNSAFE.copyMemory(null, theSrcAddress, theDstArray, ARRAY_BYTE_BASE_OFFSET + theDstOffset, theLengthBytes);
    }

    /**
     * @param theDstOffset offset in bytes from the start of the array's elements
     */
    @Override
    public void copyToLongArray(final long[] theDstArray, final long theSrcAddress, final long theDstOffset, final long theLengthBytes) {
        // To fill from element 1 onward, pass theDstOffset 8, since each long takes eight bytes.
        UnsafeUtil.UNSAFE.copyMemory(null, theSrcAddress, theDstArray, ARRAY_LONG_BASE_OFFSET + theDstOffset, theLengthBytes);
    }

    /**
     * @param theDstOffset offset in bytes from the start of the array's elements
     */
    @Override
    public void copyToCharArray(final char[] theDstArray, final long theSrcAddress, final long theDstOffset, final long theLengthBytes) {
        // Chars take two bytes each, so element 3 starts at theDstOffset 6.
        UnsafeUtil.UNSAFE.copyMemory(null, theSrcAddress, theDstArray, ARRAY_CHAR_BASE_OFFSET + theDstOffset, theLengthBytes);
    }

    @Override
    public void copyToNativeMemory(final long theSrcAddress, final long theDstAddress, final long theLengthBytes) {
        // Native to native is the same operation as copyMemory.
        copyMemory(theSrcAddress, theDstAddress, theLengthBytes);
    }

    @Override
    public void setMemory(final long theAddress, final long theLengthBytes, final byte theValue) {
        // Sets theLengthBytes bytes starting at theAddress to theValue; a value of 0 clears the
        // range.
        UnsafeUtil.UNSAFE.setMemory(theAddress, theLengthBytes, theValue);
    }

    @Override
    public boolean isBigEndian() {
        // The native order from above, which callers compare against the order they need before
        // swapping bytes.
        return BIG_ENDIAN;
    }
}
