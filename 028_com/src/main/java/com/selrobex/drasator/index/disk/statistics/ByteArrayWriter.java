/*
 * Fixed-capacity writer into a byte array allocated once in the constructor. Every write lands at
 * mPosition and advances it, and multibyte values use the platform's native byte order, except
 * writeLongB, which always writes big-endian. asArray hands out the backing array, and
 * RocksCharacteristicSets uses this class to serialize one key and one value outside a batch
 * buffer.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.impl.AbstractByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.batches.BatchByteWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ByteArrayWriter extends AbstractByteWriter implements BatchByteWriter {

	/**
	 * The bytes
	 */
	protected byte[] mBytes;

	/**
	 * The current position
	 */
	protected int mPosition;

	/**
	 * If big-endian should be used to write multibyte data
	 */
	private static final boolean mUseBigEndian = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN;

	/**
	 * Create a new {@link ByteArrayWriter} around a new byte array of the provided length
	 * @param theLength the length of the array
	 */
	public ByteArrayWriter(int theLength) {
		mBytes = new byte[theLength];
		mPosition = 0;
	}

	/**
	 * Reports the allocated capacity, not how many bytes were written; asArray likewise returns
	 * the full array, so callers size it exactly, as RocksCharacteristicSets does with its
	 * computed key and value sizes.
	 */
	@Override
	public long length() throws IOException {
		return mBytes.length;
	}

	/**
	 * The array never grows, so this is always false; writing past the end throws
	 * IndexOutOfBoundsException from the array access instead.
	 */
	@Override
	public boolean isOverflowed() {
		return false;
	}

	@Override
	public long getPosition() throws IOException {
		return mPosition;
	}

	@Override
	public void setPosition(long thePosition) throws IOException {
		mPosition = (int) thePosition;
	}

	@Override
	public void write(byte[] theData) throws IOException {
		write(theData, 0, theData.length);
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) throws IOException {
		System.arraycopy(theData, theOffset, mBytes, mPosition, theLength);
		mPosition += theLength;
	}


	@Override
	public void writeByte(byte theValue) throws IOException {
		mBytes[mPosition++] = theValue;
	}

	@Override
	public void writeInt(int theValue) throws IOException {
		ByteOrderUtil.writeInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, theValue, mUseBigEndian);
		mPosition += 4;
	}

	@Override
	public void writeVInt(int theValue) throws IOException {
		// VInt and VLong are written at fixed widths of 4 and 8 bytes, the same widths
		// ByteArrayReader reads them with.
		writeInt(theValue);
	}

	@Override
	public void writeLong(long theValue) throws IOException {
		ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, theValue, mUseBigEndian);
		mPosition += 8;
	}

	@Override
	public void writeShort(short theValue) throws IOException {
		ByteOrderUtil.writeShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, theValue, mUseBigEndian);
		mPosition += 2;
	}

	@Override
	public void writeVLong(long theValue) throws IOException {
		writeLong(theValue);
	}

	@Override
	public void writeDouble(double theValue) throws IOException {
		ByteOrderUtil.writeDouble(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, theValue, mUseBigEndian);
		mPosition += 8;
	}

	@Override
	public void writeFloat(float theValue) throws IOException {
		ByteOrderUtil.writeFloat(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, theValue, mUseBigEndian);
		mPosition += 4;
	}

	@Override
	public void writeString(String theValue) throws IOException {
		byte[] bytes = theValue.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length);
		write(bytes);
	}

	public byte[] asArray() {
		return mBytes;
	}


	/**
	 * Big-endian regardless of mUseBigEndian, so 1L becomes seven zero bytes followed by a byte of
	 * value 1; RocksCharacteristicSets writes every key long through this method.
	 */
	@Override
	public void writeLongB(long theValue) {
		ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBytes, mPosition, theValue, true);
		mPosition += 8;
	}
}
