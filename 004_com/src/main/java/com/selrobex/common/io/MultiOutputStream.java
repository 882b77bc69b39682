/*
 * Copies each write and flush to a fixed list of streams, in the order they were given. close()
 * closes every stream in that order.
 */
package com.selrobex.common.io;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * An output stream that writes each byte to several streams.
 */
public final class MultiOutputStream extends OutputStream {

	private final List<OutputStream> mStreams;

	private MultiOutputStream(List<OutputStream> theStreams) {
		mStreams = theStreams;
	}

	/**
	 * The array is copied, so later changes to it do not alter the targets; a null element is
	 * rejected by ImmutableList.
	 */
	public static OutputStream create(OutputStream... theStreams) {
		return new MultiOutputStream(ImmutableList.copyOf(theStreams));
	}

	@Override
	public void write(int theByte) throws IOException {
		// An exception from one stream ends the loop, so the streams after it do not get this
		// byte.
		for (OutputStream aStream : mStreams) {
			aStream.write(theByte);
		}
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) throws IOException {
		for (OutputStream aStream : mStreams) {
			aStream.write(theData, theOffset, theLength);
		}
	}

	@Override
	public void flush() throws IOException {
		for (OutputStream aStream : mStreams) {
			aStream.flush();
		}
	}

	/**
	 * Closes every stream, even if one fails; the first failure is thrown.
	 */
	@Override
	public void close() throws IOException {
		IOException aFailure = null;
		for (OutputStream aStream : mStreams) {
			try {
				aStream.close();
			}
			catch (IOException e) {
				// Only the first failure is kept, and the later ones are dropped.
				if (aFailure == null) {
					aFailure = e;
				}
			}
		}
		if (aFailure != null) {
			throw aFailure;
		}
	}
}
