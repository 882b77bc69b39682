/*
 * Streams start and end node pairs of a simple path scan from a reachable node iterator into one
 * reused solution. The subclass's init creates the iterator lazily on the first call to
 * computeNext or computeSkipTo. performReset closes and clears it, so the next call creates it
 * again. Each pair, together with the iterator's current context, is written into the start, end
 * and context positions of that solution.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortTypeUtils;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.query.paths.ContextAwareReachableNodeIterator;

import java.util.Set;

abstract class AbstractSimplePathOp extends AbstractOperator implements Operator, BindsVariables {

	/**
	 * Null until init runs; init must assign it, because computeNext and computeSkipTo use it
	 * right after calling init.
	 */
	protected ContextAwareReachableNodeIterator mReachableNodeIterator;
	protected int mStartAttrIndex;
	protected int mEndAttrIndex;
	protected final Solution mMutableSolution;
	protected final QueryTerm mPredicate;
	protected final IndexScan mPath;
	protected final int mContextAttrIndex;

	public AbstractSimplePathOp(final ExecutionContext theContext, final IndexScan theSimplePath, final int theMinLength) {
		super(theContext, SortTypeUtils.forSimplePropertyPath(theMinLength, theSimplePath.getSubject(), theSimplePath.getObject(),
		                                                                  theSimplePath.getSortType()));
		mPath = theSimplePath;
		mMutableSolution = theContext.getSolutionFactory().variables(theSimplePath.getVars()).newSolution();
		mPredicate = theSimplePath.getPredicate();

		// A context term whose name is not negative is written into solutions; otherwise -1 turns
		// off writing the context.
		if (theSimplePath.getContext() != null && theSimplePath.getContext().getName() >= 0) {
			mContextAttrIndex = theSimplePath.getContext().getName();
		}
		else {
			mContextAttrIndex = -1;
		}
	}

	protected abstract void init();

	@Override
	protected Solution computeNext() throws OperatorException {
		if (mReachableNodeIterator == null) {
			init();
		}

		if (mReachableNodeIterator.hasNext()) {
			final long aStart = mReachableNodeIterator.getCurrentStart();
			final long aEnd = mReachableNodeIterator.next();
			final long aContext = mReachableNodeIterator.getCurrentContext();

			setSolutionAttributes(aStart, aEnd, aContext);

			// The same instance is returned and overwritten on each call, so a caller that keeps a
			// row must copy it first.
			return mMutableSolution;
		}

		return endOfData();
	}

	@Override
	protected Solution computeSkipTo(final Solution theTarget) throws OperatorException {
		if (mReachableNodeIterator == null) {
			init();
		}

		// Without a start position there is no value to skip by, so skipping ends the stream.
		if (mStartAttrIndex < 0) {
			return endOfData();
		}

		final long aStartTarget = theTarget.get(mStartAttrIndex);

		// A negative result means that no start at or after the target remains.
		final long aSkippedToEnd = mReachableNodeIterator.skipTo(aStartTarget);

		if (aSkippedToEnd >= 0) {
			setSolutionAttributes(mReachableNodeIterator.getCurrentStart(), aSkippedToEnd, mReachableNodeIterator.getCurrentContext());
			return mMutableSolution;
		}

		return endOfData();
	}


	private void setSolutionAttributes(long theStartNode, long theEndNode, long theContext) {
		if (mStartAttrIndex >= 0) {
			mMutableSolution.set(mStartAttrIndex, theStartNode);
		}
		if (mContextAttrIndex >= 0) {
			mMutableSolution.set(mContextAttrIndex, theContext);
		}
		
		mMutableSolution.set(mEndAttrIndex, theEndNode);
	}
	
	@Override
	public void close() throws OperatorException {
		if (mReachableNodeIterator != null) {
			mReachableNodeIterator.close();
		}
		super.close();
	}

	@Override
	public Set<Integer> getVars() {
		return mPath.getVars();
	}

	@Override
	public Set<Integer> getBoundVars() {
		return getVars();
	}

	/**
	 * Clearing the iterator makes the next computeNext or computeSkipTo call init again.
	 */
	protected void performReset() throws OperatorException {
		if (mReachableNodeIterator != null) {
			mReachableNodeIterator.close();
		}
		mReachableNodeIterator = null;
		mPath.reset();
	}



}
