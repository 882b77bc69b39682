package com.selrobex.drasator.query.paths;

import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.common.primitives.ConstantAppendingLongIterator;

/**
 * <p>
 * A general iterator for multi-step paths combining the basic edge iterator along with a 
 * server specific method for overriding the properties on which the basic iterator
 * is based.  </p>
 * @param <P> the provider of start nodes and adjacent nodes
 */
public class PredicateStarChainIteratorImpl<P extends PathStartIteratorProvider> 
extends PredicatePlusChainIteratorImpl<P> {
    
	/**
	 * Same traversal as the plus variant, but each start node is also returned for itself.
	 */
	public PredicateStarChainIteratorImpl(P theStartNodeIteration) {
		super(theStartNodeIteration);
	}

    /**
     * If the current start node is the same as theNode, we need
     * to produce an extra result with the node mapping to itself.
     * So, we add that in and return an iterator built using "append".
     */
    @Override
    protected CloseableLongIterator getIteratorOverAdjacentNodes(long theNode) {
        // Only the start's own adjacency list gets the start appended. The start is expanded once
        // per start because nextEnd never puts it back on the frontier, and if a cycle already
        // reached it the seen set drops the duplicate. Start 1 with edge 1→2 yields 2 and 1.
        if (theNode == mCurrentStart) {
            return ConstantAppendingLongIterator.appending(mStartNodeIterator.getIteratorOverAdjacentNodes(mCurrentStart), mCurrentStart);
        }
        else {
            return mStartNodeIterator.getIteratorOverAdjacentNodes(theNode);    
        }
    }
}
