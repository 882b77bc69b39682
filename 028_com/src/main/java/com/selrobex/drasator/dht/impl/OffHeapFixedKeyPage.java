/*
 * Stores hash-table entries whose keys all share one fixed length, so each entry's single header
 * byte records only the value length. The nested factory builds these pages with the configured
 * key length, and the overrides supply the length encoding that the inherited put, split, remove
 * and iteration code reads.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.HashUtil;

import java.io.IOException;

class OffHeapFixedKeyPage extends OffHeapCompactPage {

    public static class Factory implements HashPage.Factory {
        private final short keyLength;

        public Factory(short keyLength) {
            this.keyLength = keyLength;
        }

        @Override
        public PagedDiskHashTable createTable(PagedDiskHashTableBuilder builder) throws IOException {
            return new PagedDiskHashTable(builder);
        }

        @Override
        public AbstractHashPage create(PagedDiskHashTable dht) throws IOException {
            return new OffHeapFixedKeyPage(dht, keyLength);
        }

        @Override
        public int pageSizeInMemory(int pageSize) {
            return 80;
        }

        @Override
        public int entryOverhead() {
            // One byte per entry, matching the single length byte written before each key.
            return 1;
        }

        @Override
        public String toString() {
            return OffHeapFixedKeyPage.class.getSimpleName() + "Factory";
        }
    }

    protected final short keyLength;

    OffHeapFixedKeyPage(PagedDiskHashTable dht, short keyLength) throws IOException {
        super(dht);
        this.keyLength = keyLength;
    }

    @Override
    byte entryLength(EntryCursor e) {
        // Only the value length is encoded; the key length comes from the field.
        return (byte)e.valueLength();
    }

    @Override
    int keyLength(byte entryLength) {
        return keyLength;
    }

    /**
     * The header is read as unsigned, so a stored byte of 0xC8 yields 200 rather than -56.
     */
    @Override
    int valueLength(byte entryLength) {
        // value length is stored as unsigned byte
        return entryLength & 0xFF;
    }

    @Override
    boolean entryValid(EntryCursor entry) {
        // The value limit keeps lengths within one unsigned byte: 255 passes, 256 fails.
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
