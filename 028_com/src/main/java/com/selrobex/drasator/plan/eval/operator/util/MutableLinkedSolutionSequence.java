/*
 * Appendable chain of solutions linked through setNext, keeping head and tail so each add takes
 * constant time; removal is unsupported and close does nothing.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.MutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * A mutable sequence of solutions linked using the
 * {@link Solution#setNext(Solution)} attribute.
 * 
 */
public final class MutableLinkedSolutionSequence implements MutableSolutionSequence {

	private Solution mHead;

	private Solution mTail = null;

	private long mSize;

	public MutableLinkedSolutionSequence() {
		mHead = null;
		mSize = 0;
	}

	@Override
	public boolean add(Solution theSoln) {
		mSize++;
		if (mTail == null) {
			mTail = theSoln;
			mHead = theSoln;
			// The first solution's old link is cleared so the chain starts with one element.
			theSoln.setNext(null);
		} else {
			mTail.setNext(theSoln);
			mTail = theSoln;
			// The new tail's link is cleared so iteration ends there.
			theSoln.setNext(null);
		}
		return true;
	}

	@Override
	public boolean remove(Solution theSoln) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		return mSize == 0;
	}

	@Override
	public void close() {
	}

	@Override
	public long size() {
		return mSize;
	}

	@Override
	public CloseableIterator<Solution> iterator() {
		// Walks the live chain, so solutions appended before the walk passes the tail are also
		// visited.
		return new LinkedSolutionIterator(mHead);
	}
}
