package com.selrobex.common.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream whose close only flushes, leaving the stream it writes to open.
 */
public final class UncloseableOutputStream extends FilterOutputStream {

	public UncloseableOutputStream(OutputStream theStream) {
		super(theStream);
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) throws IOException {
		out.write(theData, theOffset, theLength);
	}

	@Override
	public void close() throws IOException {
		flush();
	}
}
