/*
 * Serves a fixed-size byte array as a sequential ByteReader. Subclasses fill mSegmentBuffer, and
 * callers then read from the current position, which each read moves forward. Multi-byte values
 * are decoded in big- or little-endian order as chosen at construction, and length() is always the
 * buffer size.
 */
package com.selrobex.memory.structure.impl.hashtable.source;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

import java.io.IOException;

abstract class BaseBufferedByteReader implements ByteReader {

	private int mPosition;
	protected final boolean mUseBigEndian;
	private final int mSegmentBytesCount;
	protected final byte[] mSegmentBuffer;

	public BaseBufferedByteReader(boolean theUseBigEndian, int theSegmentBytesCount) {
		mUseBigEndian = theUseBigEndian;

		mSegmentBytesCount = theSegmentBytesCount;
		mSegmentBuffer = new byte[theSegmentBytesCount];
	}

	@Override
	public long length() throws IOException {
		return mSegmentBytesCount;
	}

	@Override
	public long getPosition() throws IOException {
		return mPosition;
	}

	@Override
	public void setPosition(long thePosition) throws IOException {
		// The position is narrowed to an int with no range check, and every later read indexes the
		// buffer from it.
		mPosition = (int) thePosition;
	}

	@Override
	public int read(byte[] theData, int offset, int length) throws IOException {
		// Bulk reads copy only what remains. With a 16-byte buffer at position 10, a request for 8
		// bytes returns 6, and at the end it returns 0.
		int aLen = Math.min(mSegmentBytesCount - mPosition, length);
		System.arraycopy(mSegmentBuffer, mPosition, theData, offset, aLen);
		mPosition += aLen;
		return aLen;
	}

	@Override
	public int readNative(long address, int length) throws IOException {
		// Same clamping as read, but the bytes are copied to a native memory address through
		// SystemMemoryAccessor.
		int aLen = Math.min(mSegmentBytesCount - mPosition, length);
		SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(mSegmentBuffer,
				mPosition, address, aLen);
		mPosition += aLen;
		return aLen;
	}

	@Override
	public int read(byte[] theData) throws IOException {
		return read(theData, 0, theData.length);
	}

	@Override
	public byte readByte() {
		// Nothing is clamped here: reading past the end of the buffer throws
		// ArrayIndexOutOfBoundsException.
		byte aResult = mSegmentBuffer[mPosition];
		mPosition++;
		return aResult;
	}

	@Override
	public int readInt() {
		int aResult = ByteOrderUtil.readInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR,
				mSegmentBuffer, mPosition, mUseBigEndian);
		mPosition += Integer.BYTES;
		return aResult;
	}

	@Override
	public int readVInt() throws IOException {
		// This is not a variable-length encoding; it always reads a plain 4-byte int.
		return readInt();
	}

	@Override
	public long readLong() {
		long aResult = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR,
				mSegmentBuffer, mPosition, mUseBigEndian);
		mPosition += Long.BYTES;
		return aResult;
	}

	@Override
	public long readVLong() throws IOException {
		// It reads a plain fixed 8-byte long, the same as readLong.
		return readLong();
	}

	@Override
	public double readDouble() throws IOException {
		double aResult = ByteOrderUtil.readDouble(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR,
				mSegmentBuffer, mPosition, mUseBigEndian);
		mPosition += Double.BYTES;
		return aResult;
	}

	@Override
	public float readFloat() throws IOException {
		float aResult = ByteOrderUtil.readFloat(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR,
				mSegmentBuffer, mPosition, mUseBigEndian);
		mPosition += Float.BYTES;
		return aResult;
	}

	@Override
	public short readShort() throws IOException {
		short aResult = ByteOrderUtil.readShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR,
				mSegmentBuffer, mPosition, mUseBigEndian);
		mPosition += Short.BYTES;
		return aResult;
	}

	@Override
	public String readString() throws IOException {
		// This reader supports no strings.
		throw new UnsupportedOperationException("");
	}

}
