/*
 * Stores the buffer in a heap byte array in big-endian order, and enlarges the array instead of
 * failing when a write or an absolute access runs past its end. It overrides the write and index
 * checks of AbstractLongByteBuffer so that they grow the array by doubling through
 * ensureValidIndex, while reads still check readableBytes. capacity() keeps the length given at
 * construction even after the array grows. Doubles and floats are stored as their raw long and int
 * bits.
 */
package com.selrobex.common.memory.buffer;

import com.google.common.primitives.Ints;

import java.util.Arrays;

final class DynamicMemoryLongByteBuffer extends AbstractLongByteBuffer {

	/**
	 * The array passed to the byte[] constructor is used directly until growth replaces it with a
	 * larger copy, after which the caller's array no longer sees writes.
	 */
	private byte[] mBytes;

	public DynamicMemoryLongByteBuffer(long theLength) {
		// Ints.checkedCast throws IllegalArgumentException for lengths outside the int range.
		this(Ints.checkedCast(theLength));
	}

	public DynamicMemoryLongByteBuffer(int theLength) {
		this(new byte[theLength]);
		// A buffer created by length starts empty: nothing is readable until written.
		writerIndex(0);
	}

	public DynamicMemoryLongByteBuffer(byte[] theBytes) {
		super(theBytes.length);
		mBytes = theBytes;
		// All wrapped bytes start readable: the reader index is 0 and the writer index is at the
		// end.
		writerIndex(theBytes.length);
	}

	@Override
	protected void assertCanWrite(long theLength) {
		if (theLength < 0) {
			throw new IllegalArgumentException("Cannot write negative bytes");
		}

		ensureAccessible();

		// When the fixed capacity is too small, the array is grown instead of throwing, so
		// relative writes can run past the construction length.
		long aWritableBytes = writableBytes();
		if (aWritableBytes < theLength) {
			ensureValidIndex(mWriterIndex, theLength);
		}
	}

	@Override
	protected void assertValidIndex(long theIndex, long theLength) {
		ensureAccessible();
		ensureValidIndex(theIndex, theLength);
	}

	// grows the backing array by doubling until the requested range fits
	private void ensureValidIndex(long theIndex, long theLength) {
		ensureAccessible();
		// Example: with an array of length 10, a request at index 8 for length 8 needs 16, so
		// nextLength becomes 20; an empty array starts from 2.
		if (theIndex + theLength > mBytes.length) {
			long nextLength = Math.max(mBytes.length, 1) << 1;
			while (theIndex + theLength > nextLength) {
				nextLength <<= 1;
			}

			// Arrays.copyOf keeps the existing bytes and zero-fills the new tail; checkedCast
			// throws once the doubled size passes the int range.
			mBytes = Arrays.copyOf(mBytes, Ints.checkedCast(nextLength));
		}
	}

	@Override
	public LongByteBuffer copy(long theIndex, long theLength) {
		// Copies the range into a new array, so the result shares no storage with this buffer.
		return new MemoryLongByteBuffer(Arrays.copyOfRange(mBytes, Ints.checkedCast(theIndex), Ints.checkedCast(theIndex + theLength)));
	}

	@Override
	public LongByteBuffer slice(long theIndex, long theLength) {
		return new SlicedLongByteBuffer(this, theIndex, theLength);
	}

	@Override
	protected void _dispose() {

	}

	@Override
	public void getBytes(long theIndex, byte[] theBytes, int theOffset, int theLength) {
		// assertValidIndex also grows the array, so a read past its end returns zero bytes instead
		// of throwing.
		assertValidIndex(theIndex, theLength);
		assertIndexes(theIndex, theLength, theOffset, theBytes.length);
		System.arraycopy(mBytes, Ints.checkedCast(theIndex), theBytes, theOffset, theLength);
	}

	@Override
	public void getBytes(long theIndex, LongByteBuffer theBytes, int theLength) {
		assertValidIndex(theIndex, theLength);
		assertIndexes(theIndex, theLength, theBytes.writerIndex(), theBytes.writableBytes());
		for (long aIndex = 0; aIndex < theLength; aIndex++) {
			// Reads with getByte, so this buffer's reader index stays put while the target's
			// writer index advances one byte at a time.
			theBytes.writeByte(getByte(theIndex + aIndex));
		}
	}

	@Override
	public LongByteBuffer setBytes(long theIndex, byte[] theBytes, int theOffset, int theLength) {
		// The array grows before the source range is checked, so a rejected offset can still leave
		// the array enlarged.
		ensureValidIndex(theIndex, theLength);
		assertIndexes(theIndex, theLength, theOffset, theBytes.length);
		System.arraycopy(theBytes, theOffset, mBytes, Ints.checkedCast(theIndex), theLength);
		return this;
	}

	@Override
	public LongByteBuffer setBytes(long theIndex, LongByteBuffer theBytes, long theLength) {
		ensureValidIndex(theIndex, theLength);
		if (theLength > theBytes.readableBytes()) {
			throw new IllegalArgumentException(String.format("Write %d bytes, but only %d are available.", theLength, theBytes.readableBytes()));
		}

		for (long aIndex = 0; aIndex < theLength; aIndex++) {
			// Consumes the source through readByte, which advances its reader index by theLength.
			setByte(theIndex + aIndex, theBytes.readByte());
		}

		return this;
	}

	@Override
	protected int _getInt(long theIndex) {
		int aIndex = Ints.checkedCast(theIndex);
		// Masking with 0xff prevents sign extension; bytes 01 02 03 04 give 0x01020304.
		return (mBytes[aIndex] & 0xff) << 24 |
				(mBytes[aIndex + 1] & 0xff) << 16 |
				(mBytes[aIndex + 2] & 0xff) << 8 |
				mBytes[aIndex + 3] & 0xff;
	}

	@Override
	protected double _getDouble(long theIndex) {
		// Goes through getLong, so the range is checked again before _getLong runs.
		return Double.longBitsToDouble(getLong(theIndex));
	}

	@Override
	protected float _getFloat(long theIndex) {
		return Float.intBitsToFloat(getInt(theIndex));
	}

	@Override
	protected long _getLong(long theIndex) {
		int aIndex = Ints.checkedCast(theIndex);
		return ((long)mBytes[aIndex] & 0xff) << 56 |
				((long)mBytes[aIndex + 1] & 0xff) << 48 |
				((long)mBytes[aIndex + 2] & 0xff) << 40 |
				((long)mBytes[aIndex + 3] & 0xff) << 32 |
				((long)mBytes[aIndex + 4] & 0xff) << 24 |
				((long)mBytes[aIndex + 5] & 0xff) << 16 |
				((long)mBytes[aIndex + 6] & 0xff) << 8 |
				(long)mBytes[aIndex + 7] & 0xff;
	}

	@Override
	protected short _getShort(long theIndex) {
		int aIndex = Ints.checkedCast(theIndex);
		// The first byte needs no mask because its sign bits land above bit 15 and the short cast
		// drops them; bytes FF 80 give -128.
		return (short) (mBytes[aIndex] << 8 | mBytes[aIndex + 1] & 0xff);
	}

	@Override
	protected byte _getByte(long theIndex) {
		return mBytes[Ints.checkedCast(theIndex)];
	}

	@Override
	protected void _setLong(long theIndex, long theValue) {
		int aIndex = Ints.checkedCast(theIndex);
		// The most significant byte is written first, matching the order _getLong reads.
		mBytes[aIndex] = (byte)(theValue >>> 56);
		mBytes[aIndex + 1] = (byte)(theValue >>> 48);
		mBytes[aIndex + 2] = (byte)(theValue >>> 40);
		mBytes[aIndex + 3] = (byte)(theValue >>> 32);
		mBytes[aIndex + 4] = (byte)(theValue >>> 24);
		mBytes[aIndex + 5] = (byte)(theValue >>> 16);
		mBytes[aIndex + 6] = (byte)(theValue >>> 8);
		mBytes[aIndex + 7] = (byte) theValue;
	}

	@Override
	protected void _setDouble(long theIndex, double theValue) {
		_setLong(theIndex, Double.doubleToLongBits(theValue));
	}

	@Override
	protected void _setFloat(long theIndex, float theValue) {
		_setInt(theIndex, Float.floatToIntBits(theValue));
	}

	@Override
	protected void _setInt(long theIndex, int theValue) {
		int aIndex = Ints.checkedCast(theIndex);
		mBytes[aIndex] = (byte)(theValue >>> 24);
		mBytes[aIndex + 1] = (byte)(theValue >>> 16);
		mBytes[aIndex + 2] = (byte)(theValue >>> 8);
		mBytes[aIndex + 3] = (byte) theValue;
	}

	@Override
	protected void _setShort(long theIndex, short theValue) {
		int aIndex = Ints.checkedCast(theIndex);
		mBytes[aIndex] = (byte)(theValue >>> 8);
		mBytes[aIndex + 1] = (byte) theValue;
	}

	@Override
	protected void _setByte(long theIndex, byte theValue) {
		mBytes[Ints.checkedCast(theIndex)] = theValue;
	}

}
