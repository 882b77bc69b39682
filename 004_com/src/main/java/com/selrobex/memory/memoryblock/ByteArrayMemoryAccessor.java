/*
 * Reads and writes typed values at int offsets of one byte array. Single bytes and bulk copies go
 * straight to the array. Shorts, ints, longs, floats, doubles and chars go through a ByteBuffer
 * that wraps the same array, so a write through either is seen by the other. setMemory(byte[])
 * replaces both together. Copies to and from long and char arrays go byte by byte in the
 * platform's byte order, whatever order the accessor was given.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A {@link MemoryAccessor} over a byte array through a {@link ByteBuffer} view, for platforms where
 * {@link UnsafeByteArrayMemoryAccessor} can't be used. Addresses are offsets in the array; multi-byte
 * values are stored in the given byte order.
 */
public final class ByteArrayMemoryAccessor implements MemoryAccessor {
	/**
	 * Kept so that setMemory can wrap a new array in the same order.
	 */
	private final boolean mIsBigEndian;
	private byte[] mMemory;
	/**
	 * Backed by mMemory, so it must be replaced whenever mMemory is, as the constructor and
	 * setMemory both do.
	 */
	private ByteBuffer mBuffer;

	public ByteArrayMemoryAccessor(final byte[] theMemory, final boolean theIsBigEndian) {
		mIsBigEndian = theIsBigEndian;
		mMemory = theMemory;
		// The order is set explicitly because a new ByteBuffer is big-endian by default.
		mBuffer = ByteBuffer.wrap(theMemory).order(theIsBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Points this accessor at another array, keeping its byte order.
	 */
	public void setMemory(final byte[] theMemory) {
		mMemory = theMemory;
		mBuffer = ByteBuffer.wrap(theMemory).order(mIsBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
	}

	@Override
	public boolean isBigEndian() {
		return mIsBigEndian;
	}

	@Override
	public byte getByte(final long theAddress) {
		// The address is cast to int, so it must lie within the array; outside it the array access
		// throws ArrayIndexOutOfBoundsException.
		return mMemory[(int) theAddress];
	}

	@Override
	public void putByte(final long theAddress, final byte theValue) {
		mMemory[(int) theAddress] = theValue;
	}

	@Override
	public boolean getBoolean(final long theAddress) {
		// Any non-zero byte reads as true, while putBoolean writes only 1 or 0.
		return getByte(theAddress) != 0;
	}

	@Override
	public void putBoolean(final long theAddress, final boolean theValue) {
		putByte(theAddress, theValue ? (byte) 1 : (byte) 0);
	}

	@Override
	public short getShort(final long theAddress) {
		// Absolute get: it reads at the index without moving the buffer's position, and throws
		// IndexOutOfBoundsException unless index + 2 is at most the array length.
		return mBuffer.getShort((int) theAddress);
	}

	@Override
	public void putShort(final long theAddress, final short theValue) {
		mBuffer.putShort((int) theAddress, theValue);
	}

	@Override
	public int getInt(final long theAddress) {
		return mBuffer.getInt((int) theAddress);
	}

	@Override
	public void putInt(final long theAddress, final int theValue) {
		mBuffer.putInt((int) theAddress, theValue);
	}

	@Override
	public float getFloat(final long theAddress) {
		return mBuffer.getFloat((int) theAddress);
	}

	@Override
	public void putFloat(final long theAddress, final float theValue) {
		mBuffer.putFloat((int) theAddress, theValue);
	}

	@Override
	public long getLong(final long theAddress) {
		return mBuffer.getLong((int) theAddress);
	}

	@Override
	public void putLong(final long theAddress, final long theValue) {
		mBuffer.putLong((int) theAddress, theValue);
	}

	@Override
	public double getDouble(final long theAddress) {
		return mBuffer.getDouble((int) theAddress);
	}

	@Override
	public void putDouble(final long theAddress, final double theValue) {
		mBuffer.putDouble((int) theAddress, theValue);
	}

	@Override
	public char getChar(final long theAddress) {
		return mBuffer.getChar((int) theAddress);
	}

	@Override
	public void putChar(final long theAddress, final char theValue) {
		mBuffer.putChar((int) theAddress, theValue);
	}

	@Override
	public void copyMemory(final long theSrcAddress, final long theDstAddress, final long theLengthBytes) {
		// System.arraycopy copies overlapping ranges of the same array as if through a temporary
		// copy, so source and target may overlap.
		System.arraycopy(mMemory, (int) theSrcAddress, mMemory, (int) theDstAddress, (int) theLengthBytes);
	}

	@Override
	public void copyFromByteArray(final byte[] theSrcArray, final int theSrcOffset, final long theDstAddress, final int theLengthBytes) {
		System.arraycopy(theSrcArray, theSrcOffset, mMemory, (int) theDstAddress, theLengthBytes);
	}

	/**
	 * @param theSrcOffset offset in bytes from the start of the array's elements; the longs are
	 *                     stored in the platform's byte order, as the Unsafe accessors do
	 */
	@Override
	public void copyFromLongArray(final long[] theSrcArray, final int theSrcOffset, final long theDstAddress, final int theLengthBytes) {
		for (int i = 0; i < theLengthBytes; i++) {
			final int aSrcByte = theSrcOffset + i;
			final long aLong = theSrcArray[aSrcByte >> 3];
			// The byte's shift in its long depends on the platform order. For source byte 10, the
			// long is index 1 and the byte is at position 2 within it. That gives shift 16 on
			// little-endian and (7 - 2) * 8 = 40 on big-endian.
			final int aShift = (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 7 - (aSrcByte & 7) : (aSrcByte & 7)) * 8;
			mMemory[(int) theDstAddress + i] = (byte) (aLong >>> aShift);
		}
	}

	@Override
	public void copyToByteArray(final long theSrcAddress, final byte[] theDstArray, final int theDstOffset, final int theLengthBytes) {
		System.arraycopy(mMemory, (int) theSrcAddress, theDstArray, theDstOffset, theLengthBytes);
	}

	/**
	 * @param theDstOffset offset in bytes from the start of the array's elements
	 */
	@Override
	public void copyToLongArray(final long[] theDstArray, final long theSrcAddress, final long theDstOffset, final long theLengthBytes) {
		for (long i = 0; i < theLengthBytes; i++) {
			final long aDstByte = theDstOffset + i;
			final int aIndex = (int) (aDstByte >> 3);
			final int aShift = (int) (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 7 - (aDstByte & 7) : (aDstByte & 7)) * 8;
			// Clears the target byte's 8 bits, then ORs in the source byte masked to 0xFF so that
			// its sign does not set the higher bits. The other bytes of the long are kept.
			theDstArray[aIndex] = (theDstArray[aIndex] & ~(0xFFL << aShift)) | ((mMemory[(int) (theSrcAddress + i)] & 0xFFL) << aShift);
		}
	}

	/**
	 * @param theDstOffset offset in bytes from the start of the array's elements
	 */
	@Override
	public void copyToCharArray(final char[] theDstArray, final long theSrcAddress, final long theDstOffset, final long theLengthBytes) {
		for (long i = 0; i < theLengthBytes; i++) {
			final long aDstByte = theDstOffset + i;
			final int aIndex = (int) (aDstByte >> 1);
			// For destination byte 3: the char index is 1 and the shift is 8 on little-endian, or
			// 0 on big-endian.
			final int aShift = (int) (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 1 - (aDstByte & 1) : (aDstByte & 1)) * 8;
			theDstArray[aIndex] = (char) ((theDstArray[aIndex] & ~(0xFF << aShift)) | ((mMemory[(int) (theSrcAddress + i)] & 0xFF) << aShift));
		}
	}

	@Override
	public void copyToNativeMemory(final long theSrcAddress, final long theDstAddress, final long theLengthBytes) {
		// The array is the source and theDstAddress is a native address, written by the shared
		// native accessor.
		SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(mMemory, (int) theSrcAddress, theDstAddress, (int) theLengthBytes);
	}

	@Override
	public void setMemory(final long theAddress, final long theLengthBytes, final byte theValue) {
		// The end is exclusive: address 4 with length 3 sets bytes 4, 5 and 6.
		Arrays.fill(mMemory, (int) theAddress, (int) (theAddress + theLengthBytes), theValue);
	}

	@Override
	public void dispose() {
		// Any later access throws NullPointerException until setMemory gives an array.
		mMemory = null;
		mBuffer = null;
	}
}
