package com.selrobex.drasator.query.paths;

import com.selrobex.common.primitives.ConstantAppendingLongIterator;
import com.selrobex.common.primitives.LongIteratorEx;

/**
* <p>A chain iterator (reflexive and transitive closure) iterating over all reachable paths.</p>
*
*/
public class PredicateStarChainIteratorImpl<P extends PathStartIteratorProvider<T>, T extends Throwable> extends PredicatePlusChainIteratorImpl<P, T> {
	public PredicateStarChainIteratorImpl(P theStartNodeIteration) {
		super(theStartNodeIteration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected LongIteratorEx<T> getIteratorOverAdjacentNodes(long theNode) {
		// Only the current start gets itself appended. Intermediate nodes get plain adjacency, so
		// each start yields its identity pair once, not one per node on the path.
		if (theNode == mCurrentStart) {
			// each node reaches itself in a star-closure, so append the current start to its adjacent nodes
			return new ConstantAppendingLongIterator<>(mStartNodeIterator.getIteratorOverAdjacentNodes(mCurrentStart), mCurrentStart);
		}
		else {
			return mStartNodeIterator.getIteratorOverAdjacentNodes(theNode);
		}
	}
}
