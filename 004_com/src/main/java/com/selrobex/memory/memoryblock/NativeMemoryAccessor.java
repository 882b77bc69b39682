/*
 * Reads and writes primitive values and copies data in native memory at addresses given as offsets
 * from a fixed base. Single bytes and booleans go straight to the system native-memory accessor.
 * Multi-byte values go through ByteOrderUtil with a byte accessor and the byte order chosen at
 * construction. The copy methods rebase their in-region address arguments the same way before
 * delegating.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

/**
 * Pointer to memory located in direct memory region.
 * Pointer objects and fields of these classes located in heap.
 */
public final class NativeMemoryAccessor implements MemoryAccessor {
    /**
     * Absolute native address of offset zero; every in-region address argument below is added to
     * it. Example: with base B, getInt(8) reads the four bytes at B + 8 through B + 11.
     */
    private final long mBaseAddress;
    /**
     * Byte order for every multi-byte read and write; single-byte and boolean accesses do not use
     * it.
     */
    private final boolean mUseBigEndian;

    /**
     * The base and offsets are not checked in this class, so callers must keep each offset plus
     * access length inside the region that starts at the base.
     */
    public NativeMemoryAccessor(final long theBaseAddress,
                                final boolean theUseBigEndian) {
        mUseBigEndian = theUseBigEndian;
        mBaseAddress = theBaseAddress;
    }

    @Override
    public boolean isBigEndian() {
        return mUseBigEndian;
    }

    @Override
    public boolean getBoolean(long theAddress) {
        return SystemMemoryAccessor.NATIVE_MEMORY.getBoolean(mBaseAddress + theAddress);
    }

    @Override
    public void putBoolean(long theAddress, boolean theValue) {
        SystemMemoryAccessor.NATIVE_MEMORY.putBoolean(mBaseAddress + theAddress, theValue);
    }

    @Override
    public byte getByte(long theAddress) {
        return SystemMemoryAccessor.NATIVE_MEMORY.getByte(mBaseAddress + theAddress);
    }

    @Override
    public void putByte(long theAddress, byte theValue) {
        SystemMemoryAccessor.NATIVE_MEMORY.putByte(mBaseAddress + theAddress, theValue);
    }

    /**
     * This and the other multi-byte accessors follow one pattern: rebase the address, then give
     * ByteOrderUtil the byte accessor, the native memory and mUseBigEndian.
     */
    @Override
    public char getChar(long theAddress) {
        return ByteOrderUtil.readChar(
                ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                SystemMemoryAccessor.NATIVE_MEMORY,
                mBaseAddress + theAddress,
                mUseBigEndian);
    }

    @Override
    public void putChar(long theAddress, char theValue) {
        ByteOrderUtil.writeChar(
                ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                SystemMemoryAccessor.NATIVE_MEMORY,
                mBaseAddress + theAddress,
                theValue,
                mUseBigEndian);
    }

    @Override
    public short getShort(long theAddress) {
        return ByteOrderUtil.readShort(
                ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                SystemMemoryAccessor.NATIVE_MEMORY,
                mBaseAddress + theAddress,
                mUseBigEndian);
    }

    @Override
    public void putShort(long theAddress, short theValue) {
        ByteOrderUtil.writeShort(
                ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                SystemMemoryAccessor.NATIVE_MEMORY,
                mBaseAddress + theAddress,
                theValue,
                mUseBigEndian);
    }

    @Override
    public int getInt(long theAddress) {
        return ByteOrderUtil.readInt(
                ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                SystemMemoryAccessor.NATIVE_MEMORY,
                mBaseAddress + theAddress,
                mUseBigEndian);
    }

    @Override
    public void putInt(long theAddress, int theValue) {
        ByteOrderUtil.writeInt(
                ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                SystemMemoryAccessor.NATIVE_MEMORY,
                mBaseAddress + theAddress,
                theValue,
                mUseBigEndian);
    }

    /**
     * Floats and doubles also go through ByteOrderUtil, so they follow the same byte order setting
     * as the integer types.
     */
    @Override
    public float getFloat(long theAddress) {
        return ByteOrderUtil.readFloat(
                ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                SystemMemoryAccessor.NATIVE_MEMORY,
                mBaseAddress + theAddress,
                mUseBigEndian);
    }

    @Override
    public void putFloat(long theAddress, float theValue) {
        ByteOrderUtil.writeFloat(
                ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                SystemMemoryAccessor.NATIVE_MEMORY,
                mBaseAddress + theAddress,
                theValue,
                mUseBigEndian);
    }

    @Override
    public long getLong(long theAddress) {
        return ByteOrderUtil.readLong(
                ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                SystemMemoryAccessor.NATIVE_MEMORY,
                mBaseAddress + theAddress,
                mUseBigEndian);
    }

    @Override
    public void putLong(long theAddress, long theValue) {
        ByteOrderUtil.writeLong(
                ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                SystemMemoryAccessor.NATIVE_MEMORY,
                mBaseAddress + theAddress,
                theValue,
                mUseBigEndian);
    }

    @Override
    public double getDouble(long theAddress) {
        return ByteOrderUtil.readDouble(
                ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                SystemMemoryAccessor.NATIVE_MEMORY,
                mBaseAddress + theAddress,
                mUseBigEndian);
    }

    @Override
    public void putDouble(long theAddress, double theValue) {
        ByteOrderUtil.writeDouble(
                ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                SystemMemoryAccessor.NATIVE_MEMORY,
                mBaseAddress + theAddress,
                theValue,
                mUseBigEndian);
    }

    /**
     * Both source and destination are offsets into this region, so the copy stays within memory
     * addressed from the same base.
     */
    @Override
    public void copyMemory(long theSrcAddress, long theDstAddress, long lengthBytes) {
        SystemMemoryAccessor.NATIVE_MEMORY.copyMemory(
                mBaseAddress + theSrcAddress,
                mBaseAddress + theDstAddress,
                lengthBytes);
    }

    /**
     * Only the native destination is rebased; theOffset is a position in the Java array.
     */
    @Override
    public void copyFromByteArray(byte[] theSourceArray, int theOffset, long theDstAddress, int theLength) {
        SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(theSourceArray, theOffset, mBaseAddress + theDstAddress, theLength);
    }

    @Override
    public void copyFromLongArray(long[] theSourceArray, int theOffset, long theDstAddress, int theLength) {
        SystemMemoryAccessor.NATIVE_MEMORY.copyFromLongArray(theSourceArray, theOffset, mBaseAddress + theDstAddress, theLength);
    }

    @Override
    public void copyToByteArray(long theSrcAddress, byte[] theDstArray, int theDstOffset, int theLength) {
        SystemMemoryAccessor.NATIVE_MEMORY.copyToByteArray(mBaseAddress + theSrcAddress, theDstArray, theDstOffset, theLength);
    }

    /**
     * Unlike copyToByteArray, the array comes first and the offset and length are longs; only the
     * native source address is rebased.
     */
    @Override
    public void copyToLongArray(long[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
        SystemMemoryAccessor.NATIVE_MEMORY.copyToLongArray(theDstArray, mBaseAddress + theSrcAddress, theDstOffset, theLength);
    }

    @Override
    public void copyToCharArray(char[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
        SystemMemoryAccessor.NATIVE_MEMORY.copyToCharArray(theDstArray, mBaseAddress + theSrcAddress, theDstOffset, theLength);
    }

    /**
     * Unlike copyMemory, only the source is rebased. theDstAddress is used as an absolute native
     * address, so it may point outside this region.
     */
    @Override
    public void copyToNativeMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
        SystemMemoryAccessor.NATIVE_MEMORY.copyMemory(mBaseAddress + theSrcAddress, theDstAddress, theLengthBytes);
    }

    @Override
    public void setMemory(long theAddress, long theLengthBytes, byte theValue) {
        // Example: setMemory(0, 16, (byte) 0) writes zero to the first 16 bytes after the base.
        SystemMemoryAccessor.NATIVE_MEMORY.setMemory(mBaseAddress + theAddress, theLengthBytes, theValue);
    }
}
