/*
 * Path search whose only target is one known end node. It records whether that node was reached
 * and reports it as the single found end, or reports no ends. With only-shortest set, reaching the
 * end stops the search from going deeper; otherwise it keeps expanding.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.LongFunction;

class EagerFixedEndPathSearch extends AbstractEagerPathSearch {

	private boolean mFound = false;

	private final long mEnd;

	EagerFixedEndPathSearch(long theStart, long theEnd, int theStartVar, int theEndVar, int theMaxLength,
							long theLimit, boolean theOnlyShortest, LongFunction<CloseableIterator<Solution>> theGetNeighbors,
							PathInfoMap thePathInfos, LongFIFOQueue theQueue, CancelHook theCancelHook) {
		super(theStart, theStartVar, theEndVar, theMaxLength, theLimit, theOnlyShortest,
			  theGetNeighbors, thePathInfos, theQueue, theCancelHook);
		mEnd = theEnd;
	}

	@Override
	boolean continueAtNextDepth() {
		// For example, with only-shortest on, once the end is found at depth 3 this returns false
		// and depth 4 is not explored. With it off, this always returns true.
		return !mFound || !mOnlyShortest;
	}

	@Override
	boolean arePathsNeeded(long node) {
		return mEnd == node;
	}

	@Override
	void onReachedEnd(long node) {
		mFound = true;
	}

	@Override
	CloseableLongIterator getFoundEndNodes() {
		return mFound ? CloseableLongIterator.of(LongIterators.singleton(mEnd)) : LongIterators.emptyIterator();
	}
}
