/*
 * Sequential reader over an in-memory byte array. Each read starts at mPosition and advances it by
 * the width read, multibyte values use the platform's native byte order, and strings are a 4-byte
 * length followed by that many UTF-8 bytes, the same layout ByteArrayWriter.writeString produces.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ByteArrayReader implements ByteReader {

	/**
	 * The bytes
	 */
	public byte[] mBytes;

	/**
	 * The current position
	 */
	public int mPosition;

	/**
	 * If big-endian should be used to read multibyte data
	 */
	private static final boolean mUseBigEndian = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN;

	/**
	 * Create a new {@link ByteArrayReader} around the provided byte array
	 * @param theBytes the bytes to read
	 */
	public ByteArrayReader(byte[] theBytes) {
		mBytes = theBytes;
		mPosition = 0;
	}

	@Override
	public long length() throws IOException {
		return mBytes.length;
	}

	@Override
	public long getPosition() throws IOException {
		return mPosition;
	}

	@Override
	public void setPosition(long thePosition) throws IOException {
		// The long position is cast to int to index the array; no range check is done here, so a
		// bad position fails only on the next read.
		mPosition = (int) thePosition;
	}

	@Override
	public int read(byte[] theData) throws IOException {
		// Fills the whole destination array; if fewer than theData.length bytes remain, arraycopy
		// throws IndexOutOfBoundsException before the position moves.
		System.arraycopy(mBytes, mPosition, theData, 0, theData.length);
		mPosition += theData.length;
		return theData.length;
	}

	@Override
	public byte readByte() throws IOException {
		return mBytes[mPosition++];
	}

	@Override
	public int readInt() throws IOException {
		int aValue = ByteOrderUtil.readInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, mUseBigEndian);
		mPosition += 4;
		return aValue;
	}

	@Override
	public int readVInt() throws IOException {
		// No variable-length encoding is used: a VInt is read as a fixed 4-byte int, and readVLong
		// likewise as an 8-byte long, matching the widths ByteArrayWriter writes.
		return readInt();
	}

	@Override
	public long readLong() throws IOException {
		long aValue = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, mUseBigEndian);
		mPosition += 8;
		return aValue;
	}

	@Override
	public long readVLong() throws IOException {
		return readLong();
	}

	@Override
	public double readDouble() throws IOException {
		double aValue = ByteOrderUtil.readDouble(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, mUseBigEndian);
		mPosition += 8;
		return aValue;
	}

	@Override
	public float readFloat() throws IOException {
		float aValue = ByteOrderUtil.readFloat(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, mUseBigEndian);
		mPosition += 4;
		return aValue;
	}

	@Override
	public short readShort() throws IOException {
		short aValue = ByteOrderUtil.readShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, mUseBigEndian);
		mPosition += 2;
		return aValue;
	}

	@Override
	public String readString() throws IOException {
		// Example: a length of 3 followed by three ASCII bytes yields a 3-character string and
		// moves the position by 7.
		int aLength = readInt();
		byte[] data = new byte[aLength];
		read(data);
		return new String(data, StandardCharsets.UTF_8);
	}
}
