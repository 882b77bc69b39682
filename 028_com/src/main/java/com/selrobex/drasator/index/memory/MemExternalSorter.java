/*
 * Collects elements in a growable in-memory buffer and sorts them on demand with the given
 * comparator, without using files. mSortSize records the buffer size at the last sort, so finish
 * sorts again only if the size has changed since. sort returns an iterator that skips duplicates
 * and leaves the buffer as it is, while skippableSort removes duplicates from the buffer and wraps
 * the array in a SortedArray.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.ExtendedBufferList;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.SortedArray;

import java.util.Comparator;
import java.util.Iterator;

/**
 * External sorter implementation that uses only memory.
 *
 */
public class MemExternalSorter<T> implements ExternalSorter<T> {

    private final ExtendedBufferList<T> mBuffer;
    private final Comparator<T> mComp;
    /**
     * Buffer size at the last sort. It starts at 0, so an empty buffer is never sorted; after 5
     * adds, finish sorts and records 5, and a second finish without adds skips the sort.
     */
    private int mSortSize;

    public MemExternalSorter(final Comparator<T> theComp) {
        // Defaults the buffer's starting capacity to 256 elements.
        this(theComp, 256);
    }

    public MemExternalSorter(final Comparator<T> theComp, final int theInitialSize) {
        mBuffer = BufferLists.sortedUnlimited(theInitialSize);
        mComp = theComp;
    }

    @Override
    public Void value(final T theElement) {
        mBuffer.add(theElement);

        return null;
    }

    @Override
    public void values(final BufferList<T> theElement) throws IndexException {
        mBuffer.addAll(theElement);
    }

    @Override
    public void finish() {
        if (mSortSize != mBuffer.size()) {
            mBuffer.sort(mComp);
            mSortSize = mBuffer.size();   
        }
    }

    @Override
    public Iterator<T> sort() {
        finish();

        return mBuffer.uniqueIterator();
    }

    @Override
    public SkippingIterator<T> skippableSort() throws IndexException {
        finish();

        // Shrinks the buffer to unique elements in place, so the count is recorded again here and
        // a later finish does not re-sort the already sorted result.
        mBuffer.filterDuplicates();
        mSortSize = mBuffer.size();
        
        return SortedArray.build(mBuffer.array(), mBuffer.size(), mComp).iterator();
    }

    @Override
    public long size() {
        return mBuffer.size();
    }

    @Override
    public void close() {
        // no-op
    }
}
