package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.BooleanSupplier;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;

/**
 * Breadth-first search for paths. This variant implements the case
 * where paths should be lazily instantiated, using the provided
 * function instead of comparing the values.
 */
class LazyGeneralPathSearch extends AbstractLazyPathSearch {

    /**
     * Function that checks whether we can terminate the search
     */
    private final LongPredicate mTerminateTest;

    /**
     * Function that decides whether a path is added to the result
     */
    private final LongPredicate mValidPathTest;

    /**
     * @param theStart        ID of the start value
     * @param theTerminateTest value predicate that checks whether we can terminate the search
     * @param thePathEndTest function that decides whether we can add the path to the result
     * @param theStartVar     variable holding the start value
     * @param theEndVar       variable holding the end value
     * @param theMaxLength    maximum path length d (which means that we compute all paths with length <= d)
     * @param theNeighbors    supplies IDs and predecessor edges of all neighbors of a value
     *                        The neighbors are represented by an iterator of bare solutions ? ->? P ->? O/S, first var bound
     * @param thePathInfos    table for storing the mapping from path end values to paths
     * @param theQueue        BFS queue for storing the next values to visit
     * @param theCancel       boolean supplier that checks whether the operator was cancelled
     */
    LazyGeneralPathSearch(long theStart, LongPredicate theTerminateTest, LongPredicate thePathEndTest, int theStartVar, int theEndVar, int theMaxLength,
                          boolean theOnlyShortest, LongFunction<CloseableIterator<Solution>> theNeighbors, PathInfoMap thePathInfos, LongFIFOQueue theQueue, BooleanSupplier theCancel) {
        // Unlike the fixed-end variant, this search has no end value to stop at.
        super(theStart, theStartVar, theEndVar, theMaxLength, theOnlyShortest, theNeighbors, thePathInfos, theQueue, theCancel);
        mTerminateTest = theTerminateTest;
        mValidPathTest = thePathEndTest;
    }

    @Override
    boolean continueAtNextDepth() {
        // This class never stops the search by depth. Depth is bounded by the maximum length and
        // the base class.
        return true;
    }

    @Override
    boolean arePathsNeeded(long v) {
        // Paths are kept for a value if it may end a result path or if it can terminate the
        // search.
        return mValidPathTest.test(v) || mTerminateTest.test(v);
    }

    @Override
    boolean isValidPath(Solution[] path) {
        // Only the valid-path test decides the output. A value kept only for the terminate test
        // yields no result.
        return mValidPathTest.test(path[path.length - 1].get(mEndVar));
    }
}
