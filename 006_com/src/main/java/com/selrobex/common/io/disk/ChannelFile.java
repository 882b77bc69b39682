/*
 * Reads and writes bytes, ints, longs and byte arrays of a disk file through the FileChannel
 * opened by DiskFile, wrapping each call's data in a ByteBuffer. Methods without a position use
 * and advance the channel's shared position, which getPosition and setPosition expose; methods
 * taking a position work there and leave the shared position unchanged. Multi-byte values use
 * ByteBuffer's default big-endian order, so a value written by writeInt reads back with readInt.
 * The nested Factory builds instances with no fixed length, so length() reports the channel's live
 * size.
 */
package com.selrobex.common.io.disk;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

/**
 * Implementation of {@link com.selrobex.common.io.IOFile} which uses NIO channels.
 */
public class ChannelFile extends DiskFile {
	/**
	 * Construct an instance of this file.
	 *
	 * @param theFile The disk file
	 * @param theMode The I/O mode
	 * @param theLength The size of the file
     * @param theDir the dir
	 * @throws IOException 
	 */
	public ChannelFile(File theFile, IOFile.Mode theMode, long theLength, Directory theDir) throws IOException {
		// DiskFile opens a RandomAccessFile in the given mode and sets the channel position to 0,
		// so unpositioned reads and writes start at the beginning of the file.
		super(theFile, theMode, theLength, theDir);
	}

	public long getPosition() throws IOException {
		return mChannel.position();
	}

	public byte readByte(long thePosition) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.allocate(1);
		mChannel.read(aBuffer, thePosition);
		// Reads by absolute index 0, so where the read left the buffer's position does not matter.
		return aBuffer.get(0);
	}

	public byte readByte() throws IOException {
		ByteBuffer aBuffer = ByteBuffer.allocate(1);
		mChannel.read(aBuffer);
		return aBuffer.get(0);
	}

	public int read(byte[] theData) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.wrap(theData);
		return mChannel.read(aBuffer);
	}

	public int read(byte[] theData, long thePosition) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.wrap(theData);
		return mChannel.read(aBuffer, thePosition);
	}

	public int readInt() throws IOException {
		ByteBuffer aBuffer = ByteBuffer.allocate(4);
		mChannel.read(aBuffer);
		// getInt(0) decodes big-endian: bytes 00 00 01 00 give 256.
		return aBuffer.getInt(0);
	}

	public int readInt(long thePosition) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.allocate(4);
		mChannel.read(aBuffer, thePosition);
		return aBuffer.getInt(0);
	}

	public long readLong() throws IOException {
		ByteBuffer aBuffer = ByteBuffer.allocate(8);
		mChannel.read(aBuffer);
		return aBuffer.getLong(0);
	}

	public long readLong(long thePosition) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.allocate(8);
		mChannel.read(aBuffer, thePosition);
		return aBuffer.getLong(0);
	}

	public void setPosition(long thePosition) throws IOException {
		mChannel.position(thePosition);
	}

	public void writeByte(byte theValue, long thePosition) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.allocate(1);
		aBuffer.put(theValue);
		// flip sets the limit to the one byte just put and the position back to 0; without it the
		// buffer has no remaining bytes and the write sends nothing.
		aBuffer.flip();
		mChannel.write(aBuffer, thePosition);
	}

	public void writeByte(byte theValue) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.allocate(1);
		aBuffer.put(theValue);
		aBuffer.flip();
		mChannel.write(aBuffer);
	}

	public void writeInt(int theValue) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.allocate(4);
		aBuffer.putInt(theValue);
		aBuffer.flip();
		mChannel.write(aBuffer);
	}

	public void writeInt(int theValue, long thePosition) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.allocate(4);
		aBuffer.putInt(theValue);
		aBuffer.flip();
		mChannel.write(aBuffer, thePosition);
	}

	public void writeLong(long theValue) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.allocate(8);
		aBuffer.putLong(theValue);
		aBuffer.flip();
		mChannel.write(aBuffer);
	}

	public void writeLong(long theValue, long thePosition) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.allocate(8);
		aBuffer.putLong(theValue);
		aBuffer.flip();
		mChannel.write(aBuffer, thePosition);
	}

	public void write(byte[] theData) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.wrap(theData);
		int theResult = mChannel.write(aBuffer);

		// A channel write may send fewer bytes than requested; a short count becomes an
		// IOException because the method has no result to return it in.
		if (theResult != theData.length) {
			throw new IOException("Write error: " + theResult + " != " + theData.length);
		}
	}

	public void write(byte[] theData, long thePosition) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.wrap(theData);
		int theResult = mChannel.write(aBuffer, thePosition);

		if (theResult != theData.length) {
			throw new IOException("Write error: " + theResult + " != " + theData.length);
		}
	}

	public void write(byte[] theData, int theOffset, int theLength) throws IOException {
		// The wrapped buffer starts at theOffset with theLength bytes remaining, so only that
		// slice is sent: offset 2 and length 3 writes theData[2] through theData[4].
		ByteBuffer aBuffer = ByteBuffer.wrap(theData, theOffset, theLength);
		int theResult = mChannel.write(aBuffer);

		if (theResult != theLength) {
			throw new IOException("Write error: " + theResult + " != " + theLength);
		}
	}

	public void write(byte[] theData, long thePosition, int theOffset, int theLength) throws IOException {
		ByteBuffer aBuffer = ByteBuffer.wrap(theData, theOffset, theLength);
		int theResult = mChannel.write(aBuffer, thePosition);

		if (theResult != theLength) {
			throw new IOException("Write error: " + theResult + " != " + theLength);
		}
	}

	/**
	 * A factory to create ChannelFile instances
	 */
	public static class Factory implements DiskFile.Factory {
		/**
		 * Create a ChannelFile with the passed in arguments.
		 *
		 * @param theFile The disk file
		 * @param theMode The I/O mode
		 * @param theLength The size of the file
         * @param theDir the dir to which the file should belong
         * @return The created ChannelFile
		 * @throws IOException if there was an error creating the ChannelFile
		 */
		public ChannelFile create(Path theFile, IOFile.Mode theMode, Directory theDir) throws IOException {
			// The length of -1 marks it as unknown; DiskFile.length then reports the channel's
			// current size, so the value follows the file as it grows.
			return new ChannelFile(theFile.toFile(), theMode, -1, theDir);
		}
	}
}
