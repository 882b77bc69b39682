/*
 * Treats a Java byte array as addressable memory whose addresses are array indexes. Typed reads
 * and writes turn each index into an Unsafe offset with toNativeAddress, while byte copies and
 * fills use System.arraycopy and Arrays.fill on plain indexes. The array can be swapped with
 * setMemory(byte[]) and dropped with dispose, so one instance may serve several arrays in turn.
 * The Unsafe paths check no bounds; arraycopy and fill do.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

import java.util.Arrays;

public class UnsafeByteArrayMemoryAccessor implements MemoryAccessor {
	/**
	 * Fixed at construction and returned by isBigEndian.
	 */
	private final boolean mIsBigEndian;
	/**
	 * Not final, so setMemory(byte[]) and dispose can replace it; every method reads the current
	 * reference at call time.
	 */
	private byte[] mMemory;

	public UnsafeByteArrayMemoryAccessor(final byte[] memory, boolean isBigEndian) {
		mIsBigEndian = isBigEndian;
		mMemory = memory;
	}

	/**
	 * Points this accessor at another array.
	 */
	public void setMemory(final byte[] theMemory) {
		// The endianness flag stays the same when the array changes.
		mMemory = theMemory;
	}

	@Override
	public boolean isBigEndian() {
		return mIsBigEndian;
	}

	@Override
	public boolean getBoolean(final long theAddress) {
		// Any non-zero byte reads as true, also one with the high bit set.
		return getByte(theAddress) != 0;
	}

	@Override
	public void putBoolean(final long theAddress,
						   final boolean theValue) {
		// Stores exactly 1 or 0, so a value written here reads back unchanged.
		putByte(theAddress, theValue ? (byte) 1 : (byte) 0);
	}

	@Override
	public byte getByte(final long theAddress) {
		return UnsafeUtil.UNSAFE.getByte(mMemory, toNativeAddress(theAddress));
	}

	@Override
	public void putByte(final long theAddress,
						final byte theValue) {
		UnsafeUtil.UNSAFE.putByte(mMemory, toNativeAddress(theAddress), theValue);
	}

	@Override
	public char getChar(final long theAddress) {
		// Unsafe reads the bytes at index and index + 1 with no bounds check, so the index must be
		// at most the length minus 2.
		return UnsafeUtil.UNSAFE.getChar(mMemory, toNativeAddress(theAddress));
	}

	@Override
	public void putChar(final long theAddress,
						final char theValue) {
		UnsafeUtil.UNSAFE.putChar(mMemory, toNativeAddress(theAddress), theValue);
	}

	@Override
	public short getShort(final long theAddress) {
		return UnsafeUtil.UNSAFE.getShort(mMemory, toNativeAddress(theAddress));
	}

	@Override
	public void putShort(final long theAddress,
						 final short theValue) {
		UnsafeUtil.UNSAFE.putShort(mMemory, toNativeAddress(theAddress), theValue);
	}

	@Override
	public int getInt(final long theAddress) {
		// An int at index i spans bytes i to i + 3; in a 16-byte array the largest usable index is
		// 12.
		return UnsafeUtil.UNSAFE.getInt(mMemory, toNativeAddress(theAddress));
	}

	@Override
	public void putInt(final long theAddress,
					   final int theValue) {
		UnsafeUtil.UNSAFE.putInt(mMemory, toNativeAddress(theAddress), theValue);
	}

	@Override
	public float getFloat(final long theAddress) {
		return UnsafeUtil.UNSAFE.getFloat(mMemory, toNativeAddress(theAddress));
	}

	@Override
	public void putFloat(final long theAddress,
						 final float theValue) {
		UnsafeUtil.UNSAFE.putFloat(mMemory, toNativeAddress(theAddress), theValue);
	}

	@Override
	public long getLong(final long theAddress) {
		return UnsafeUtil.UNSAFE.getLong(mMemory, toNativeAddress(theAddress));
	}

	@Override
	public void putLong(final long theAddress,
						final long theValue) {
		UnsafeUtil.UNSAFE.putLong(mMemory, toNativeAddress(theAddress), theValue);
	}

	@Override
	public double getDouble(final long theAddress) {
		return UnsafeUtil.UNSAFE.getDouble(mMemory, toNativeAddress(theAddress));
	}

	@Override
	public void putDouble(final long theAddress,
						  final double theValue) {
		UnsafeUtil.UNSAFE.putDouble(mMemory, toNativeAddress(theAddress), theValue);
	}

	@Override
	public void copyMemory(final long theSrcAddress,
						   final long theDstAddress,
						   final long lengthBytes) {
		// Both offsets refer to the same array, so this moves bytes within it; lengthBytes counts
		// bytes.
		UnsafeUtil.UNSAFE.copyMemory(mMemory, toNativeAddress(theSrcAddress), mMemory, toNativeAddress(theDstAddress), lengthBytes);
	}

	@Override
	public void copyFromByteArray(final byte[] theSourceArray,
								  final int theOffset,
								  final long theDstAddress,
								  final int theLength) {
		// The long address is cast to int and must fit in one; arraycopy throws
		// IndexOutOfBoundsException if the range leaves either array.
		System.arraycopy(theSourceArray, theOffset, mMemory, (int) theDstAddress, theLength);
	}

	@Override
	public void copyFromLongArray(final long[] theSourceArray,
								  final int theOffset,
								  final long theDstAddress,
								  final int theLength) {
		// theOffset is added to the long-array base offset as is, so it counts bytes, not
		// elements, and theLength is a byte count as Unsafe.copyMemory takes. Example: copying the
		// second and third longs needs theOffset 8 and theLength 16.
		UnsafeUtil.UNSAFE.copyMemory(theSourceArray, SystemMemoryAccessor.ARRAY_LONG_BASE_OFFSET + theOffset, mMemory, toNativeAddress(theDstAddress), theLength);
	}

	@Override
	public void copyToByteArray(final long theSrcAddress,
								final byte[] theDstArray,
								final int theDstOffset,
								final int theLength) {
		System.arraycopy(mMemory, (int) theSrcAddress, theDstArray, theDstOffset, theLength);
	}

	@Override
	public void copyToLongArray(final long[] theDstArray,
								final long theSrcAddress,
								final long theDstOffset,
								final long theLength) {
		UnsafeUtil.UNSAFE.copyMemory(mMemory, toNativeAddress(theSrcAddress), theDstArray, SystemMemoryAccessor.ARRAY_LONG_BASE_OFFSET + theDstOffset, theLength);
	}

	@Override
	public void copyToCharArray(final char[] theDstArray,
								final long theSrcAddress,
								final long theDstOffset,
								final long theLength) {
		// Same byte-offset rule as the long copies: writing chars 2 and 3 needs theDstOffset 4 and
		// theLength 4.
		UnsafeUtil.UNSAFE.copyMemory(mMemory, toNativeAddress(theSrcAddress), theDstArray, SystemMemoryAccessor.ARRAY_CHAR_BASE_OFFSET + theDstOffset, theLength);
	}

	@Override
	public void setMemory(final long theAddress,
						  final long theLengthBytes,
						  final byte theValue) {
		// Arrays.fill takes an end index, so the end is theAddress + theLengthBytes. Example:
		// address 4 and length 3 fill indexes 4, 5 and 6, and a zero length fills nothing.
		Arrays.fill(mMemory, (int) theAddress, (int) (theAddress + theLengthBytes), theValue);
	}

	@Override
	public void copyToNativeMemory(final long theSrcAddress,
								   final long theDstAddress,
								   final long theLengthBytes) {
		// The array side is an index and the destination an absolute native address; index and
		// length are both cast to int.
		SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(mMemory, (int) theSrcAddress, theDstAddress, (int) theLengthBytes);
	}

	@Override
	public void dispose() {
		// Dropping the reference lets the array be collected; setMemory(byte[]) must supply a new
		// array before any further access.
		mMemory = null;
	}

	private long toNativeAddress(final long destAddress) {
		// The index times the element scale, plus the array base offset, gives the Unsafe offset.
		// For example, with base 16 and scale 1, index 5 maps to offset 21.
		return SystemMemoryAccessor.ARRAY_BYTE_BASE_OFFSET
				+ SystemMemoryAccessor.ARRAY_BYTE_INDEX_SCALE * destAddress;
	}
}
