package com.selrobex.common.io;

import java.io.DataOutput;
import java.io.UTFDataFormatException;
import java.util.Arrays;

/**
 * A {@link DataOutput} into a byte array that grows as needed. {@link #data} holds the bytes and
 * {@link #length} counts those written; values are big-endian, as a {@link java.nio.ByteBuffer} reads them.
 */
public final class ByteOutput implements DataOutput {

	/**
	 * The bytes; may be longer than {@link #length}.
	 */
	public byte[] data;

	/**
	 * The number of bytes of {@link #data} written, where the next write goes.
	 */
	public int length;

	/**
	 * An empty output with room for the given number of bytes.
	 */
	public ByteOutput(int theCapacity) {
		this(new byte[theCapacity], 0);
	}

	/**
	 * An output over all the bytes of the array, as if they were written.
	 */
	public ByteOutput(byte[] theData) {
		this(theData, theData.length);
	}

	/**
	 * An output over the array, whose first {@code theLength} bytes count as written.
	 */
	public ByteOutput(byte[] theData, int theLength) {
		data = theData;
		length = theLength;
	}

	/**
	 * Makes room for {@code theCount} more bytes.
	 */
	private void ensure(int theCount) {
		final int aNeeded = length + theCount;
		if (aNeeded > data.length) {
			data = Arrays.copyOf(data, Math.max(aNeeded, data.length * 2));
		}
	}

	/**
	 * The bytes written, in a new array.
	 */
	public byte[] toByteArray() {
		return Arrays.copyOf(data, length);
	}

	/**
	 * Starts over: the next write goes to the start of the array.
	 */
	public void reset() {
		length = 0;
	}

	@Override
	public void write(int theByte) {
		ensure(1);
		data[length++] = (byte) theByte;
	}

	@Override
	public void write(byte[] theBytes) {
		write(theBytes, 0, theBytes.length);
	}

	@Override
	public void write(byte[] theBytes, int theOffset, int theLength) {
		ensure(theLength);
		System.arraycopy(theBytes, theOffset, data, length, theLength);
		length += theLength;
	}

	@Override
	public void writeBoolean(boolean theValue) {
		write(theValue ? 1 : 0);
	}

	@Override
	public void writeByte(int theValue) {
		write(theValue);
	}

	@Override
	public void writeShort(int theValue) {
		ensure(2);
		data[length++] = (byte) (theValue >> 8);
		data[length++] = (byte) theValue;
	}

	@Override
	public void writeChar(int theValue) {
		writeShort(theValue);
	}

	@Override
	public void writeInt(int theValue) {
		ensure(4);
		data[length++] = (byte) (theValue >> 24);
		data[length++] = (byte) (theValue >> 16);
		data[length++] = (byte) (theValue >> 8);
		data[length++] = (byte) theValue;
	}

	@Override
	public void writeLong(long theValue) {
		writeInt((int) (theValue >> 32));
		writeInt((int) theValue);
	}

	@Override
	public void writeFloat(float theValue) {
		writeInt(Float.floatToIntBits(theValue));
	}

	@Override
	public void writeDouble(double theValue) {
		writeLong(Double.doubleToLongBits(theValue));
	}

	/**
	 * The low byte of each char, as {@link DataOutput#writeBytes} says.
	 */
	@Override
	public void writeBytes(String theValue) {
		ensure(theValue.length());
		for (int i = 0; i < theValue.length(); i++) {
			data[length++] = (byte) theValue.charAt(i);
		}
	}

	@Override
	public void writeChars(String theValue) {
		for (int i = 0; i < theValue.length(); i++) {
			writeChar(theValue.charAt(i));
		}
	}

	/**
	 * A two-byte count then the modified UTF-8 bytes, as {@link java.io.DataInput#readUTF} reads them.
	 */
	@Override
	public void writeUTF(String theValue) throws UTFDataFormatException {
		int aCount = 0;
		for (int i = 0; i < theValue.length(); i++) {
			final char c = theValue.charAt(i);
			aCount += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF ? 3 : 2);
		}
		if (aCount > 0xFFFF) {
			throw new UTFDataFormatException("String too long: " + aCount + " bytes");
		}
		writeShort(aCount);
		ensure(aCount);
		for (int i = 0; i < theValue.length(); i++) {
			final char c = theValue.charAt(i);
			if (c >= 0x0001 && c <= 0x007F) {
				data[length++] = (byte) c;
			}
			else if (c > 0x07FF) {
				data[length++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				data[length++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				data[length++] = (byte) (0x80 | (c & 0x3F));
			}
			else {
				data[length++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				data[length++] = (byte) (0x80 | (c & 0x3F));
			}
		}
	}
}
