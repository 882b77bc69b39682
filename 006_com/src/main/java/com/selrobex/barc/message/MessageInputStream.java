package com.selrobex.barc.message;

import com.selrobex.barc.Protocol;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a message sent as a stream of {@link Protocol.BinaryMessage} packets (a file, a backup), read as
 * they arrive.
 */
public final class MessageInputStream extends InputStream {

	private final MessageStream mStream;

	private InputStream mCurrent = null;

	private boolean mEnd = false;

	public MessageInputStream(final MessageStream theStream) {
		mStream = theStream;
	}

	/**
	 * The input of the next chunk, false at the end of the stream.
	 */
	private boolean nextChunk() throws IOException {
		while (!mEnd && (mCurrent == null || mCurrent.available() == 0)) {
			final MessageLite aMessage = mStream.take();
			if (aMessage == null) {
				mEnd = true;
				return false;
			}

			final ByteString aBytes = aMessage instanceof Protocol.BinaryMessage
			                          ? ((Protocol.BinaryMessage) aMessage).getBytes()
			                          : aMessage.toByteString();
			mCurrent = aBytes.newInput();
		}
		return !mEnd;
	}

	@Override
	public int read() throws IOException {
		return nextChunk() ? mCurrent.read() : -1;
	}

	@Override
	public int read(final byte[] theBuffer, final int theOffset, final int theLength) throws IOException {
		if (theLength == 0) {
			return 0;
		}
		return nextChunk() ? mCurrent.read(theBuffer, theOffset, theLength) : -1;
	}

	@Override
	public int available() throws IOException {
		return mCurrent == null ? 0 : mCurrent.available();
	}

	@Override
	public void close() {
		mEnd = true;
		mStream.close();
	}
}
