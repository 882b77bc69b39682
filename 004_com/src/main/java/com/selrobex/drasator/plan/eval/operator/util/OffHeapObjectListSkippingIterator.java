/*
 * Iterates an off-heap array list forward from index 0 up to the size the list had at
 * construction. It supports peeking, resetting to the start, and skipping ahead with a binary
 * search that uses the supplied comparator.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.memory.OffHeapArrayList;
import com.selrobex.common.memory.OffHeapLists;

import java.util.Comparator;

public final class OffHeapObjectListSkippingIterator<T> implements PeekingSkippingIterator<T> {

	private final OffHeapArrayList<T> mData;
	private long mStart, mEnd, mPos;
	private final Comparator<T> mComparator;

	public OffHeapObjectListSkippingIterator(OffHeapArrayList<T> theList, Comparator<T> theComparator) {
		mComparator = theComparator;
		mData = theList;
		mStart = 0;
		mPos = mStart;
		mEnd = theList.size();
	}

	@Override
	public void close() {
		// nothing to do
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long estimatedSize() {
		return mEnd - mStart;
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
	public T next() {
		return mData.get(mPos++);
	}

	@Override
	public T skipTo(T theElement) {
		if (hasNext()) {
			// Searches only from the current position to the end, so positions already passed are
			// never revisited. The element at the index returned by the search is then consumed
			// with next(), and null is returned once the range is exhausted.
			mPos = OffHeapLists.deferredEqualityBinarySearchAfter(mData, theElement, mPos, mEnd, mComparator);

			return hasNext()
			       ? next()
			       : null;
		}
		else {
			return null;
		}
	}

	@Override
	public T peek() {
		return mData.get(mPos);
	}

	@Override
	public void reset() {
		mPos = mStart;
	}
}
