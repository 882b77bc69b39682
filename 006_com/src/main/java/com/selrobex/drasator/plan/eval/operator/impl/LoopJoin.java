package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.google.common.base.Throwables;

final class LoopJoin extends JoinOp {

	/**
	 * Builder for the right side of the join
	 */
	private final SolutionSequence.BuilderFactory<?> mBuilderSupplier;

	/**
	 * Check to see if we've initalized the join
	 */
	private boolean needsInit = true;

	/**
	 * Mark that when we've been iterating over an optional we might need to increment
	 */
	private boolean needsLeftIncAfterOuter = false;

	/**
	 * Current left hand side
	 */
	private Solution mCurrLeft = null;

	/**
	 * Whether we've added anything to the left hand side solution
	 */
	private boolean mLeftWasAdded = false;

	/**
	 * Iterator over the right hand side
	 */
	private Iteration<Solution, OperatorException> mRightIter;

	/**
	 * Actual buffered solutions from the right side
	 */
	private SolutionSequence mRightList;


	/**
	 * Build a new join between the two arguments
	 *
	 * @param theExecutionContext the index
	 * @param theLeft             the left argument
	 * @param theRight            the right argument (to build)
	 * @param theBuilderProvider  the provider for the right hand side
	 */
	LoopJoin(final ExecutionContext theExecutionContext, final Operator theLeft, final Operator theRight, final SolutionSequence.BuilderFactory<?> theBuilderProvider) {
		this(theExecutionContext, theLeft, theRight, false, null, theBuilderProvider);
	}

	/**
	 * Build a new join
	 *
	 * @param theExecutionContext the index
	 * @param theLeft             the left argument
	 * @param theRight            the right argument
	 * @param outer               whether or not the join should like an optional
	 * @param theCondition        the join conditional
	 * @param theBuilderProvider  the provider for the buffering
	 */
	LoopJoin(final ExecutionContext theExecutionContext, final Operator theLeft, final Operator theRight, final boolean outer, final ValueProvider theCondition, final SolutionSequence.BuilderFactory<?> theBuilderProvider) {
		super(theExecutionContext, theLeft, theRight, outer, theCondition);
		mBuilderSupplier = theBuilderProvider;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "LoopJoin" + (isOuter() ? "(outer=true" + (mCondition != null ? (", " + mCondition) : "") + ")" : "");
	}

	@Override
	public void close() throws OperatorException {
		try {
			super.close();
		}
		finally {
			cleanup();
		}
	}

	/**
	 * Clean up internal buffers for the join
	 *
	 * @throws OperatorException
	 */
	private void cleanup() throws OperatorException {
		CloseableCloser aCloser = CloseableCloser.create();
		aCloser.register(mRightIter);
		aCloser.register(mRightList);
		try {
			aCloser.close();
			mRightList = null;
			mRightIter = null;
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}
	}

	/**
	 * Grab the next solution for the left operator
	 *
	 * @return {@code true} if we can buffer the left
	 * @throws OperatorException
	 */
	private boolean nextLeft() throws OperatorException {
		mLeftWasAdded = false;
		mCurrLeft = null;
		while (getLeftArg().hasNext()) {
			Solution aSoln = getLeftArg().next();
			if (aSoln.getMultiplicity() == 0 && !getLeftArg().hasNext()) {
				mCurrLeft = null;
				break;
			}
			if (aSoln.getMultiplicity() > 0) {
				mCurrLeft = aSoln;
				break;
			}
		}

		return mCurrLeft != null;
	}


	@Override
	protected Solution computeNext() throws OperatorException {
		if (needsInit) {
			needsInit = false;
			init();
		}
		else if (needsLeftIncAfterOuter) {
			nextLeft();
			mRightIter = mRightList.iteration();
			needsLeftIncAfterOuter = false;
		}

		if (mCurrLeft == null) {
			return endOfData();
		}

		while (mCurrLeft.getMultiplicity() > 0) {

			Solution aRightEntry = mRightIter.hasNext() ? mRightIter.next() : null;

			if (aRightEntry != null && aRightEntry.getMultiplicity() >= 0 && mSolution.join(mCurrLeft, aRightEntry)) {
				if (!mIsOuter || mCondition == null || canAdd(mSolution)) {
					mLeftWasAdded = true;
					return mSolution;
				}
			}

			// we'll get here if aRightEntry is null or if the join or condition cannot be met

			if (mRightIter.hasNext()){
				continue;
			}

			mRightIter.close();

			// this solution was optional and could not be materialised,
			// return the current left unmerged plus a null
			if (!mLeftWasAdded && isOuter()) {
				return outer();
			}

			if (nextLeft()) {
				mRightIter = mRightList.iteration();
			}
			else {
				break;
			}
		}

		cleanup();

		return endOfData();
	}

	private void init() throws OperatorException {
		if (mRightIter == null) {
            // materialise the right (store in memory and reset iterator)
            SolutionSequence.Builder aBuilder = mBuilderSupplier.get();
			try {

            while (mRight.hasNext()) {
				Solution aSoln = mRight.next();
				if (aSoln.getMultiplicity() == 0) {
					continue;
				}

				aBuilder.add(aSoln.copy());
			}

				mRightList = aBuilder.build();
			} finally {
				aBuilder.close();
			}

			mRightIter = mRightList.iteration();
		}

		if (mCurrLeft == null && getLeftArg().hasNext()) {
			nextLeft();
		}
	}

	/**
	 * Setup for an outer solution
	 *
	 * @return the solution
	 */
	private Solution outer() throws OperatorException {
		mLeftWasAdded = false;
		Solution aResult = mCurrLeft;

		// we need to do this here so that we won't increment on every call to computeNext()
		// e.g., if there are multiple optionals on the left hand side we'd skip straight to the last
		// one, because we increment for each null we generate for each optional in the pattern
		needsLeftIncAfterOuter = true;

		return aResult;
	}

	@Override
	protected Solution computeSkipTo(final Solution theSoln) throws OperatorException {

		if (needsInit) {
			needsInit = false;
			init();
		}

		if (mCurrLeft == null || comparator().compare(mCurrLeft, theSoln) < 0) {
			mCurrLeft = mLeft.skipTo(theSoln);
			if (mCurrLeft == null) {
				return endOfData();
			}
			mRightIter.close();
			mRightIter = mRightList.iteration();
			mLeftWasAdded = false;
			needsLeftIncAfterOuter = false;
		}

		Solution aSkipped = computeNext();

		return aSkipped;
	}
}
