/*
 * Specialises the lazy path search for one known end node. A node yields paths only when it equals
 * that end. Once the end has been seen and only shortest paths are wanted, the search stops going
 * deeper.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.LongFunction;

/**
 * Path search algorithm for lazy paths with a fixed end-point.
 */
class LazyFixedEndPathSearch extends AbstractLazyPathSearch {

	/**
	 * Set the first time arePathsNeeded meets the end node and never cleared, so from then on
	 * continueAtNextDepth returns !mOnlyShortest.
	 */
	private boolean mFound = false;

	private final long mEnd;

	LazyFixedEndPathSearch(long theStart, long theEnd, int theStartVar, int theEndVar, int theMaxLength, boolean theOnlyShortest, LongFunction<CloseableIterator<Solution>> theGetNeighbors, PathInfoMap thePathInfos, LongFIFOQueue theQueue, CancelHook theCancelHook) {
		super(theStart, theStartVar, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfos,
                theQueue, theCancelHook);
        mEnd = theEnd;
    }

	@Override
	boolean continueAtNextDepth() {
		return !mFound || !mOnlyShortest;
	}

	@Override
	boolean arePathsNeeded(long node) {
		if (mEnd == node) {
			mFound = true;
			return true;
		}
		return false;
	}

}
