/*
 * Builds ByteWriters over output streams. StreamByteWriter hands each byte or array straight to
 * its stream and counts what it wrote, so its length and position are one count. The null writer
 * uses it over a stream that discards bytes, so only that count remains.
 */
package com.selrobex.common.io;

import com.selrobex.common.io.impl.AbstractByteWriter;

import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Makes {@link ByteWriter}s.
 */
public final class ByteWriters {

	private ByteWriters() {
		throw new AssertionError();
	}

	/**
	 * A writer to the stream, which writes forward only; flushing it flushes the stream.
	 */
	public static ByteWriter asByteWriter(OutputStream theStream) {
		return new StreamByteWriter(theStream);
	}

	/**
	 * A writer that drops all it is given, counting the bytes.
	 */
	public static ByteWriter nullWriter() {
		return new StreamByteWriter(com.google.common.io.ByteStreams.nullOutputStream());
	}

	private static final class StreamByteWriter extends AbstractByteWriter implements Flushable {

		private final OutputStream mStream;

		private long mPosition = 0;

		StreamByteWriter(OutputStream theStream) {
			mStream = theStream;
		}

		@Override
		public void writeByte(byte theValue) throws IOException {
			mStream.write(theValue);
			mPosition++;
		}

		@Override
		public void write(byte[] theData, int theOffset, int theLength) throws IOException {
			mStream.write(theData, theOffset, theLength);
			// The count grows only after the stream's write returns, so a write that throws leaves
			// the position unchanged.
			mPosition += theLength;
		}

		@Override
		public long length() {
			return mPosition;
		}

		@Override
		public long getPosition() {
			return mPosition;
		}

		@Override
		public void setPosition(long thePosition) throws IOException {
			// Only the current position is accepted, so a caller restoring a position it just read
			// passes; any other value throws, since a stream cannot seek.
			if (thePosition != mPosition) {
				throw new IOException("Cannot move in a stream from " + mPosition + " to " + thePosition);
			}
		}

		@Override
		public void flush() throws IOException {
			mStream.flush();
		}
	}
}
