/*
 * Reads a channel forward one byte at a time through a one-byte buffer, counting bytes in
 * mPosition; the length is whatever the caller supplies, and seeking is unsupported.
 */
package com.selrobex.common.io.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public final class ChannelByteReader extends AbstractByteReader {

	private final ByteBuffer mReadBuffer = ByteBuffer.allocate(1);
	private final ReadableByteChannel mChannel;
	private final long mLength;
	private long mPosition = 0;

	public ChannelByteReader(ReadableByteChannel theChannel, long theLength) {
		mChannel = theChannel;
		mLength = theLength;
	}

	@Override
	public long length() throws IOException {
		return mLength;
	}

	@Override
	public long getPosition() throws IOException {
		return mPosition;
	}

	@Override
	public void setPosition(long thePosition) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte readByte() throws IOException {
		// clear makes room for exactly one byte and flip exposes it for get; without both, the
		// buffer would stay full after the first read.
		mReadBuffer.clear();
		mChannel.read(mReadBuffer);
		mReadBuffer.flip();
		mPosition++;
		return mReadBuffer.get();
	}

}
