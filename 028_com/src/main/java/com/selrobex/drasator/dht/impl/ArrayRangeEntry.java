/*
 * Reads a key and a value as ranges of one shared byte array, using the offsets and lengths held
 * in RangeEntry.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.primitives.ArrayUtil;

import java.util.Arrays;

class ArrayRangeEntry extends RangeEntry {
    public byte[] data;

    public ArrayRangeEntry(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the array itself when the range spans all of it, so callers must not modify the
     * result; offset 1 and length 3 instead give a new copy of bytes 1 to 3.
     */
    private byte[] copyIfNecessary(byte[] bytes, int offset, int length) {
        return (offset == 0 && length == bytes.length) ? bytes
                : Arrays.copyOfRange(bytes, offset, offset + length);
    }

    public byte[] key() {
        return copyIfNecessary(data, keyOffset, keyLength);
    }

    public byte[] value() {
        return copyIfNecessary(data, valueOffset, valueLength);
    }

    public boolean keyEquals(byte[] bytes) {
		return keyLength == bytes.length && ArrayUtil.rangeEquals(data, keyOffset, bytes, 0, keyLength);
	}

	public boolean valueEquals(byte[] value) {
		return valueLength == value.length && ArrayUtil.rangeEquals(data, valueOffset, value, 0, valueLength);
	}
}
