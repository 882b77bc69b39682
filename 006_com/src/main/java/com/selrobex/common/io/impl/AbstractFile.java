/*
 * Builds the multi-byte, string and variable-length operations of a file on single-byte primitives
 * supplied by the subclass: readByte and writeByte at the current position, and their overloads
 * that take an explicit position. Sequential reads come from AbstractByteReader. The positional
 * methods derive each byte's offset from their position argument alone, while transferTo(long,
 * IOFile) and write(byte[], int, int) start from getPosition. Layouts match the reader and writer
 * classes, so a value written at a position reads back from that position.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.google.common.base.Charsets;
import com.google.common.primitives.Shorts;

import java.io.IOException;

/**
 * <p>Basic implementation of an IOFile.  Builds the multi-byte and positional read and write operations
 * on top of the single byte operations of the concrete implementation.</p>
 *
 */
public abstract class AbstractFile extends AbstractByteReader implements IOFile{

	// Buffer size used for helper I/O operations.
	private final static int CHUNK_SIZE = 1000000;

	/**
	 * The name of this file
	 */
	protected final String mName;

	/**
	 * The mode this file is open in
	 */
	protected final IOFile.Mode mMode;

	/**
	 * A pointer back to the Directory which this file belongs to
	 */
	protected final Directory mDir;

	/**
	 * Creates a new instance of AbstractFile
	 *
	 * @param theName The name of the file
	 * @param theMode The mode the file is in
	 * @param theDir The directory to which the file belongs
	 */
	public AbstractFile(String theName, IOFile.Mode theMode, Directory theDir) {
		// Name, mode and directory are fixed for the life of the object; the name also serves as
		// toString.
		mName = theName;
		mMode = theMode;
		mDir = theDir;
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public Directory getDirectory() {
		return mDir;
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public String getName() {
		return mName;
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public IOFile.Mode mode() {
		return mMode;
	}
	
	@Override
	public int read(byte[] theData) throws IOException {
		// Fills the whole array one byte at a time and always reports its full length; the
		// subclass's readByte decides what happens at end of file.
		for (int i = 0; i < theData.length; i++) {
			theData[i] = readByte();
		}
		return theData.length;
	}
	
	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public int read(byte[] theData, int offset, int size, long thePosition) throws IOException {
		// Byte i of the range goes to theData[offset + i], so reading 3 bytes from position 10 at
		// offset 2 fills indexes 2 to 4 from bytes 10 to 12.
		for (int i = 0; i < size; i++) {
			theData[offset+i] = readByte(thePosition+i);
		}
		return size;
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public int read(byte[] theData, long thePosition) throws IOException {
		return read(theData, 0, theData.length, thePosition);

	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public int readInt(long thePosition) throws IOException {
		// Same big-endian order as readInt(): the byte at thePosition is the most significant.
		return	   ((readByte(thePosition) & 0xff) << 24) | ((readByte(thePosition+1) & 0xff) << 16) |
				   ((readByte(thePosition+2) & 0xff) << 8) | (readByte(thePosition+3) & 0xff);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public long readLong(long thePosition) throws IOException {
		// High int at thePosition and low int at thePosition + 4, masked so its sign does not
		// spread into the high half.
		return ((long) readInt(thePosition) << 32) | (readInt(thePosition+4) & 0xFFFFFFFFL);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public double readDouble(long thePosition) throws IOException {
		return Double.longBitsToDouble(readLong(thePosition));
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public float readFloat(long thePosition) throws IOException {
		return Float.intBitsToFloat(readInt(thePosition));
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public int readVInt(long thePosition) throws IOException {
		// thePosition is a local copy, so advancing it once per byte leaves the caller's variable
		// unchanged.
		byte b = readByte(thePosition++);
		int i = b & 0x7F;
		for (int shift = 7; (b & 0x80) != 0; shift += 7) {
			b = readByte(thePosition++);
			i |= (b & 0x7F) << shift;
		}
		return i;
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public long readVLong(long thePosition) throws IOException {
		byte b = readByte(thePosition++);
		long i = b & 0x7F;
		for (int shift = 7; (b & 0x80) != 0; shift += 7) {
			b = readByte(thePosition++);
			i |= (b & 0x7FL) << shift;
		}
		return i;
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public String readString(long thePosition) throws IOException {
		// The length occupies the four bytes at thePosition, and the UTF-8 text starts right after
		// it, at thePosition + 4.
		int length = readInt(thePosition);
		byte[] bytes = new byte[length];

		read(bytes, thePosition+4);
		return new String(bytes,0, length,"UTF-8");
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void write(byte[] theData) throws IOException {
		for (int i = 0; i < theData.length; i++) {
			writeByte(theData[i]);
		}
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void write(byte[] theData, long thePosition) throws IOException {
		for(int i=0;i<theData.length;i++) {
			writeByte(theData[i], thePosition+i);
		}
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeInt(int theValue) throws IOException {
		writeByte((byte) (theValue >> 24));
		writeByte((byte) (theValue >> 16));
		writeByte((byte) (theValue >> 8));
		writeByte((byte) (theValue));
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeInt(int theValue, long thePosition) throws IOException {
		// Offsets 0 to 3 from thePosition hold the value most significant first, matching
		// readInt(long).
		writeByte((byte)(theValue >> 24), thePosition);
		writeByte((byte)(theValue >> 16), thePosition+1);
		writeByte((byte)(theValue >> 8), thePosition+2);
		writeByte((byte)(theValue), thePosition+3);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeLong(long theValue) throws IOException {
		writeInt((int)(theValue >> 32));
		writeInt((int)theValue);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeLong(long theValue, long thePosition) throws IOException {
		writeInt((int)(theValue >> 32), thePosition);
		writeInt((int)theValue, thePosition+4);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeDouble(double theValue) throws IOException {
		writeLong(Double.doubleToLongBits(theValue));
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeDouble(double theValue, long thePosition) throws IOException {
		writeLong(Double.doubleToLongBits(theValue), thePosition);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeFloat(float theValue) throws IOException {
		writeInt(Float.floatToIntBits(theValue));
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeFloat(float theValue, long thePosition) throws IOException {
		writeInt(Float.floatToIntBits(theValue), thePosition);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeString(String theValue) throws IOException {
		byte[] aBytes = theValue.getBytes(Charsets.UTF_8);
		writeInt(aBytes.length);
		write(aBytes);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeString(String theValue, long thePosition) throws IOException {
		// Four-byte length at thePosition, then the UTF-8 bytes at thePosition + 4, which is the
		// layout readString(long) expects.
		byte[] aBytes = theValue.getBytes(Charsets.UTF_8);
		writeInt(aBytes.length, thePosition);
		write(aBytes, thePosition+4);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeVInt(int theValue) throws IOException {
		while ((theValue & ~0x7F) != 0) {
			writeByte((byte) ((theValue & 0x7f) | 0x80));
			theValue >>>= 7;
		}
		writeByte((byte) theValue);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeVInt(int theValue, long thePosition) throws IOException {
		// Each seven-bit group lands on the next byte because thePosition is post-incremented, so
		// 300 at position 20 puts 0xAC at 20 and 0x02 at 21.
		while ((theValue & ~0x7F) != 0) {
			writeByte((byte) ((theValue & 0x7f) | 0x80), thePosition++);
			theValue >>>= 7;
		}
		writeByte((byte) theValue, thePosition);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeVLong(long theValue) throws IOException {
		while ((theValue & ~0x7F) != 0) {
			writeByte((byte) ((theValue & 0x7f) | 0x80));
			theValue >>>= 7;
		}
		writeByte((byte) theValue);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public void writeVLong(long theValue, long thePosition) throws IOException {
		while ((theValue & ~0x7F) != 0) {
			writeByte((byte) ((theValue & 0x7f) | 0x80), thePosition++);
			theValue >>>= 7;
		}
		writeByte((byte) theValue, thePosition);
	}

	@Override
	public void writeShort(short theValue) throws IOException {
		byte[] aBytes = Shorts.toByteArray(theValue);
		for (byte aByte : aBytes) {
			writeByte(aByte);
		}
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public long transferTo(long theLength, IOFile theFile) throws IOException {
		// Starts the copy at this file's current position.
		return transferTo(getPosition(), theLength, theFile);
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public long transferTo(long thePosition, long theLength, IOFile theFile) throws IOException {
		// Copies in chunks of at most CHUNK_SIZE bytes so a large range never needs one array of
		// its full length; 2,500,000 bytes go as 1,000,000, 1,000,000 and 500,000, each written to
		// theFile at its own current position.
		long readOffset = thePosition;
		long readLength = theLength;
		int read;
		while (readLength > 0) {
			int bufferSize;
			if (readLength > CHUNK_SIZE) {
				bufferSize = CHUNK_SIZE;
			}
			else {
				bufferSize = (int) readLength;
			}
			byte[] buffer = new byte[bufferSize];
			// read(byte[], long) reports the full chunk size, so the offset advances by exactly
			// bufferSize.
			read = read(buffer, readOffset);
			theFile.write(buffer);
			readOffset += read;
			readLength -= read;
		}
		// Returns the requested length, not a count of bytes the target accepted.
		return theLength;
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) throws IOException {
		// Anchors the positional write at the current position; the slice from theOffset of length
		// theLength is placed there.
		write(theData, getPosition(), theOffset, theLength);
	}

	@Override
	public void write(byte[] theData, long thePosition, int theOffset, int theLength) throws IOException {
		int i = theOffset;
		int j = 0;
		// i walks the source array and j the file offset, so index theOffset lands at thePosition;
		// the loop also stops at the end of the array.
		while (i < (theOffset + theLength) && i < theData.length) {
			writeByte(theData[i], thePosition + j);
			i++;
			j++;
		}
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public boolean isOverflowed() {
		return false;
	}

	/**
	 * [[@inheritDoc]]
	 */
	@Override
	public String toString() {
		return getName();
	}

}
