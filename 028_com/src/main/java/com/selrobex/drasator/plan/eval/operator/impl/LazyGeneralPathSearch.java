/*
 * Specialises the lazy path search for an end given as a test on node IDs: every node that passes
 * the test yields paths.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.LongFunction;
import java.util.function.LongPredicate;

/**
 * Path search algorithm for lazy paths with a general end-point.
 */
class LazyGeneralPathSearch extends AbstractLazyPathSearch {

    /**
     * LazyPathOp passes its PathEndPredicate here when the end is not a single constant node.
     */
    private final LongPredicate mValidPathTest;

	LazyGeneralPathSearch(long theStart, LongPredicate thePathEndTest, int theStartVar, int theEndVar, int theMaxLength, boolean theOnlyShortest, LongFunction<CloseableIterator<Solution>> theGetNeighbors, PathInfoMap thePathInfos, LongFIFOQueue theQueue, CancelHook theCancelHook) {
		super(theStart, theStartVar, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfos,
                theQueue, theCancelHook);
        mValidPathTest = thePathEndTest;
    }

	@Override
	boolean continueAtNextDepth() {
		// Unlike the fixed-end search, this never stops after the first match, even when only
		// shortest paths are wanted.
		return true;
	}

	@Override
	boolean arePathsNeeded(long node) {
		return mValidPathTest.test(node);
	}

}
