/*
 * Forward iteration over an off-heap list that can also jump ahead with skipTo. Positions run over
 * the half-open range from mStart to mEnd, and mEnd is fixed from the list size at construction.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.collect.PeekingSkippingIteration;
import com.selrobex.common.memory.OffHeapArrayList;
import com.selrobex.common.memory.OffHeapLists;

import java.util.Comparator;

public final class OffHeapObjectListSkippingIteration<T, E extends Exception> implements PeekingSkippingIteration<T, E> {

    private final OffHeapArrayList<T> mData;

    private final Comparator<T> mComparator;

    private long mStart;
    private long mEnd;

    private long mPos;

    public OffHeapObjectListSkippingIteration(final OffHeapArrayList<T> theList, final Comparator<T> theComparator) {
        mData = theList;
        mComparator = theComparator;
        mStart = 0;
        mPos = mStart;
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
        // no op
    }

    @Override
    public T next() {
        return mData.get(mPos++);
    }

    @Override
    public T skipTo(final T theElement) {
        if (hasNext()) {
            // The binary search needs the list to be sorted by mComparator. It covers only the
            // unread range from mPos to mEnd, so skipTo never moves backwards. The element found
            // is consumed by next, not just located, and null is returned once the range is used
            // up.
            mPos = OffHeapLists.deferredEqualityBinarySearchAfter(mData, theElement, mPos, mEnd, mComparator);
            return hasNext() ? next() : null;
        }
        else {
            return null;
        }
    }

    @Override
    public T peek() {
        // Reads the element at the current position without advancing; call it only when hasNext
        // is true.
        return mData.get(mPos);
    }
}
