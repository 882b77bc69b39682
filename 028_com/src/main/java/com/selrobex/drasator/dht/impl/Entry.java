/*
 * Describes one key/value pair as two ranges inside a shared byte array instead of owning separate
 * arrays. The page iterators keep one instance and rewrite its data and offsets for each entry
 * they visit. The equality checks compare bytes in place, while key and value produce arrays on
 * demand.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.HashUtil;

import java.util.Arrays;

class Entry implements EntryCursor {
	public byte[] data;
	public int keyOffset;
	public int keyLength;
	public int valueOffset;
	public int valueLength;

	public Entry(byte[] data) {
		this.data = data;
		this.keyOffset = 0;
		this.keyLength = 0;
		this.valueOffset = 0;
		this.valueLength = 0;
	}

	private byte[] copyIfNecessary(byte[] bytes, int offset, int length) {
		// Returns the backing array itself only when the range covers all of it, and otherwise
		// returns a copy: with a 10-byte array, offset 0 and length 10 return the array, while
		// offset 2 and length 4 return a new copy of bytes 2 to 5.
		return offset == 0 && length == bytes.length ? bytes : Arrays.copyOfRange(bytes, offset, offset+length);
	}

	public byte[] key() {
		return copyIfNecessary(data, keyOffset, keyLength);
	}

	public byte[] value() {
		return copyIfNecessary(data, valueOffset, valueLength);
	}
	
	public int entryLength() { return keyLength+valueLength; }
	public int keyLength() { return keyLength; }
	public int valueLength() { return valueLength; }

	@Override
	public boolean keyEquals(byte[] bytes) {
		// The length is checked first, so ranges of different lengths are never compared byte by
		// byte.
		return keyLength == bytes.length && ArrayUtil.rangeEquals(data, keyOffset, bytes, 0, keyLength);
	}

	public boolean valueEquals(byte[] bytes) {
		return valueLength == bytes.length && ArrayUtil.rangeEquals(data, valueOffset, bytes, 0, valueLength);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		sb.append(HashUtil.toString(data, keyOffset, keyLength));
		sb.append("->");
		sb.append(HashUtil.toString(data, valueOffset, valueLength));
		sb.append(']');
		return sb.toString();
	}
}
