package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

/**
 * Reads given bytes, e.g. some already read from a reader, and then the rest of that reader. Positions
 * are those of the underlying reader: the pushed-back bytes stand just before its position.
 */
public final class PushbackByteReader extends AbstractByteReader {

	private final ByteReader mReader;

	private final byte[] mPushback;

	/**
	 * The next pushed-back byte to read; past the end once they are all read.
	 */
	private int mNext = 0;

	public PushbackByteReader(ByteReader theReader, byte[] thePushback) {
		mReader = theReader;
		mPushback = thePushback;
	}

	private int pending() {
		return mPushback.length - mNext;
	}

	@Override
	public byte readByte() throws IOException {
		if (mNext < mPushback.length) {
			return mPushback[mNext++];
		}
		return mReader.readByte();
	}

	@Override
	public int read(byte[] theData, int theOffset, int theLength) throws IOException {
		final int aFromPushback = Math.min(pending(), theLength);
		System.arraycopy(mPushback, mNext, theData, theOffset, aFromPushback);
		mNext += aFromPushback;
		if (aFromPushback < theLength) {
			final int aRead = mReader.read(theData, theOffset + aFromPushback, theLength - aFromPushback);
			return aFromPushback == 0 ? aRead : aFromPushback + Math.max(aRead, 0);
		}
		return theLength;
	}

	@Override
	public int read(byte[] theData) throws IOException {
		return read(theData, 0, theData.length);
	}

	@Override
	public long length() throws IOException {
		return mReader.length();
	}

	@Override
	public long getPosition() throws IOException {
		return mReader.getPosition() - pending();
	}

	/**
	 * Moves within the pushed-back bytes, or drops them and moves the underlying reader.
	 */
	@Override
	public void setPosition(long thePosition) throws IOException {
		final long aStart = mReader.getPosition() - mPushback.length;
		if (thePosition >= aStart && thePosition < mReader.getPosition()) {
			mNext = (int) (thePosition - aStart);
		}
		else {
			mNext = mPushback.length;
			mReader.setPosition(thePosition);
		}
	}
}
