/*
 * Declares the operations of a DataCompressor whose input order is unconstrained. These compress a
 * single element, array ranges (optionally capped by a byte size), or elements drawn from a Guava
 * PeekingIterator up to a maximum count, and each returns an int.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteWriter;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;

/**
 * <p>An {@link com.selrobex.drasator.index.disk.compression.DataCompressor} which does not necessarily
 * require the elements to be sorted.</p>
 */
public interface UnsortedDataCompressor<T> extends DataCompressor<T> {

    boolean compress(final T theElement, final ByteWriter theWriter) throws IOException;

    @Override
    int compressUntil(T[] theElements, int theStart, int theEnd, ByteWriter theWriter) throws IOException;

    @Override
    int compressUntil(T[] theElements, int theStart, int theEnd, int theMaxSize, ByteWriter theWriter) throws IOException;

    @Override
    int compressUntil(PeekingIterator<T> theIterator, int theMaxCount, ByteWriter theWriter) throws IOException;
}
