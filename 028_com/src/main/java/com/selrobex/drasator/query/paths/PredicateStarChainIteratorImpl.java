package com.selrobex.drasator.query.paths;

import com.selrobex.common.primitives.ConstantAppendingLongIterator;
import com.selrobex.common.primitives.LongIteratorEx;

/**
 *
 * Implementation for the predicate-star-chain case, which is a superset of the predicate-plus-chain
 * case. Where it differs is that it injects the zero case into the start node iterator.
 */
public class PredicateStarChainIteratorImpl<P extends PathStartIteratorProvider<T>, T extends Throwable> extends PredicatePlusChainIteratorImpl<P, T> {

    public PredicateStarChainIteratorImpl(final P theStartNodeIteration) {
        super(theStartNodeIteration);
    }

    /**
     * Injects a constant onto the the iterator if the node is indeed the current start
     * @param theNode
     * @return
     */
    @Override
    protected LongIteratorEx<T> getIteratorOverAdjacentNodes(final long theNode) {
        // Appending the start after its real neighbours emits the zero-length path. If an edge
        // reached the start earlier, mSeenNodes stops it from being emitted twice.
        if (theNode == mCurrentStart) {
            return (LongIteratorEx) new ConstantAppendingLongIterator(mStartNodeIterator.getIteratorOverAdjacentNodes(mCurrentStart), mCurrentStart);
        } else {
            return mStartNodeIterator.getIteratorOverAdjacentNodes(theNode);
        }
    }
}
