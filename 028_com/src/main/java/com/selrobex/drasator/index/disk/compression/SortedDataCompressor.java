/*
 * Marker type for a DataCompressor whose three compressUntil overloads, redeclared here without
 * change, take input that is already sorted. Implementations such as SortedQuadCompressor
 * therefore encode each element against its predecessor.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteWriter;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;

/**
 * A marker interface for a {@link DataCompressor} that assumes the data is sorted.
 */
public interface SortedDataCompressor<T> extends DataCompressor<T> {

    @Override
    int compressUntil(final T[] theElements, final int theStart, final int theEnd, ByteWriter theWriter)
            throws IOException;

    @Override
    int compressUntil(final T[] theElements, final int theStart, final int theEnd, final int theLimit, ByteWriter theWriter)
            throws IOException;

    @Override
    int compressUntil(final PeekingIterator<T> theIterator, final int theLimit, ByteWriter theWriter)
            throws IOException;
}
