/*
 * A nested-loop join that buffers every right solution once into a SolutionSequence and then
 * rescans that buffer for each left solution whose multiplicity is positive. computeNext and
 * computeSkipTo both call init lazily on their first call. The fields mCurrLeft, mRightIter and
 * mLeftWasAdded carry the scan position from one call to the next. In outer mode, a left solution
 * that joined with nothing is returned alone. Advancing past that left is deferred through
 * needsLeftIncAfterOuter to the next computeNext.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.base.Throwables;

final class MaterializedLoopJoin extends JoinOp {

	/**
	 * The left solution now being matched; null means the left side is exhausted, and computeNext
	 * then ends.
	 */
	private Solution mCurrLeft = null;

	/**
	 * Records whether the current left has produced at least one joined result; only a left that
	 * produced none is emitted by outer().
	 */
	private boolean mLeftWasAdded = false;

	private CloseableIterator<Solution> mRightIter;

	/**
	 * The buffered right side; cleanup closes and nulls it, which makes performReset re-read the
	 * right operand.
	 */
	private SolutionSequence mRightList;

	private final SolutionSequence.BuilderFactory<?> mBuilderSupplier;

	/**
	 * Set again by performReset when the buffered list was already released.
	 */
	private boolean needsInit = true;

	/**
	 * Set by outer() so the next computeNext advances the left and rewinds the right before it
	 * joins again.
	 */
	private boolean needsLeftIncAfterOuter = false;

	MaterializedLoopJoin(final ExecutionContext theExecutionContext,
						 final Operator theLeft,
						 final Operator theRight,
						 final SolutionSequence.BuilderFactory<?> theBuilderProvider) {
		this(theExecutionContext, theLeft, theRight, false, null, theBuilderProvider);
	}

	MaterializedLoopJoin(final ExecutionContext theExecutionContext,
						 final Operator theLeft,
						 final Operator theRight,
						 final boolean theOuter,
						 final Expression theCondition,
						 final SolutionSequence.BuilderFactory<?> theBuilderProvider) {
		super(theExecutionContext, theLeft, theRight, theOuter, theCondition);
		mBuilderSupplier = theBuilderProvider;
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		// For example, an outer join with condition c prints "LoopJoin(outer=true, c)", and an
		// inner join prints "LoopJoin".
		return "LoopJoin" + (isOuter() ? "(outer=true" + (mCondition != null ? ", " + mCondition : "") + ")" : "");
	}

	@Override
	public void close() throws OperatorException {
		try {
			super.close();
		}
		finally {
			// Runs in finally so the buffered right side is released even when super.close throws.
			cleanup();
		}
	}

	private void cleanup() throws OperatorException {
		try {
			AutoCloser.close(mRightIter, mRightList);
			mRightList = null;
			mRightIter = null;
		}
		catch (Exception e) {
			// An OperatorException is rethrown as is; any other exception is wrapped.
			Throwables.propagateIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}
	}

	/**
	 * Moves to the next left solution with multiplicity above zero and clears the match flag;
	 * returns false when none remains.
	 */
	private boolean nextLeft() throws OperatorException {
		mLeftWasAdded = false;

		mCurrLeft = null;

		while (getLeftArg().hasNext()) {
			final Solution aSoln = getLeftArg().next();

			// Solutions with multiplicity zero are skipped; if such a solution is the last one, no
			// current left is left.
			if (aSoln.getMultiplicity() == 0 && !getLeftArg().hasNext()) {
				mCurrLeft = null;
				break;
			}
			else if (aSoln.getMultiplicity() > 0) {
				mCurrLeft = aSoln;
				break;
			}
		}

		return mCurrLeft != null;
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if(needsInit) {
			needsInit = false;
			init();
		}
		else if (needsLeftIncAfterOuter) {
			nextLeft();
			mRightIter = mRightList.iterator();
			needsLeftIncAfterOuter = false;
		}
		if (mCurrLeft == null) {
			// we have exhausted all our data from the left, so we can return
			return endOfData();
		}

		while (true) {
			final Solution aRightEntry = mRightIter.hasNext() ? mRightIter.next() : null;

			if (aRightEntry != null) {
				final Solution aJoined = join(mCurrLeft, aRightEntry);

				// if we joined with a real solution, we'll just return it now
				if (aJoined != null) {
					mLeftWasAdded = true;
					return aJoined;
				}
			}

			// This is checked after the join attempt, so the last right entry is still joined
			// before the current left is given up.
			if (!mRightIter.hasNext()) {
				// no more in the right iter, so we need to make sure to check if we need to emit join failures, then close the iterator
				try {
					mRightIter.close();
				}
				catch (Exception e) {
					Throwables.propagateIfInstanceOf(e, OperatorException.class);
					throw new OperatorException(e);
				}

				// The unmatched left is returned, and the right iterator is already closed; the
				// next call advances the left and reopens the iterator.
				if (!mLeftWasAdded && isOuter()) {
					return outer();
				}
				else {
					if  (nextLeft()) {
						mRightIter = mRightList.iterator();
						continue;
					}
				}

				// Both sides are exhausted here, so the buffer is released at once rather than at
				// close.
				cleanup();
				return endOfData();
			}
		}
	}

	// materializes the right side once, then positions on the first usable left solution
	private void init() throws OperatorException {
		// The buffer is built only when no iterator exists, so a reset that kept the list does not
		// read the right operand again.
		if (mRightIter == null) {
			SolutionSequence.Builder aBuilder = mBuilderSupplier.get();
			try {
				while (mRight.hasNext()) {
					aBuilder.add(mRight.next().copy());
				}
				mRightList = aBuilder.build();
			}
			finally {
				// The builder is closed even when reading the right operand or building the
				// sequence fails.
				aBuilder.close();
			}

			mRightIter = mRightList.iterator();
		}

		// After performReset, mCurrLeft is already set, so the left is not advanced a second time.
		if (mCurrLeft == null && getLeftArg().hasNext()) {
			nextLeft();
		}
	}

	private Solution outer() throws OperatorException {
		mLeftWasAdded = false;
		final Solution aResult = mCurrLeft;

		// the left is advanced on the next call to computeNext
		needsLeftIncAfterOuter = true;
		return aResult;
	}

	@Override
	protected Solution computeSkipTo(Solution theSoln) throws OperatorException {
		if (needsInit) {
			needsInit = false;
			init();
		}

		// The left is skipped only when the current left sorts before the target; otherwise the
		// current left and right position are kept as they are.
		if (mCurrLeft == null || comparator().compare(mCurrLeft, theSoln) < 0) {
			// Go to the next left, then compute next.
			mCurrLeft = mLeft.skipTo(theSoln);
			if (mCurrLeft == null) {
				return endOfData();
			}

			try {
				mRightIter.close();
			}
			catch (Exception e) {
				Throwables.propagateIfInstanceOf(e, OperatorException.class);
				throw new OperatorException(e);
			}
			mRightIter = mRightList.iterator();
			// The new left has not been matched yet, so an outer join may still emit it alone.
			mLeftWasAdded = false;
		}

		// By now init has run, so computeNext joins the positioned left against the rewound
		// buffer.
		Solution aSkipped = computeNext();

		return aSkipped;
	}

	@Override
	protected void performReset() throws OperatorException {
		mLeft.reset();
		mCurrLeft = null;
		mLeftWasAdded = false;
		needsLeftIncAfterOuter = false;

		// Restarts the left and rewinds over the stored right list. If the stored list was already
		// released, the right operand is reset and materialized again.
		if (mLeft.hasNext()) {
			nextLeft();
		}

		// A kept buffer is rewound in place; otherwise the right operand is reset and needsInit
		// makes the next call materialize it again.
		if (mRightList != null) {
			try {
				mRightIter.close();
			}
			catch (Exception e) {
				Throwables.propagateIfInstanceOf(e, OperatorException.class);
				throw new OperatorException(e);
			}
			mRightIter = mRightList.iterator();
		}
		else {
			mRight.reset();
			needsInit = true;
		}
	}
}
