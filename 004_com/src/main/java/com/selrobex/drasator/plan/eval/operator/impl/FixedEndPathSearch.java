/*
 * Path search aimed at one known end node. Reaching that node is recorded, though the end
 * predicate may still accept other nodes. Only paths whose last edge ends at that node count as
 * valid, and in shortest-only mode the first arrival stops further depths.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.function.LongFunction;
import java.util.function.LongPredicate;

/**
 * <p>Backing implementation for computing fixed end path expressions </p>
 *
 */
class FixedEndPathSearch extends AbstractPathSearch {

    private boolean mFound = false;
    private final LongPredicate mEndTest;
    private final long mEnd;

    FixedEndPathSearch(long theStart, long theEnd, LongPredicate theEndTest,
                       int theEndVar, int theMaxLength, boolean theOnlyShortest,
                       LongFunction<SolutionIterator<?>> theGetNeighbors,
                       PathInfoMap thePathInfos,
                       LongFIFOQueue theQueue, boolean theAddEdges) {
        super(theStart, theEndVar, theMaxLength, theOnlyShortest,
                theGetNeighbors, thePathInfos, theQueue, theAddEdges);

        mEndTest = theEndTest;

        mEnd = theEnd;
    }

    @Override
    boolean continueAtNextDepth(int nextDepth) {
        // With only-shortest set, once the end is found at depth 2, the call for depth 3 returns
        // false; without that flag the result is always true.
        return !mFound || !mOnlyShortest;
    }

    @Override
    boolean arePathsNeeded(long node) {
        // An exact match sets mFound, which continueAtNextDepth reads; every other node falls back
        // to the predicate.
        if (mEnd == node) {
            mFound = true;
            return true;
        }
        return mEndTest.test(node);
    }

    @Override
    boolean isValidPath(Solution[] path) {
        // Reads the end variable of the final edge, so the path must hold at least one edge.
        return path[path.length - 1].get(mEndVar) == mEnd;
    }

}
