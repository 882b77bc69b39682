/*
 * Evaluates a one-or-more path over a single predicate. init decides which end of the path scan
 * supplies start nodes and which end receives reached nodes, and stores both attribute indexes in
 * the inherited fields. It builds a scan-based start-node provider and wraps it in a chain
 * iterator, stored as mReachableNodeIterator. toString reports the chosen indexes.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.query.paths.ContextAwarePathStartIteratorProvider;
import com.selrobex.drasator.query.paths.ContextAwarePredicatePlusChainIteratorImpl;
import com.selrobex.drasator.query.paths.PredicatePlusChainIteratorImpl;

/**
 * <p>
 * A path finding operator which evaluates a one-or-more property path (<code>predicate+</code>) over a single
 * predicate, starting from the nodes given by the input scan.
 * </p>
 *
 */
public class PredicatePlusPathOp extends AbstractSimplePathOp {

	/**
	 * Create a new path operator with the provided {@code theStartNodeOp} as input
	 */
	public PredicatePlusPathOp(final ExecutionContext theContext, final IndexScan theStartNodeOp) {
		super(theContext, theStartNodeOp);
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected void init() {
		ContextAwarePathStartIteratorProvider<OperatorException> startNodeIterator = null;
		// With both ends variable, the start is the end the scan's sort type is compatible with.
		// The subject is tried first, so if both ends are compatible the subject becomes the
		// start.
		if (!mPath.getSubject().isConstant() && !mPath.getObject().isConstant()) {
			// Variable to Variable
			if (mPath.getSortType().isCompatible(mPath.getSubject().getName())) {
				mStartAttrIndex = mPath.getSubject().getName();
				mEndAttrIndex = mPath.getObject().getName();
			} else if (mPath.getSortType().isCompatible(mPath.getObject().getName())) {
				mStartAttrIndex = mPath.getObject().getName();
				mEndAttrIndex = mPath.getSubject().getName();
			} else {
				throw new IllegalStateException("The property path scan is not sorted by either its subject or object");
			}
			// Only this case passes the start attribute to the provider. The constant cases below
			// use the constructor without it.
			startNodeIterator = new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath, mStartAttrIndex);
		} else if (mPath.getSubject().isConstant() && !mPath.getObject().isConstant()) {
			// Constant to Variable
			mStartAttrIndex = -1;
			// The start attribute is -1 because the start is the constant subject, not a variable.
			// The object variable receives the reached nodes.
			mEndAttrIndex = mPath.getObject().getName();
			startNodeIterator = new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath);
		} else if (!mPath.getSubject().isConstant() && mPath.getObject().isConstant()) {
			// Variable to Constant
			mStartAttrIndex = -1;
			// The subject variable is recorded as the end, so the walk begins from the constant
			// object side.
			mEndAttrIndex = mPath.getSubject().getName();
			startNodeIterator = new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath);
		} else {
			throw new IllegalStateException("This operator cannot evaluate property paths with both ends bound");
		}
		// All three accepted cases share this same wrapper around the chain iterator built over
		// their start provider.
		mReachableNodeIterator = new ContextAwarePredicatePlusChainIteratorImpl<OperatorException>(
				new PredicatePlusChainIteratorImpl<>(startNodeIterator));
	}

	@Override
	public String toString() {
		// With start 0, predicate p and end 1 this prints "PropertyPath(0 --p+--> 1)". In the
		// constant cases the start shows as -1.
		return String.format("PropertyPath(%d --%s+--> %d)", mStartAttrIndex, mPredicate.getValue().toString(), mEndAttrIndex);
	}
}
