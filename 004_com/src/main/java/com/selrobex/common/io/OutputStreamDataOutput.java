package com.selrobex.common.io;

import java.io.DataOutput;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutputStream} that writes to a {@link DataOutput}. Closing it leaves the output open.
 */
public final class OutputStreamDataOutput extends OutputStream {

	private final DataOutput mOutput;

	public OutputStreamDataOutput(DataOutput theOutput) {
		mOutput = theOutput;
	}

	@Override
	public void write(int theByte) throws IOException {
		mOutput.write(theByte);
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) throws IOException {
		mOutput.write(theData, theOffset, theLength);
	}

	@Override
	public void flush() throws IOException {
		if (mOutput instanceof Flushable) {
			((Flushable) mOutput).flush();
		}
	}
}
