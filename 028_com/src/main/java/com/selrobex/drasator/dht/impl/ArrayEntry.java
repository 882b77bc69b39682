/*
 * Holds a key and a value as two separate arrays behind the EntryCursor interface; key() and
 * value() hand back those same arrays, and the equality checks compare whole contents with
 * Arrays.equals.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.drasator.dht.EntryCursor;

import java.util.Arrays;

class ArrayEntry implements EntryCursor {
    public byte[] keyBytes;

    public byte[] valueBytes;

    public ArrayEntry(byte[] keyBytes, byte[] valueBytes) {
        this.keyBytes = keyBytes;
        this.valueBytes = valueBytes;
    }

    public byte[] key() {
        return keyBytes;
    }

    public byte[] value() {
        return valueBytes;
    }

	public boolean keyEquals(byte[] bytes) {
		return Arrays.equals(key(), bytes);
	}

	public boolean valueEquals(byte[] bytes) {
		return Arrays.equals(value(), bytes);
	}

    public int keyLength() {
        return keyBytes.length;
    }

    public int valueLength() {
        return valueBytes.length;
    }

    /**
     * Sums only the key and value bytes, with no length byte; a null array throws
     * NullPointerException here.
     */
    public int entryLength() {
        return keyBytes.length + valueBytes.length;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        sb.append(Arrays.toString(key()));
        sb.append("->");
        sb.append(Arrays.toString(value()));
        sb.append(']');
        return sb.toString();
    }
}
