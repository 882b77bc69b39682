package com.selrobex.common.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * A named file of a {@link Directory}, read and written at its current position or at absolute
 * positions, in the layout of {@link ByteReader} and {@link ByteWriter}.
 */
public interface IOFile extends ByteReader, ByteWriter, Closeable, Flushable {

	/**
	 * The mode a file is opened in; its string form is the mode of {@link java.io.RandomAccessFile}.
	 */
	enum Mode {
		READ_ONLY("r"),
		READ_WRITE("rw");

		private final String mAccess;

		Mode(String theAccess) {
			mAccess = theAccess;
		}

		@Override
		public String toString() {
			return mAccess;
		}
	}

	String getName();

	Directory getDirectory();

	Mode mode();

	byte readByte(long thePosition) throws IOException;

	int read(byte[] theData, long thePosition) throws IOException;

	int read(byte[] theData, int theOffset, int theLength, long thePosition) throws IOException;

	int readInt(long thePosition) throws IOException;

	long readLong(long thePosition) throws IOException;

	float readFloat(long thePosition) throws IOException;

	double readDouble(long thePosition) throws IOException;

	int readVInt(long thePosition) throws IOException;

	long readVLong(long thePosition) throws IOException;

	String readString(long thePosition) throws IOException;

	void writeByte(byte theValue, long thePosition) throws IOException;

	void write(byte[] theData, long thePosition) throws IOException;

	void write(byte[] theData, long thePosition, int theOffset, int theLength) throws IOException;

	void writeInt(int theValue, long thePosition) throws IOException;

	void writeLong(long theValue, long thePosition) throws IOException;

	void writeFloat(float theValue, long thePosition) throws IOException;

	void writeDouble(double theValue, long thePosition) throws IOException;

	void writeVInt(int theValue, long thePosition) throws IOException;

	void writeVLong(long theValue, long thePosition) throws IOException;

	void writeString(String theValue, long thePosition) throws IOException;

	/**
	 * Makes what was written durable: flushes it to the storage device.
	 */
	default void persist() throws IOException {
		flush();
	}

	/**
	 * Copies {@code theLength} bytes from the current position to {@code theFile}.
	 *
	 * @return the number of bytes copied
	 */
	long transferTo(long theLength, IOFile theFile) throws IOException;

	/**
	 * Copies {@code theLength} bytes from {@code thePosition} to {@code theFile}, leaving this file's position.
	 *
	 * @return the number of bytes copied
	 */
	long transferTo(long thePosition, long theLength, IOFile theFile) throws IOException;
}
