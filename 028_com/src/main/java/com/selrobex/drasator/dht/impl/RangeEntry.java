/*
 * Describes one entry as key and value offsets and lengths that subclasses fill in, with the entry
 * length taken as key length plus value length and the text form built from key and value bytes.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.drasator.dht.EntryCursor;

import java.util.Arrays;

abstract class RangeEntry implements EntryCursor {
    public int keyOffset;

    public int keyLength;

    public int valueOffset;
    public int valueLength;

    public RangeEntry() {}

    @Override
    public int keyLength() {
        return keyLength;
    }

    @Override
    public int valueLength() {
        return valueLength;
    }

    @Override
    public int entryLength() {
        return keyLength + valueLength;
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
