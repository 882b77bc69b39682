package com.selrobex.common.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * A {@link DataInputStream} that can look at the next byte without reading it.
 */
public final class PeekingDataInputStream extends DataInputStream {

	public PeekingDataInputStream(InputStream theStream) {
		super(new PushbackInputStream(theStream, 1));
	}

	/**
	 * The next byte, 0 to 255, left to be read; -1 at the end of the stream.
	 */
	public int peek() throws IOException {
		final int aByte = in.read();
		if (aByte >= 0) {
			((PushbackInputStream) in).unread(aByte);
		}
		return aByte;
	}
}
