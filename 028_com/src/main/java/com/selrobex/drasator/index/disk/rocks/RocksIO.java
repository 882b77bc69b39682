/*
 * Serializes a T into separate key and value byte arrays and reads it back from them.
 */
package com.selrobex.drasator.index.disk.rocks;

import java.io.IOException;

public interface RocksIO<T> {

	/**
	 * Sizes the array from keySize, so writeKey must fill exactly that many bytes from offset 0.
	 */
	default byte[] writeKey(T theT) throws IOException {
		byte[] bytes = new byte[keySize(theT)];
		writeKey(theT, bytes, 0);
		return bytes;
	}

	default byte[] writeValue(T theT) throws IOException {
		byte[] bytes = new byte[valueSize(theT)];
		writeValue(theT, bytes, 0);
		return bytes;
	}

	int keySize(T theT) throws IOException;

	int writeKey(T theT, byte[] theBuffer, int theOffset) throws IOException;

	int writeValue(T theT, byte[] theBuffer, int theOffset) throws IOException;

	int valueSize(T theT) throws IOException;

	/**
	 * Reads each whole array.
	 */
	default T read(byte[] theEntrykey, byte[] theEntryValue) throws IOException {
		return read(theEntrykey, 0, theEntrykey.length, theEntryValue, 0, theEntryValue.length);
	}

	T read(byte[] theEntrykey, int theKeyOffset, int theKeyLength, byte[] theEntryValue, int theValueOffset, int theValueLength) throws IOException;
}
