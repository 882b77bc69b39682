/*
 * Turns a sequence of page ids into one iterator over the values stored on those pages. Each page
 * is fetched through the page manager and decompressed only when the combined iterator moves onto
 * it, so pages are read one at a time in the order the id iterator gives them. The plain variant
 * decompresses lazily and flattens the pages with Guava's concat. The skipping variant
 * decompresses a whole page, builds a sorted array under the given comparator, and joins the
 * per-page iterators with a skipping concat.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.compression.DataCompressor;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Comparator;
import java.util.Iterator;

public class PageIterators {

    public static <T> Iterator<T> rangeIterator(final PageManager thePageManager, final DataCompressor<T> theCompressor, final LongIterator thePages) {
        final Iterator<PeekingIterator<T>> aPageIterator = new UnmodifiableIterator<PeekingIterator<T>>() {

            public boolean hasNext() {
                return thePages.hasNext();
            }

            public PeekingIterator<T> next() {
                try {
                    return theCompressor.decompressLazy(thePageManager.getPage(thePages.next()).read());
                }
                catch (Exception e) {
                    // Any failure while reading or decompressing a page comes out of next() as an
                    // unchecked RuntimeException, because Iterator.next cannot throw checked
                    // exceptions.
                    throw new RuntimeException(e);
                }
            }
        };

        return Iterators.concat(aPageIterator);
    }

    public static <T> SkippingIterator<T> skippingRangeIterator(final PageManager thePageManager, final DataCompressor<T> theCompressor, final Comparator<T> theComparator, final SkippingLongIterator thePages) {

        final ResettableIterator<SkippingIterator<T>> aPageIterator = new ResettableIterator<SkippingIterator<T>>() {
            @Override
            public boolean hasNext() {
                return thePages.hasNext();
            }

            @Override
            public SkippingIterator<T> next() {
                try {
                    // The whole page is decompressed at once, unlike the lazy variant, so the
                    // sorted array can be built from all of its values.
                    return SortedArray.build(theCompressor.decompress(thePageManager.getPage(thePages.next()).read()), theComparator).iterator();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void close() throws RuntimeException {
            }

            @Override
            public void reset() {
                // Resetting only rewinds the page ids, so each page is read and decompressed again
                // on the next pass.
                thePages.reset();
            }
        };

        return SkippingIterators.concat(aPageIterator, theComparator, -1);
    }
}
