package com.selrobex.common.io.mem;

import com.selrobex.common.io.CloneableByteReader;
import com.selrobex.common.io.impl.AbstractByteReader;

/**
 * <p>Reads the bytes from the supplied byte array</p>
 *
 *
 */
public class MemoryByteReader extends AbstractByteReader implements CloneableByteReader {
	/**
	 * The raw bytes.
	 */
	private final byte[] bytes;

	/**
	 * The offset from the start of the raw bytes.
	 */
	private final int offset;

	/**
	 * The number of bytes to be read.
	 */
	private final int length;

	/**
	 * The position we are currently at.
	 */
	private int current;

	public MemoryByteReader(final byte[] theBytes) {
		this(theBytes, 0, theBytes.length);
	}

	/**
	 * The reader sees the window [theOffset, theOffset + theLength) of the array. Positions are
	 * relative to the window: with offset 4 and current 10, getPosition returns 6.
	 */
	public MemoryByteReader(final byte[] theBytes, final int theOffset, final int theLength) {
		bytes = theBytes;
		offset = theOffset;
		length = theLength;
		current = offset;
	}

	@Override
	public byte readByte() {
		return bytes[current++];
	}

	@Override
	public void setPosition(long thePosition) {
		current = (int)thePosition + offset;
	}

	@Override
	public long getPosition() {
		return current - offset;
	}

	@Override
	public long length() {
		return length;
	}

	/**
	 * <p>Create a reader over the same backing data, but maintaining an independent position in the array.</p>
	 *
	 * @return a new reader positioned at the start of the data
	 */
	@Override
	public MemoryByteReader clone() {
		// The clone shares the array but starts at position 0, whatever this reader's position is.
		return new MemoryByteReader(bytes, offset, length);
	}
}
