package com.selrobex.common.io.mem;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.impl.AbstractFile;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>An in-memory file that backs the memory directory implementation.</p>
 *
 *
 */
public class MemFile extends AbstractFile {
	/**
	 * The backing byte buffer for the file.
	 */
	private final ByteBuffer mBuffer;

	/**
	 * Create a new MemFile
	 *
	 * @param theName   the name of the file
	 * @param theMode   the mode of the file
	 * @param theLength the length
	 * @param theDir    the directory
	 */
	public MemFile(String theName, IOFile.Mode theMode, int theLength, Directory theDir) {
		// The file is a zero-filled array of fixed size. Writes past its capacity throw
		// BufferOverflowException.
		this(theName, theMode, theDir, ByteBuffer.wrap(new byte[theLength]));
	}

	/**
	 * Returns a Memory file backed by the given buffer.
	 *
	 * @param theName   the name of the file
	 * @param theMode   the mode of the file
	 * @param theDir    the directory
	 * @param theBuffer the buffer
	 */
	private MemFile(String theName,
					IOFile.Mode theMode,
					Directory theDir,
					ByteBuffer theBuffer) {
		super(theName, theMode, theDir);
		mBuffer = theBuffer;
	}

	/**
	 * Make a copy of this file.
	 *
	 * @return the copy of the file.
	 */
	public MemFile copy() {
		ByteBuffer aBuffer = ByteBuffer.wrap(mBuffer.array().clone());
		aBuffer.position(mBuffer.position());
		return new MemFile(mName, mMode, mDir, aBuffer);
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public void flush() throws IOException {
	}

	@Override
	public long getPosition() throws IOException {
		return mBuffer.position();
	}

	@Override
	public long length() throws IOException {
		// The capacity fixed at creation, not the number of bytes written.
		return mBuffer.capacity();
	}

	/**
	 * Methods taking a position use absolute ByteBuffer access and leave the current position
	 * unchanged. The others read or write at the current position and advance it. Positions are
	 * narrowed to int.
	 */
	@Override
	public byte readByte(long thePosition) throws IOException {
		return mBuffer.get((int) thePosition);
	}

	@Override
	public byte readByte() throws IOException {
		return mBuffer.get();
	}

	@Override
	public int read(byte[] theData) throws IOException {
		// Fills the whole array or throws BufferUnderflowException, never a partial read, so the
		// array length is always the count.
		mBuffer.get(theData);
		return theData.length;
	}

	@Override
	public int readInt() throws IOException {
		// Multi-byte values use the buffer's byte order, which is big-endian for a wrapped array
		// unless changed.
		return mBuffer.getInt();
	}

	@Override
	public int readInt(long thePosition) throws IOException {
		return mBuffer.getInt((int) thePosition);
	}

	@Override
	public long readLong() throws IOException {
		return mBuffer.getLong();
	}

	@Override
	public long readLong(long thePosition) throws IOException {
		return mBuffer.getLong((int) thePosition);
	}

	@Override
	public void setPosition(long thePosition) throws IOException {
		mBuffer.position((int) thePosition);
	}

	@Override
	public long transferTo(long thePosition, long theLength, final IOFile theFile) throws IOException {
		// The buffer wraps its array from index 0, so array indexes equal file positions. This
		// file's position is not used or moved.
		theFile.write(mBuffer.array(), (int) thePosition, (int) theLength);
		return theLength;
	}

	@Override
	public void writeByte(byte theValue, long thePosition) throws IOException {
		mBuffer.put((int) thePosition, theValue);
	}

	@Override
	public void writeByte(byte theValue) throws IOException {
		mBuffer.put(theValue);
	}

	@Override
	public void write(byte[] theData) throws IOException {
		mBuffer.put(theData);
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) throws IOException {
		mBuffer.put(theData, theOffset, theLength);
	}

	@Override
	public void writeInt(int theValue) throws IOException {
		mBuffer.putInt(theValue);
	}

	@Override
	public void writeInt(int theValue, long thePosition) throws IOException {
		mBuffer.putInt((int) thePosition, theValue);
	}

	@Override
	public void writeLong(long theValue) throws IOException {
		mBuffer.putLong(theValue);
	}

	@Override
	public void writeLong(long theValue, long thePosition) throws IOException {
		mBuffer.putLong((int) thePosition, theValue);
	}
}
