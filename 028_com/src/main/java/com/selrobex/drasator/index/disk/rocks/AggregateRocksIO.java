/*
 * RocksIO for aggregate counts: the stored value is the element's count as one 8-byte long, and
 * the key carries the rest. Decoding therefore splits into parsing the count and a key-based read
 * that takes it.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.index.IndexCount;

import java.io.IOException;

public interface AggregateRocksIO<T extends IndexCount> extends RocksIO<T> {


    @Override
    default int valueSize(T element) throws IOException {
        return Long.BYTES;
    }

    @Override
    default int writeValue(T element, byte[] array, int offset) throws IOException {
        Serializers.LONG.serialize(element.getCount(), array, offset);
        // Returns the offset just past the 8 bytes, for example 16 when offset is 8.
        return offset + Long.BYTES;
    }

    default T read(byte[] elementKey, long count, T oldElement) throws IOException {
        return read(elementKey, 0, elementKey.length, count, oldElement);
    }

    T read(byte[] elementKey, int keyOffset, int keyLen, long count, T oldElement) throws IOException;

    @Override
    default T read(byte[] elementKey, int keyOffset, int keyLen, byte[] elementValue, int valueOffset, int valueLen) throws IOException {
        final long count = Serializers.LONG.deserialize(elementValue, valueOffset);
        // Reads exactly Long.BYTES at valueOffset and passes null as oldElement.
        return read(elementKey, keyOffset, keyLen, count, null);
    }
}
