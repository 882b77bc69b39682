/*
 * Adapts the off-heap compact page to keys of one fixed length, so each entry's length byte holds
 * only the value length. Values are therefore limited to 0-255 bytes, and keys of any other length
 * are rejected by entryValid.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.HashUtil;

import java.io.IOException;

/**
 * off heap variant of {@link FixedKeyPage}
 *
 */
class OffHeapFixedKeyPage extends OffHeapCompactPage {

    protected final short keyLength ;

    public static class Factory implements HashPage.Factory {

      /**
       * Every key stored by pages from this factory must have exactly this length.
       */
      private final short keyLength;

      public Factory(short keyLength) {
          this.keyLength = keyLength;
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
          return 1;
      }

      @Override
      public String toString() {
        return OffHeapFixedKeyPage.class.getSimpleName() + "Factory";
      }
  }

    OffHeapFixedKeyPage(PagedDiskHashTable dht, short keyLength) throws IOException {
        super(dht);
        this.keyLength = keyLength;
    }

    @Override
    byte entryLength(EntryCursor e) {
        // Only the value length is stored; it is cast to a byte and read back unsigned, so 200 is
        // stored as -56 and decoded as 200.
        return (byte) e.valueLength();
    }

    @Override
    int keyLength(byte entryLength) {
        // The stored byte is ignored, because all keys share the fixed length.
        return keyLength;
    }

    @Override
    int valueLength(byte entryLength) {
        return entryLength & 0xFF;
    }

    @Override
    boolean entryValid(EntryCursor entry) {
        // This must hold before putting, since a value of 256 bytes or more would not fit the
        // single length byte.
        return entry.keyLength() == keyLength && entry.valueLength() < 256;
    }

    @Override
    String debugString(EntryCursor entry) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        sb.append(HashUtil.toHexString(entry.key()));
        sb.append("->");
        // The value bytes are shown as a variable-length long decoded with Serializers.VAR_LONG.
        sb.append(Serializers.VAR_LONG.deserialize(entry.value()));
        sb.append(']');
        return sb.toString();
    }
}
