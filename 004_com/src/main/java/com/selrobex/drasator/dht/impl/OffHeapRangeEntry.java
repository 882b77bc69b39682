/*
 * Views one entry inside a shared LongByteBuffer through offsets and lengths instead of holding
 * its own copy. key and value copy the bytes out into new arrays. keyEquals and valueEquals
 * compare in place, first checking the length.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.selrobex.drasator.dht.HashUtil;

/**
 * off heap variant of {@link RangeEntry}
 */
class OffHeapRangeEntry extends RangeEntry {

    public OffHeapRangeEntry(LongByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Public and mutable, so iterators can re-point the same entry object at another page's
     * buffer.
     */
    public LongByteBuffer buffer;

    private byte[] toArray(LongByteBuffer bytes, int offset, int length) {
        byte[] result = new byte[length];
        bytes.getBytes(offset, result);
        return result;
    }

    @Override
    public byte[] key() {
        return toArray(buffer, keyOffset, keyLength);
    }

    @Override
    public byte[] value() {
        return toArray(buffer, valueOffset, valueLength);
    }

    @Override
    public boolean keyEquals(byte[] bytes) {
        // The length check comes first, so rangeEquals is called only when the sizes match.
        return keyLength == bytes.length
                && HashUtil.rangeEquals(this.buffer, keyOffset, bytes, 0, keyLength);
    }

    @Override
    public boolean valueEquals(byte[] bytes) {
        return valueLength == bytes.length
                && HashUtil.rangeEquals(this.buffer, valueOffset, bytes, 0, valueLength);
    }
}
