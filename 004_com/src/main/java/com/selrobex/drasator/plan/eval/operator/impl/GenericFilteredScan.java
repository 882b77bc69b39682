/*
 * Scans an index iterator and skips elements that fail a filter condition supplied by subclasses.
 * The subclasses also write each accepted element into the shared solution and map a target
 * solution to an element to skip to. next and skipTo both go through hasNext, which looks ahead
 * and buffers the next accepted element in mNext.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.SupportsContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.NoSuchElementException;

abstract class GenericFilteredScan<T extends SupportsContext> extends Scan<T> {
	private final ScanOperator.SkipBy mSkipBy;
	/**
	 * Holds an accepted element that hasNext fetched ahead, or null when none is buffered.
	 */
	private T mNext = null;

	abstract boolean checkFilterCondition(T theElement);

	abstract T getSkipTarget(final Solution theSolution, ScanOperator.SkipBy theSkipBy);

	abstract void elementToSolution(T theElement);

	GenericFilteredScan(SkippingIterator<T> theIterator, Solution theMutableSolution, ScanOperator.SkipBy theSkipBy) {
		super(theIterator, theMutableSolution);
		mSkipBy = theSkipBy;
	}

	@Override
	protected Solution skipTo(Solution theSolution)
			throws OperatorException {
		T aNext = mIter.skipTo(getSkipTarget(theSolution, mSkipBy));
		if (aNext == null) {
			return null;
		}
		// keep the skipped-to element only if it passes the filter, otherwise advance to the next one that does
		mNext = checkFilterCondition(aNext) ? aNext : null;
		// If the element landed on was rejected, hasNext continues forward to the next element
		// that passes the filter.
		if (hasNext()) {
			set(mNext);
			mNext = null;
			return solution;
		}
		else {
			return null;
		}
	}

	@Override
	public boolean hasNext() {
		if (mNext != null) {
			return true;
		}

		while (mIter.hasNext()) {
			mNext = mIter.next();
			if (checkFilterCondition(mNext)) {
				return true;
			}
			// Cleared so that a rejected element is never left in the buffer when the iterator
			// runs out.
			mNext = null;
		}
		return false;
	}

	@Override
	public void next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		set(mNext);
		mNext = null;
	}

	@Override
	protected void set(T theElement) {
		elementToSolution(theElement);
	}
}
