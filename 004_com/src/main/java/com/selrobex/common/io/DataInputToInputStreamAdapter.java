package com.selrobex.common.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} that reads from a {@link DataInput}; the end of the input is the end of the stream.
 */
public final class DataInputToInputStreamAdapter extends InputStream {

	private final DataInput mInput;

	private DataInputToInputStreamAdapter(DataInput theInput) {
		mInput = theInput;
	}

	/**
	 * The input itself where it is an InputStream, else a stream reading from it.
	 */
	public static InputStream create(DataInput theInput) {
		return theInput instanceof InputStream ? (InputStream) theInput : new DataInputToInputStreamAdapter(theInput);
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
