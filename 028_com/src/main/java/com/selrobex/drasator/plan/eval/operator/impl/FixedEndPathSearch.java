/*
 * Specializes the inherited path search for one known end node: the end test flags nodes that need
 * paths, only paths whose last step binds the end variable to that node are kept, and in
 * shortest-only mode deepening halts once the test has matched.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.function.LongFunction;
import java.util.function.LongPredicate;

class FixedEndPathSearch extends AbstractPathSearch {

    /**
     * Set by arePathsNeeded when a node passes the end test, and never reset in this class.
     */
    private boolean mFound = false;
    private final LongPredicate mEndTest;
    private final long mEnd;

    FixedEndPathSearch(long theStart, long theEnd, LongPredicate theEndTest,
                       int theEndVar,
                       int theMaxLength, boolean theOnlyShortest,
                       LongFunction<SolutionIterator<?>> theGetNeighbors,
                       PathInfoMap.PathInfoMapFactory thePathInfoFactory) {
        super(theStart, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfoFactory);
        mEndTest = theEndTest;
        mEnd = theEnd;
    }

    FixedEndPathSearch(long theStart, long theEnd, LongPredicate theEndTest,
                       int theEndVar,
                       int theMaxLength, boolean theOnlyShortest,
                       LongFunction<SolutionIterator<?>> theGetNeighbors,
                       PathInfoMap thePathInfos) {
        super(theStart, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfos);
        mEndTest = theEndTest;
        mEnd = theEnd;
    }

    @Override
    boolean continueAtNextDepth(int nextDepth) {
        // Stops only when a match was seen and shortest-only is set; with mOnlyShortest false,
        // this stays true even after a match.
        return !mFound || !mOnlyShortest;
    }

    @Override
    boolean arePathsNeeded(long node) {
        if (mEndTest.test(node)) {
            mFound = true;
            return true;
        }
        return false;
    }

    @Override
    boolean isEndOfPath(Solution edge) {
        return true;
    }

    @Override
    boolean isValidPath(Solution[] path) {
        // Expects a non-empty path and compares its last step's binding for the end variable with
        // mEnd.
        return path[path.length - 1].get(mEndVar) == mEnd;
    }
}
