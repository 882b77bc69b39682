package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.query.paths.ContextAwareReachableNodeIterator;

import java.util.Collection;

/**
 * Streams (start, end, context) rows from a reachable-node iterator into one mutable solution. The
 * iterator is created lazily by init() on first use.
 */
abstract class AbstractSimplePathOp extends AbstractOperator implements Operator, BindsVariables {

	/**
	 * The underlying, raw, reach list that this op draws solutions from
	 */
	protected ContextAwareReachableNodeIterator<OperatorException> mReachableNodeIterator;

	/**
	 * Subclass writable to indicate the index (if >=0) of the 'start' position in the {@link #mMutableSolution}
	 */
	protected int mStartAttrIndex;

	/**
	 * Subclass writable to indicate the index of the 'end' position in the {@link #mMutableSolution}
	 */
	protected int mEndAttrIndex;

	protected final Solution mMutableSolution;

	protected final Variable mPredicate;

	protected final IndexScan mPath;

	protected final int mContextAttrIndex;

	public AbstractSimplePathOp(ExecutionContext theContext, IndexScan theSimplePath) {
		super(theContext, theSimplePath.getSortType());

		mPath = theSimplePath;
		mMutableSolution = theContext.newSolution();

		mPredicate = theSimplePath.getPredicate();

		// A missing context, or one with a negative name, leaves the index at -1, so the context
		// is never written into the solution.
		if (theSimplePath.getContext() != null &&
			theSimplePath.getContext().getName() >= 0) {
			mContextAttrIndex = theSimplePath.getContext().getName();
		}
		else {
			mContextAttrIndex = -1;
		}
	}

	/**
	 * Must assign mReachableNodeIterator and the attribute indexes. Both compute methods
	 * dereference the iterator right after calling this.
	 */
	protected abstract void init();

	@Override
	protected Solution computeNext() throws OperatorException {

		if (mReachableNodeIterator == null) {
			init();
		}

		if (mReachableNodeIterator.hasNext()) {
			long aStart = mReachableNodeIterator.getCurrentStart();
			long aEnd = mReachableNodeIterator.next();
			long aContext = mReachableNodeIterator.getCurrentContext();

			setSolutionAttributes(aStart, aEnd, aContext);

			// Every call returns the same mMutableSolution instance, which the next call
			// overwrites.
			return mMutableSolution;
		}

		return endOfData();
	}

	@Override
	protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
		if (mReachableNodeIterator == null) {
			init();
		}

		// A negative start index means no start value is ever written, so there is no key to skip
		// on.
		if (mStartAttrIndex < 0) {
			// we cannot help with a skipTo when start/end attributes have been bound
			return endOfData();
		}
		else {
			long aStartTarget = theTarget.get(mStartAttrIndex);

			long aSkippedToEnd = mReachableNodeIterator.skipTo(aStartTarget);
			// A negative result means nothing was reached at or after the target start, which is
			// treated as exhaustion.
			if (aSkippedToEnd >= 0) {
				setSolutionAttributes(mReachableNodeIterator.getCurrentStart(), aSkippedToEnd, mReachableNodeIterator.getCurrentContext());

				return mMutableSolution;
			}
		}

		return endOfData();
	}

	/**
	 * Start and context are written only for non-negative indexes. End is always written, so
	 * mEndAttrIndex must be a valid position.
	 */
	private void setSolutionAttributes(long theStartNode, long theEndNode, long theContext) {
		// we shouldn't do a ton of bookkeeping with writing around, because some of the attributes could be fixed
		// constants or previously bound variables...but there is no good way to figure that out here.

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
		// The iterator is null if no solution was ever requested.
		if (mReachableNodeIterator != null) {
			mReachableNodeIterator.close();
		}

		super.close();
	}

	@Override
	public Collection<Integer> getVars() {
		return mPath.getVars();
	}


}
