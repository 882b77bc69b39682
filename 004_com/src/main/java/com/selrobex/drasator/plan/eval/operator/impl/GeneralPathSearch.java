/*
 * Path search whose end nodes are chosen purely by a predicate. It never stops at a depth and
 * accepts every path passed to isValidPath. Which ends count therefore depends only on the
 * predicate given to the constructor.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.function.LongFunction;
import java.util.function.LongPredicate;

/**
 * <p>Path search whose end nodes are selected only by a predicate</p>
 *
 */
class GeneralPathSearch extends AbstractPathSearch {
    private final LongPredicate mEndTest;

    GeneralPathSearch(long theStart, LongPredicate theEndTest,
                      int theEndVar, int theMaxLength, boolean theOnlyShortest,
                      LongFunction<SolutionIterator<?>> theGetNeighbors,
                      PathInfoMap thePathInfos, LongFIFOQueue theQueue,
                      boolean theAddEdges) {
        super(theStart, theEndVar, theMaxLength, theOnlyShortest,
                theGetNeighbors, thePathInfos, theQueue, theAddEdges);

        mEndTest = theEndTest;
    }


    @Override
    boolean continueAtNextDepth(int nextDepth) {
        // Unlike the fixed-end search, this ignores the only-shortest flag, as no single end node
        // is tracked here.
        return true;
    }

    @Override
    boolean arePathsNeeded(long node) {
        return mEndTest.test(node);
    }

    @Override
    boolean isValidPath(Solution[] path) {
        // Every path is valid, since there is no fixed end value to compare against.
        return true;
    }

}
