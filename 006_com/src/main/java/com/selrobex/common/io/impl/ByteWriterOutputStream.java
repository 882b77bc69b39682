/*
 * Adapts a ByteWriter to the OutputStream API: both write forms pass straight through, and flush
 * reaches the writer only when it also implements Flushable.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteWriter;

import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutputStream} that writes to a {@link ByteWriter}. Closing it leaves the writer open.
 */
public final class ByteWriterOutputStream extends OutputStream {

	private final ByteWriter mWriter;

	public ByteWriterOutputStream(ByteWriter theWriter) {
		mWriter = theWriter;
	}

	@Override
	public void write(int theByte) throws IOException {
		// The cast keeps only the low eight bits, so 0x1FF writes 0xFF, as OutputStream requires.
		mWriter.writeByte((byte) theByte);
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) throws IOException {
		mWriter.write(theData, theOffset, theLength);
	}

	@Override
	public void flush() throws IOException {
		if (mWriter instanceof Flushable) {
			((Flushable) mWriter).flush();
		}
	}
}
