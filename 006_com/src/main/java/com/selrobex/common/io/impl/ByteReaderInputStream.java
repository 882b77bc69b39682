/*
 * Adapts a ByteReader to InputStream: read returns each byte as 0 to 255, and -1 once the position
 * reaches the length; available reports the bytes left.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;
import java.io.InputStream;

public final class ByteReaderInputStream extends InputStream {

	private final ByteReader mReader;

	public ByteReaderInputStream(ByteReader theReader)  {
		mReader = theReader;
	}

	@Override
	public int read() throws IOException {
		if (mReader.getPosition() == mReader.length()) {
			return -1;
		}

        return mReader.readByte() & 0xFF;
	}

	@Override
	public int available() throws IOException {
		return (int) (mReader.length() - mReader.getPosition());
	}

}
