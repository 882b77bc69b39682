package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.collect.PeekingSkippingIteration;
import com.selrobex.common.memory.OffHeapArrayList;
import com.selrobex.common.memory.OffHeapLists;

import java.util.Comparator;

/**
 * <p>An iteration over the OffHeapArrayList, being able to skip ahead quicker than
 * a standard iteration</p>
 *
 */
public final class OffHeapObjectListSkippingIteration<T, E extends Exception> implements PeekingSkippingIteration<T, E> {

    private final OffHeapArrayList<T> mData;
    private final Comparator<T> mComparator;

    /**
     * Always 0 here; reset() rewinds to it.
     */
    private long mStart;
    private long mEnd;
    private long mPos;

    public OffHeapObjectListSkippingIteration(OffHeapArrayList<T> theList, Comparator<T> theComparator) {
        mData = theList;
        mComparator = theComparator;

        mStart = 0;
        mPos = mStart;
        // The end is fixed at construction, so elements added to the list afterwards are not
        // visited.
        mEnd = theList.size();
    }

    @Override
    public Comparator<T> comparator() {
        return mComparator;
    }

    @Override
    public boolean hasNext() {
        return mPos < mEnd;
    }

    @Override
    public void close() throws E {

    }

    @Override
    public T next() {
        return mData.get(mPos++);
    }

    @Override
    public T skipTo(T theElement) {
        // no need to search if we've already reached the end
        if (hasNext()) {
            // binary search from the current position to the end of the list
            mPos = OffHeapLists.deferredEqualityBinarySearchAfter(mData, theElement, mPos, mEnd, mComparator);

            // null if the search reached the end
            return hasNext() ? next() : null;
        }

        //reached the end
        return null;
    }

    @Override
    public T peek() {
        // Does not check hasNext(); call only while elements remain.
        return mData.get(mPos);
    }

    @Override
    public void reset() {
        mPos = mStart;
    }
}
