package com.selrobex.common.io;

import com.selrobex.common.unsafe.UnsafeUtil;

import java.io.IOException;

/**
 * Reads primitive values from a positioned source of bytes. Fixed-size values are big-endian;
 * {@link #readVInt()}/{@link #readVLong()} read seven bits per byte, lowest group first, with the high
 * bit set on every byte but the last; strings are a four-byte count of UTF-8 bytes followed by the bytes.
 * This is the layout {@link ByteWriter} writes.
 */
public interface ByteReader {

	byte readByte() throws IOException;

	/**
	 * Reads a full array.
	 *
	 * @return the number of bytes read
	 */
	default int read(byte[] theData) throws IOException {
		return read(theData, 0, theData.length);
	}

	/**
	 * Reads {@code theLength} bytes into {@code theData} from {@code theOffset}.
	 *
	 * @return the number of bytes read
	 */
	default int read(byte[] theData, int theOffset, int theLength) throws IOException {
		for (int i = 0; i < theLength; i++) {
			theData[theOffset + i] = readByte();
		}
		return theLength;
	}

	/**
	 * Reads {@code theLength} bytes into native memory at {@code theAddress}.
	 */
	default int readNative(long theAddress, int theLength) throws IOException {
		for (int i = 0; i < theLength; i++) {
			UnsafeUtil.UNSAFE.putByte(theAddress + i, readByte());
		}
		return theLength;
	}

	/**
	 * Reads whole longs, as {@link ByteWriter#writeBuffer} writes them, into the array; offset and length
	 * count bytes.
	 *
	 * @return the number of bytes read
	 */
	default long readBuffer(long[] theBuffer, long theOffset, long theLength) throws IOException {
		final int aStart = (int) (theOffset / Long.BYTES);
		final int aEnd = aStart + (int) (theLength / Long.BYTES);
		for (int i = aStart; i < aEnd; i++) {
			theBuffer[i] = readLong();
		}
		return (long) (aEnd - aStart) * Long.BYTES;
	}

	/**
	 * Reads whole two-byte chars, high byte first, into the array; offset and length count bytes.
	 *
	 * @return the number of bytes read
	 */
	default long readBuffer(char[] theBuffer, long theOffset, long theLength) throws IOException {
		final int aStart = (int) (theOffset / Character.BYTES);
		final int aEnd = aStart + (int) (theLength / Character.BYTES);
		for (int i = aStart; i < aEnd; i++) {
			theBuffer[i] = (char) (((readByte() & 0xFF) << 8) | (readByte() & 0xFF));
		}
		return (long) (aEnd - aStart) * Character.BYTES;
	}

	short readShort() throws IOException;

	int readInt() throws IOException;

	int readVInt() throws IOException;

	long readLong() throws IOException;

	long readVLong() throws IOException;

	float readFloat() throws IOException;

	double readDouble() throws IOException;

	String readString() throws IOException;

	/**
	 * A boolean is one byte, 1 for true and 0 for false.
	 */
	default boolean readBoolean() throws IOException {
		return readByte() != 0;
	}

	/**
	 * The bytes that can be read in all.
	 */
	long length() throws IOException;

	long getPosition() throws IOException;

	void setPosition(long thePosition) throws IOException;
}
