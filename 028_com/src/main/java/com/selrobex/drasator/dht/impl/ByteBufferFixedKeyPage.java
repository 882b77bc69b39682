/*
 * Stores pages in which every key has the same configured length, so each entry's one-byte header
 * holds only the value length (0 to 255) and the key length comes from the keyLength field.
 * Factory keeps that key length and passes it to each page it creates. entryValid rejects any
 * entry whose key length differs or whose value needs 256 or more bytes. debugString prints the
 * key as hex and decodes the value as a variable-length long.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.HashUtil;

import java.io.IOException;

/**
 * A compact page layout, which assumes a fixed key length and a value length below 256.
 */
class ByteBufferFixedKeyPage extends ByteBufferCompactPage {

	public static class Factory implements HashPage.Factory {
		private final short keyLength;
		public Factory(short keyLength) {
			this.keyLength = keyLength;
		}
		public AbstractHashPage create(PagedDiskHashTable dht) throws IOException {
			return new ByteBufferFixedKeyPage(dht, keyLength);
		}

		public int pageSizeInMemory(int pageSize) {
			// The in-memory size estimate is a fixed 160, whatever page size is passed in.
			return 160;
		}

		public int entryOverhead() { return 1; }

		@Override
		public String toString() { return ByteBufferFixedKeyPage.class.getSimpleName()+"Factory"; }
	}

	protected final short keyLength;

	ByteBufferFixedKeyPage(PagedDiskHashTable dht, short keyLength) throws IOException {
		super(dht);
		this.keyLength = keyLength;
	}

	/**
	 * Value lengths of 128 to 255 wrap to negative bytes here; valueLength undoes this with the
	 * 0xFF mask, e.g. 200 becomes (byte) -56 and -56 & 0xFF gives 200 again.
	 */
	byte entryLength(EntryCursor e) { return (byte) e.valueLength(); }
	int keyLength(byte entryLength) { return keyLength; }
	int valueLength(byte entryLength) { return entryLength & 0xFF; }
	boolean entryValid(EntryCursor entry) {
		return entry.keyLength() == keyLength && entry.valueLength() < 256;
	}

	@Override
	String debugString(EntryCursor entry) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		sb.append(HashUtil.toHexString(entry.key()));
		sb.append("->");
		sb.append(Serializers.VAR_LONG.deserialize(entry.value()));
		sb.append(']');
		return sb.toString();
	}
	
}
