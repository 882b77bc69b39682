package com.selrobex.common.io.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes into a {@link ByteBuffer}, big-endian as the buffer's default order. A write that does not fit
 * before the buffer's limit is dropped whole and marks the writer overflowed.
 */
public class ByteBufferByteWriter extends AbstractByteWriter {

	/**
	 * The buffer written to
	 */
	protected ByteBuffer mBuffer;

	/**
	 * Whether a write did not fit
	 */
	protected boolean mOverflow = false;

	public ByteBufferByteWriter(ByteBuffer theBuffer) {
		mBuffer = theBuffer;
	}

	/**
	 * Whether {@code theCount} more bytes fit; if not the writer is marked overflowed.
	 */
	private boolean fits(int theCount) {
		if (mOverflow || mBuffer.remaining() < theCount) {
			mOverflow = true;
			return false;
		}
		return true;
	}

	@Override
	public boolean isOverflowed() {
		return mOverflow;
	}

	@Override
	public void writeByte(byte theValue) throws IOException {
		if (fits(Byte.BYTES)) {
			mBuffer.put(theValue);
		}
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) throws IOException {
		if (fits(theLength)) {
			mBuffer.put(theData, theOffset, theLength);
		}
	}

	@Override
	public void writeShort(short theValue) throws IOException {
		if (fits(Short.BYTES)) {
			mBuffer.putShort(theValue);
		}
	}

	@Override
	public void writeChar(char theValue) throws IOException {
		if (fits(Character.BYTES)) {
			mBuffer.putChar(theValue);
		}
	}

	@Override
	public void writeInt(int theValue) throws IOException {
		if (fits(Integer.BYTES)) {
			mBuffer.putInt(theValue);
		}
	}

	@Override
	public void writeLong(long theValue) throws IOException {
		if (fits(Long.BYTES)) {
			mBuffer.putLong(theValue);
		}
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
		mBuffer.position((int) thePosition);
	}
}
