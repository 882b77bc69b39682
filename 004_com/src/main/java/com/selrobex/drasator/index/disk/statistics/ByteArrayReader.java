/*
 * Reads primitive values and length-prefixed UTF-8 strings one after another from an in-memory
 * byte array, behind the ByteReader interface. Every read shares one cursor, mPosition. Each call
 * decodes at the cursor and then moves it forward by the width it used, so values must be read
 * back in the same order and widths they were written. Multi-byte values are decoded through
 * ByteOrderUtil, using the byte order fixed once by IS_SYSTEM_BIG_ENDIAN.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ByteArrayReader implements ByteReader {
	protected byte[] mBytes;
	protected int mPosition;
	/**
	 * Static and final, so every reader in the process decodes with the same byte order.
	 */
	private static final boolean mUseBigEndian = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN;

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
		// The long position is narrowed to int because the cursor indexes a Java array.
		mPosition = (int) thePosition;
	}

	public int read(byte[] theData) throws IOException {
		// Nothing checks the bounds here; if fewer than theData.length bytes remain,
		// System.arraycopy throws IndexOutOfBoundsException before the cursor moves.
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
		final int aValue = ByteOrderUtil.readInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, mUseBigEndian);
		mPosition += 4;
		return aValue;
	}

	@Override
	public int readVInt() throws IOException {
		// Uses the same fixed 4-byte encoding as readInt, so the cursor moves by exactly 4.
		return readInt();
	}

	@Override
	public long readLong() throws IOException {
		final long aValue = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, mUseBigEndian);
		mPosition += 8;
		return aValue;
	}

	@Override
	public long readVLong() throws IOException {
		return readLong();
	}

	@Override
	public double readDouble() throws IOException {
		final double aValue = ByteOrderUtil.readDouble(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, mUseBigEndian);
		mPosition += 8;
		return aValue;
	}

	@Override
	public float readFloat() throws IOException {
		final float aValue = ByteOrderUtil.readFloat(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, mUseBigEndian);
		mPosition += 4;
		return aValue;
	}

	@Override
	public short readShort() throws IOException {
		final short aValue = ByteOrderUtil.readShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, mUseBigEndian);
		mPosition += 2;
		return aValue;
	}

	@Override
	public String readString() throws IOException {
		// The string is stored as a 4-byte length followed by that many UTF-8 bytes, so a length
		// of 3 consumes 7 bytes in all.
		int aLength = readInt();
		final byte[] data = new byte[aLength];
		read(data);
		return new String(data, StandardCharsets.UTF_8);
	}
}
