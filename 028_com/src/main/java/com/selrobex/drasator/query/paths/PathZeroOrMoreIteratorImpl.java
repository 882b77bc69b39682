/*
 * Reuses the one-or-more breadth-first walk and changes only how adjacency is fetched for the
 * current start node.
 */
package com.selrobex.drasator.query.paths;

import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.common.primitives.ConstantAppendingLongIterator;

public class PathZeroOrMoreIteratorImpl<P extends PathStartIteratorProvider> extends PathOneOrMoreIteratorImpl<P> {
    public PathZeroOrMoreIteratorImpl(P theStartNodeIteration) {
        super(theStartNodeIteration);
    }

    @Override
    protected CloseableLongIterator getIteratorOverAdjacentNodes(long theNode) {
        // The start is dequeued once per start, since nextEnd never re-queues it, so only its
        // first expansion combines its neighbours with its own id.
        if (theNode == mCurrentStart) {
            return ConstantAppendingLongIterator.appending(mStartNodeIterator.getIteratorOverAdjacentNodes(mCurrentStart), mCurrentStart);
        }

        return mStartNodeIterator.getIteratorOverAdjacentNodes(theNode);
    }
}
