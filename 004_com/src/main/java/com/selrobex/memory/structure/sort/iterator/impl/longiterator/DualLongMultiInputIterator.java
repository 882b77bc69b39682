/*
 * Joins two long iterators into one input space: id 0 belongs to the left iterator, and every
 * higher id is passed to the right iterator reduced by one, so chaining duals on the right side
 * numbers the inputs 0, 1, 2 and so on. Input counts are summed, and reset and dispose go to the
 * left iterator and then the right.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator;

import com.selrobex.memory.structure.sort.iterator.LongOptimizedMultiInputIterator;

public final class DualLongMultiInputIterator implements LongOptimizedMultiInputIterator {

	private final LongOptimizedMultiInputIterator mLeftIterator;
	private final LongOptimizedMultiInputIterator mRightIterator;

	public DualLongMultiInputIterator(final LongOptimizedMultiInputIterator theLeftIterator, final LongOptimizedMultiInputIterator theRightIterator) {
		mLeftIterator = theLeftIterator;
		mRightIterator = theRightIterator;
	}

	@Override
	public long longValue(final int theInputId, final int theOffset) {
		// E.g. id 3 reaches the right iterator as id 2, while the left iterator is called only
		// with id 0.
		if (theInputId == 0) {
			return mLeftIterator.longValue(theInputId, theOffset);
		}
		return mRightIterator.longValue(theInputId - 1, theOffset);
	}

	@Override
	public boolean next(final int theInputId) {
		if (theInputId == 0) {
			return mLeftIterator.next(theInputId);
		}
		return mRightIterator.next(theInputId - 1);
	}

	@Override
	public int availableInputsCount() {
		return mLeftIterator.availableInputsCount() + mRightIterator.availableInputsCount();
	}

	@Override
	public void reset() {
		mLeftIterator.reset();
		mRightIterator.reset();
	}

	@Override
	public void dispose() {
		mLeftIterator.dispose();
		mRightIterator.dispose();
	}
}
