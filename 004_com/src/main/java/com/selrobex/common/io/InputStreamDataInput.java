package com.selrobex.common.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} over a {@link DataInput}; the end of the input is the end of the stream.
 */
public final class InputStreamDataInput extends InputStream {

	private final DataInput mInput;

	public InputStreamDataInput(DataInput theInput) {
		mInput = theInput;
	}

	@Override
	public int read() throws IOException {
		try {
			return mInput.readUnsignedByte();
		}
		catch (EOFException e) {
			return -1;
		}
	}
}
