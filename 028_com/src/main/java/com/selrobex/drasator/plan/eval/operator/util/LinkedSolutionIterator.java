/*
 * Walks a chain of solutions from a head by following each solution's next link, reports the order
 * as unsorted, and records creation and release with Disposables.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

/**
 * Simple iterator implementation for a set of linked solutions
 * 
 * 
 * 
 */
final class LinkedSolutionIterator implements SolutionIterator<Solution> {

	private Solution mCurr;

	LinkedSolutionIterator(Solution theHead) {
		mCurr = theHead;
		Disposables.markCreated(this);
	}

	@Override
	public void close() {
		Disposables.markReleased(this);
	}

	@Override
	public boolean hasNext() {
		return mCurr != null;
	}

	@Override
	public Solution next() {
		Solution next = mCurr;
		// The successor is read before returning, so a caller may relink the returned solution
		// without disturbing the walk.
		mCurr = mCurr.getNext();
		return next;
	}

	@Override
    public SortType getSortType() {
        return SortType.UNSORTED;
    }
}
