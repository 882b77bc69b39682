package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.BooleanSupplier;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;

/**
 * Breadth-first search for paths. This variant implements the case where the path end
 * is a fixed value and paths should be lazily instantiated.
 */
class LazyFixedEndPathSearch extends AbstractLazyPathSearch {

    /**
     * Value that we are searching for
     */
    private final long mEnd;

    /**
     * Value predicate to check whether paths to a value are needed
     */
    private final LongPredicate mEndTest;

    /**
     * once a path has been found at depth d, only paths with d nodes shall be returned (i.e. set depth and continue)
     */
    private boolean mFound = false;

    /**
     * @param theStart     ID of the start value
     * @param theEnd       ID of the end value
     * @param theEndTest   value predicate that verifies the end value
     * @param theStartVar  variable holding the start value
     * @param theEndVar    variable holding the end value
     * @param theMaxLength maximum path length d (which means that we compute all paths with length <= d)
     * @param theNeighbors supplies IDs and predecessor edges of all neighbors of a value
     *                     The neighbors are represented by an iterator of bare solutions ? ->? P ->? O/S, first var bound
     * @param thePathInfos table for storing the mapping from path end values to paths
     * @param theQueue     BFS queue for storing the next values to visit
     * @param theCancel    boolean supplier that checks whether the operator was cancelled
     */
    LazyFixedEndPathSearch(long theStart, long theEnd, LongPredicate theEndTest, int theStartVar, int theEndVar, int theMaxLength, boolean theOnlyShortest,
                           LongFunction<CloseableIterator<Solution>> theNeighbors, PathInfoMap thePathInfos, LongFIFOQueue theQueue, BooleanSupplier theCancel) {
        // mFound starts false and is set once the fixed end value is reached.
        super(theStart, theStartVar, theEndVar, theMaxLength, theOnlyShortest, theNeighbors, thePathInfos, theQueue, theCancel);
        mEndTest = theEndTest;
        mEnd = theEnd;
    }

    @Override
    boolean continueAtNextDepth() {
        // When only shortest paths are wanted, the search stops after the depth at which the end
        // was first reached. Otherwise it continues to the maximum length.
        return !mFound || !mOnlyShortest;
    }

    @Override
    boolean arePathsNeeded(long v) {
        // Reaching the end value marks it found, so continueAtNextDepth can stop deeper levels.
        if (mEnd == v) {
            // If we're searching for an end and this is it, lets signal we found it
            // so that we will collect all the paths to this depth only
           mFound = true;
            return true;
        }
        // Any other value needs its paths kept only if mEndTest accepts it.
        return mEndTest.test(v);
    }

    @Override
    boolean isValidPath(Solution[] path) {
        // Only paths whose last solution binds the end variable to mEnd are returned. Paths kept
        // for values that merely passed mEndTest are dropped here.
        return path[path.length - 1].get(mEndVar) == mEnd;
    }
}
