/*
 * Searches for simple cycles from a start node by refining the shared path search. Every depth is
 * explored and every edge may end a path. Path info is kept only for the start node and for nodes
 * passing the end test. A path counts only if its last edge returns to the start.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.function.LongFunction;
import java.util.function.LongPredicate;

/**
 * Find all simple cycles starting from a given node.
 * Each results looks like: v_0 = v_n, v_i not in {v_1..v_n-1}
 *
 */
class SimpleCycleSearch extends AbstractPathSearch {

	private final LongPredicate mEndTest;

	SimpleCycleSearch(long theStart, LongPredicate theEndTest, int theEndVar, int theMaxLength, boolean theOnlyShortest,
	                  LongFunction<SolutionIterator<?>> theGetNeighbors, PathInfoMap.PathInfoMapFactory thePathInfoFactory) {
		super(theStart, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfoFactory);
		mEndTest = theEndTest;
	}

	SimpleCycleSearch(long theStart, LongPredicate theEndTest, int theEndVar, int theMaxLength, boolean theOnlyShortest,
	                  LongFunction<SolutionIterator<?>> theGetNeighbors, PathInfoMap thePathInfos) {
		super(theStart, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfos);
		mEndTest = theEndTest;
	}

	@Override
	boolean continueAtNextDepth(int nextDepth) {
		// Never stops deepening by itself.
		return true;
	}

	@Override
	boolean arePathsNeeded(long node) {
		// Other nodes are only passed through, so their paths are not recorded.
		return (node == mStart) || (mEndTest.test(node));
	}

	@Override
	boolean isEndOfPath(Solution edge) {
		return true;
	}

	@Override
	boolean isValidPath(Solution[] path) {
		// The end variable of the final edge must equal the start; for example, a path from 5
		// ending at 5 is kept, one ending at 8 is not.
		return (path[path.length - 1].get(mEndVar) == mStart);
	}
}
