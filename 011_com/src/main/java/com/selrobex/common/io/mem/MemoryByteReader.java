package com.selrobex.common.io.mem;

import com.selrobex.common.io.CloneableByteReader;
import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.common.unsafe.UnsafeUtil;

import java.io.IOException;

import sun.misc.Unsafe;

/**
 * A simple {@link com.selrobex.common.io.CloneableByteReader} which works against a byte array
 */
public class MemoryByteReader extends AbstractByteReader implements CloneableByteReader {

	/**
	 * The bytes being read
	 */
	protected final byte[] bytes;

	/**
	 * Positions reported and accepted by this reader are relative to offset.
	 */
	protected final int offset;

	protected final int length;

	/**
	 * Current position
	 */
	protected int current;

	/**
	 * Create a new reader
	 *
	 * @param theBytes the bytes to read
	 */
	public MemoryByteReader(byte[] theBytes) {
		this(theBytes, 0, theBytes.length);
	}

	/**
	 * Create a new reader
	 *
	 * @param theBytes  the bytes to read
	 * @param theOffset the offset at which to begin the byte reader
	 * @param theLength the length of the byte array to read
	 */
	public MemoryByteReader(byte[] theBytes, int theOffset, int theLength) {
		super();
		bytes = theBytes;
		offset = theOffset;
		length = theLength;
		// e.g. with offset 10, setPosition(5) sets current to 15 and getPosition() returns 5.
		current = offset;
	}

	@Override
	public byte readByte() {
		return bytes[current++];
	}

	@Override
	public void setPosition(long thePosition) {
		current = (int) thePosition + offset;
	}

	@Override
	public long getPosition() {
		return current - offset;
	}

	@Override
	public long length() {
		return length;
	}

	@Override
	public int read(byte[] theData) throws IOException {
		return read(theData, 0, theData.length);
	}

	@Override
	public int read(byte[] theData, int offset, int length) throws IOException {
		System.arraycopy(bytes, current, theData, offset, length);
		current += length;
		return length;
	}

	@Override
	public int readNative(long address, int length) throws IOException {
		assert (UnsafeUtil.UNSAFE != null);
		// The source address is the array base offset plus current bytes. The null destination
		// object makes address an absolute native address.
		UnsafeUtil.UNSAFE.copyMemory(this.bytes, Unsafe.ARRAY_BYTE_BASE_OFFSET + ((long) current * Unsafe.ARRAY_BYTE_INDEX_SCALE), null, address, length);
		current += length;
		return length;
	}

	@Override
	public MemoryByteReader clone() {
		// The clone starts at offset, not at this reader's current position.
		return new MemoryByteReader(bytes, offset, length);
	}
}
