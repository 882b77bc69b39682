/*
 * Runs a breadth-first style path search toward one fixed end node on top of
 * AbstractEagerPathSearch. A node needs its paths only when it equals mEnd, and reaching mEnd sets
 * mFound. Once found, deeper levels are searched only when all paths are wanted and not just the
 * shortest. The found end nodes are then either mEnd alone or nothing.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.BooleanSupplier;
import java.util.function.LongFunction;

class EagerFixedEndPathSearch extends AbstractEagerPathSearch {

    /**
     * Set once the end node is reached and never cleared.
     */
    private boolean mFound = false;

    private final long mEnd;

    EagerFixedEndPathSearch(final long theStart, final long theEnd, final int theStartVar, final int theEndVar, final int theMaxLength, final boolean theOnlyShortest, final LongFunction<CloseableIterator<Solution>> theGetNeighbors, final PathInfoMap thePathInfos, final LongFIFOQueue theQueue, final BooleanSupplier theCancel) {
        super(theStart, theStartVar, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfos, theQueue, theCancel);
        mEnd = theEnd;
    }

    @Override
    boolean continueAtNextDepth() {
        // Returns false only when the end has been found and mOnlyShortest is set; e.g. found with
        // shortest-only gives false, not found gives true.
        return !mFound || !mOnlyShortest;
    }

    @Override
    boolean arePathsNeeded(final long node) {
        return mEnd == node;
    }


    @Override
    void onReachedEnd(final long node) {
        mFound = true;
    }

    @Override
    CloseableLongIterator getFoundEndNodes() {
        // Yields mEnd exactly once when the end was reached, otherwise an empty iterator.
        return mFound ? CloseableLongIterator.of(LongIterators.singleton(mEnd)) : LongIterators.emptyIterator();
    }
}
