package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.query.paths.ContextAwarePathStartIteratorProvider;
import com.selrobex.drasator.query.paths.ContextAwarePredicatePlusChainIteratorImpl;
import com.selrobex.drasator.query.paths.PredicatePlusChainIteratorImpl;

/**
 * <p>
 * Evaluate a "+" on a path predicate node. Start with direct links, then keep walking them one step forward until the reachable nodes are exhausted.
 * </p>
 */
public class PredicatePlusPathOp extends AbstractSimplePathOp {

	/**
	 * Create the operator; just passes up to the super constructor
	 *
	 * @param theContext the execution context
	 */
	public PredicatePlusPathOp(final ExecutionContext theContext, final IndexScan theStartNodeOp) {
		// Passes 1 to the super constructor where the star operator passes 0.
		super(theContext, theStartNodeOp, 1);
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected void init() {
		final ContextAwarePathStartIteratorProvider aStartNodeIterator;
		// With neither end bound, the start side must be the end the scan is sorted on, so start
		// nodes arrive in sorted order. The subject wins when both ends are compatible.
		if (!mPath.getSubject().isConstant() && !mPath.getObject().isConstant()) {
			// Neither is bound, so we need to iterate over all possible nodes which have edges that match our predicate
			if (mPath.getSortType().isCompatible(mPath.getSubject().getName())) {
				mStartAttrIndex = mPath.getSubject().getName();
				mEndAttrIndex = mPath.getObject().getName();
			} else if (mPath.getSortType().isCompatible(mPath.getObject().getName())) {
				mStartAttrIndex = mPath.getObject().getName();
				mEndAttrIndex = mPath.getSubject().getName();
			} else {
				// Neither end matches the scan's sort key, so there is no ordered side to start
				// walking from.
				throw new IllegalStateException("The property path scan is not sorted by either its subject or object");
			}

			aStartNodeIterator = new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath, mStartAttrIndex);
		} else if (mPath.getSubject().isConstant() && !mPath.getObject().isConstant()) {
			// The subject is bound, so we're iterating over all nodes that are reachable from the subject
			mStartAttrIndex = -1; // Must be a constant
			mEndAttrIndex = mPath.getObject().getName();

			aStartNodeIterator = new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath);
		} else if (!mPath.getSubject().isConstant() && mPath.getObject().isConstant()) {
			// we need to switch the start/end positions since this will start at the object end
			mStartAttrIndex = -1; // Must be a constant
			// The walk starts at the bound object, so the unbound subject is the end that receives
			// reachable nodes.
			mEndAttrIndex = mPath.getSubject().getName();

			aStartNodeIterator = new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath);
		} else {
			// can't handle this right now
			throw new IllegalStateException("This operator cannot evaluate property paths with both ends bound");
		}

		// The plus chain reports nodes at least one step from a start node, so the start node is
		// only reported if it is reached again.
		mReachableNodeIterator = new ContextAwarePredicatePlusChainIteratorImpl(new PredicatePlusChainIteratorImpl<Long>(aStartNodeIterator));
	}


	/**
	 *       {@inheritDoc}
	 */
	@Override
	public String toString() {
		return String.format("PropertyPath(%d --%s+--> %d)", mStartAttrIndex, mPredicate.getValue().toString(), mEndAttrIndex);
	}
}
