/*
 * Wraps a string as ZKData whose bytes are the string encoded with the platform default charset.
 */
package com.selrobex.drasator.pack.replication.data;

import java.io.IOException;

public final class StringData implements ZKData {

	private final String mData;

	public StringData(String theData) {
		mData = theData;
	}

	public String getData() {
		return mData;
	}

	@Override
	public byte[] toBytes() throws IOException {
		return mData.getBytes();
	}
}
