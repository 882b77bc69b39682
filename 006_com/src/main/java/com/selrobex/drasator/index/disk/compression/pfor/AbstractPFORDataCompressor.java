/*
 * Compresses elements to bytes and back by turning each element into longs and passing that stream
 * to a block-based PFOR long compressor. A subclass supplies the factory for the element-to-long
 * and long-to-element iterators, and a typed array constructor. Every compress overload ends in
 * compressUntil on a peeking iterator, and decompress reads through decompressLazy. One long
 * compressor is shared by all calls, and the methods that use it directly are synchronized on this
 * object.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.collect.Iterators2;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.disk.compression.UnsortedDataCompressor;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.List;

abstract class AbstractPFORDataCompressor<T> implements SortedDataCompressor<T>, UnsortedDataCompressor<T> {

    /**
     * Created once per instance, and its minimum block size is handed to the iterator factory on
     * both the compress and the decompress path.
     */
    protected final BlockBasedLongArrayCompressor mLongCompressor;

    protected AbstractPFORDataCompressor() {
        mLongCompressor = new SimplePFORLongCompressor();
    }

    @Override
    public synchronized T[] decompress(final ByteReader theData) throws IOException {
        LongToElementIterator<T> aElementIter = decompressLazy(theData);

        // The initial capacity is the long compressor's maximum block size, and the list still
        // grows if the stream holds more elements.
        List<T> aQuads = Lists.newArrayListWithExpectedSize(mLongCompressor.getMaxBlockSize());

        while (aElementIter.hasNext()) {
            aQuads.add(aElementIter.next());
        }

        // The subclass's array(n) gives a correctly typed T[], since a generic array cannot be
        // created here.
        return aQuads.toArray(array(aQuads.size()));
    }

    @Override
    public synchronized LongToElementIterator<T> decompressLazy(final ByteReader theData) throws IOException {
        LongIterator aUncompressedLongsIter = new DecompressingLongIterator(mLongCompressor, theData);

        // Only building the iterator happens under the lock, and decoding takes place later, as
        // the caller reads the returned iterator.
        return getElementToLongIteratorFactory().getLongToElementIterator(aUncompressedLongsIter, mLongCompressor.getMinBlockSize());
    }

    @Override
    public void compress(final T[] theData, final ByteWriter theWriter) throws IOException {
        compress(ArrayUtil.iterator(theData), theWriter);
    }

    @Override
    public void compress(final T[] theData, final int theLength, final ByteWriter theWriter) throws IOException {
        compress(ArrayUtil.iterator(theData, 0, theLength), theWriter);
    }

    @Override
    public void compress(final PeekingIterator<T> theData, final ByteWriter theWriter) throws IOException {
        // The largest int is passed as the size limit, so the caller sets no cap of its own.
        compressUntil(theData, Integer.MAX_VALUE, theWriter);
    }

    @Override
    public int compressUntil(final T[] theData, final int theLength, final int theMaxSize, final ByteWriter theWriter) throws IOException {
        return compressUntil(ArrayUtil.iterator(theData, 0, theLength), theMaxSize, theWriter);
    }

    @Override
    public int compressUntil(final T[] theData, final int theBegin, final int theEnd, final int theMaxSize, final ByteWriter theWriter) throws IOException {
        return compressUntil(ArrayUtil.iterator(theData, theBegin, theEnd), theMaxSize, theWriter);
    }

    @Override
    public boolean compress(final T theElement, final ByteWriter theWriter) throws IOException {
        // Wraps the single element in an iterator, so true means at least one element was
        // processed and false means none was.
        return compressUntil(Iterators2.forArray(theElement), Integer.MAX_VALUE, theWriter) > 0;
    }

    @Override
    public ObjectWriter<T> writer(final ByteWriter theByteWriter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int compressUntil(final PeekingIterator<T> theData, final int theMaxSize,
                                          final ByteWriter theWriter) throws IOException {

        ElementToLongIterator aElementToLongIter = getElementToLongIteratorFactory().getElementToLongIterator(theData, mLongCompressor.getMinBlockSize());

        // Reads longs from the adapter and writes them to theWriter within theMaxSize, while the
        // adapter counts the elements it has converted, which is the value returned.
        mLongCompressor.compress(aElementToLongIter, theMaxSize, theWriter);

        return aElementToLongIter.getProcessedElementCount();
    }

    protected abstract ElementToLongIteratorFactory<T> getElementToLongIteratorFactory();

    protected abstract T[] array(int length);
}
