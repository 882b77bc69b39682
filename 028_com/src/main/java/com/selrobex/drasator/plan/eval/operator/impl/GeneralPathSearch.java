/*
 * Runs the inherited path search with no fixed end node: the end test alone decides which nodes
 * need paths, every path passed to isValidPath is accepted, and the search always goes on to the
 * next depth, whatever the shortest-only flag says.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.function.LongFunction;
import java.util.function.LongPredicate;

class GeneralPathSearch extends AbstractPathSearch {

    private final LongPredicate mEndTest;

    GeneralPathSearch(long theStart,
                      LongPredicate theEndTest, int theEndVar, int theMaxLength, boolean theOnlyShortest,
                      LongFunction<SolutionIterator<?>> theGetNeighbors,
                      PathInfoMap.PathInfoMapFactory thePathInfoFactory) {
        super(theStart, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfoFactory);
        mEndTest = theEndTest;
    }

    GeneralPathSearch(long theStart,
                      LongPredicate theEndTest, int theEndVar, int theMaxLength, boolean theOnlyShortest,
                      LongFunction<SolutionIterator<?>> theGetNeighbors,
                      PathInfoMap thePathInfos) {
        super(theStart, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfos);
        mEndTest = theEndTest;
    }

    @Override
    boolean continueAtNextDepth(int nextDepth) {
        // Ignores mOnlyShortest, unlike FixedEndPathSearch, so no match cuts the search short
        // here.
        return true;
    }

    @Override
    boolean arePathsNeeded(long node) {
        return mEndTest.test(node);
    }

    @Override
    boolean isEndOfPath(Solution edge) {
        // Returns false for every edge, whereas FixedEndPathSearch treats each edge as an end.
        return false;
    }

    @Override
    boolean isValidPath(Solution[] path) {
        return true;
    }
}
