package com.selrobex.common.io;

import com.selrobex.common.io.impl.AbstractByteReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Makes and inspects {@link ByteReader}s.
 */
public final class ByteReaders {

	private static final ByteReader EMPTY = new StreamByteReader(new java.io.ByteArrayInputStream(new byte[0]), 0L);

	private ByteReaders() {
		throw new AssertionError();
	}

	/**
	 * A reader of no bytes.
	 */
	public static ByteReader empty() {
		return EMPTY;
	}

	/**
	 * Whether all the bytes of the reader have been read.
	 */
	public static boolean isConsumed(ByteReader theReader) throws IOException {
		return theReader.getPosition() >= theReader.length();
	}

	/**
	 * A reader of the bytes of a stream, which holds {@code theLength} bytes. It reads forward only.
	 */
	public static ByteReader of(InputStream theStream, long theLength) {
		return new StreamByteReader(theStream, theLength);
	}

	/**
	 * A reader of all the bytes of a stream, up to its end. It reads forward only.
	 */
	public static ByteReader of(InputStream theStream) {
		return new StreamByteReader(theStream, -1L);
	}

	/**
	 * Reads a stream forward only, counting the bytes read. A stream of unknown length reports its
	 * length as unbounded until its end is reached.
	 */
	private static final class StreamByteReader extends AbstractByteReader {

		private final PushbackInputStream mStream;

		private final long mLength;

		private long mPosition = 0;

		StreamByteReader(InputStream theStream, long theLength) {
			mStream = new PushbackInputStream(theStream, 1);
			mLength = theLength;
		}

		@Override
		public byte readByte() throws IOException {
			final int aByte = mStream.read();
			if (aByte < 0) {
				throw new EOFException();
			}
			mPosition++;
			return (byte) aByte;
		}

		@Override
		public int read(byte[] theData, int theOffset, int theLength) throws IOException {
			int aRead = 0;
			while (aRead < theLength) {
				final int aCount = mStream.read(theData, theOffset + aRead, theLength - aRead);
				if (aCount < 0) {
					throw new EOFException();
				}
				aRead += aCount;
			}
			mPosition += aRead;
			return aRead;
		}

		@Override
		public int read(byte[] theData) throws IOException {
			return read(theData, 0, theData.length);
		}

		@Override
		public long length() throws IOException {
			if (mLength >= 0) {
				return mLength;
			}
			final int aNext = mStream.read();
			if (aNext < 0) {
				return mPosition;
			}
			mStream.unread(aNext);
			return Long.MAX_VALUE;
		}

		@Override
		public long getPosition() {
			return mPosition;
		}

		/**
		 * Skips forward to the position; a stream cannot go back.
		 */
		@Override
		public void setPosition(long thePosition) throws IOException {
			if (thePosition < mPosition) {
				throw new IOException("Cannot move back in a stream from " + mPosition + " to " + thePosition);
			}
			while (mPosition < thePosition) {
				readByte();
			}
		}
	}
}
