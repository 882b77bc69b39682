package com.selrobex.common.io;

import java.io.IOException;

/**
 * Writes primitive values to a positioned sink of bytes, in the layout {@link ByteReader} reads.
 */
public interface ByteWriter {

	void writeByte(byte theValue) throws IOException;

	void write(byte[] theData) throws IOException;

	void write(byte[] theData, int theOffset, int theLength) throws IOException;

	/**
	 * Writes whole longs of the array; offset and length count bytes.
	 */
	default void writeBuffer(long[] theData, int theOffset, int theLength) throws IOException {
		final int aStart = theOffset / Long.BYTES;
		final int aEnd = aStart + theLength / Long.BYTES;
		for (int i = aStart; i < aEnd; i++) {
			writeLong(theData[i]);
		}
	}

	void writeShort(short theValue) throws IOException;

	default void writeChar(char theValue) throws IOException {
		writeByte((byte) (theValue >> 8));
		writeByte((byte) theValue);
	}

	default void writeBoolean(boolean theValue) throws IOException {
		writeByte(theValue ? (byte) 1 : (byte) 0);
	}

	void writeInt(int theValue) throws IOException;

	void writeVInt(int theValue) throws IOException;

	void writeLong(long theValue) throws IOException;

	void writeVLong(long theValue) throws IOException;

	void writeFloat(float theValue) throws IOException;

	void writeDouble(double theValue) throws IOException;

	void writeString(String theValue) throws IOException;

	/**
	 * Whether a write went past the space this writer has; the values of such a write are dropped.
	 */
	boolean isOverflowed();

	long length() throws IOException;

	long getPosition() throws IOException;

	void setPosition(long thePosition) throws IOException;
}
