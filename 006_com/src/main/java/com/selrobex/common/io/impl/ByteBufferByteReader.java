/*
 * Reads values straight from a ByteBuffer with its relative get methods, so position, limit and
 * byte order all come from the buffer. Length is the limit, and reading past it throws the
 * buffer's unchecked underflow exception instead of IOException.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.CloneableByteReader;
import com.google.common.base.Charsets;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class ByteBufferByteReader extends AbstractByteReader implements CloneableByteReader {

	private final ByteBuffer mBuffer;

	public ByteBufferByteReader(ByteBuffer theBuffer) {
		mBuffer = theBuffer;
	}

	@Override
	public long length() throws IOException {
		return mBuffer.limit();
	}

	@Override
	public long getPosition() throws IOException {
		return mBuffer.position();
	}

	@Override
	public void setPosition(long thePosition) throws IOException {
		// A ByteBuffer index is an int, so positions beyond int range fail in checkedCast with
		// IllegalArgumentException.
		mBuffer.position(Ints.checkedCast(thePosition));
	}

	@Override
	public int read(byte[] theData) throws IOException {
		mBuffer.get(theData, 0, theData.length);
		return theData.length;
	}

	@Override
	public byte readByte() throws IOException {
		return mBuffer.get();
	}

	@Override
	public int readInt() throws IOException {
		return mBuffer.getInt();
	}

	@Override
	public long readLong() throws IOException {
		return mBuffer.getLong();
	}

	@Override
	public double readDouble() throws IOException {
		return mBuffer.getDouble();
	}

	@Override
	public float readFloat() throws IOException {
		return mBuffer.getFloat();
	}

	@Override
	public String readString() throws IOException {
		// Four-byte length prefix, then that many bytes decoded as UTF-8.
		int length = readInt();
		byte[] bytes = new byte[length];

		read(bytes);
		return new String(bytes,Charsets.UTF_8);
	}

	@Override
	public short readShort() throws IOException {
		return mBuffer.getShort();
	}

	@Override
	public CloneableByteReader clone() {
		// duplicate shares the bytes but has its own position and limit, so the clone starts at
		// index 0 while this reader keeps its place.
		ByteBuffer copy = mBuffer.duplicate();
		copy.position(0);
		return new ByteBufferByteReader(copy);
	}
}
