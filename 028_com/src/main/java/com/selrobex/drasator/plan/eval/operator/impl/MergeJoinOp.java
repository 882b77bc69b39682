package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.filter.Expression;

/**
 * <p>Implementation of inner and left outer equi-joins using the merge join algorithm. Both inputs must be sorted on the join key.</p>
 */
final class MergeJoinOp extends JoinOp {
	/**
	 * States for the
	 * {@link com.selrobex.drasator.plan.eval.operator.impl.MergeJoinOp}
	 * s state machine
	 */
	private enum MergeState {
		/**
		 * INIT builds the cross-product iterator and reads the first left row. MOVE advances
		 * whichever head has the lower key. CROSS emits the pairs for one equal key. OUTER emits
		 * the remaining left rows unmatched. DONE is terminal.
		 */
		INIT, MOVE, CROSS, OUTER, DONE
	}

	private final SolutionComparator mComparator;
	// the column to use for the join
	private final int mJoinKey;
	// the current left input head
	private Solution mLeftHead = null;
	// the current right input head
	private Solution mRightHead = null;

	private MergeState mState;

	private CrossProductIterator mCrossProductIterator;
	private final SolutionSequence.BuilderFactory<?> mBuilderFactory;
	/**
	 * True when left key values may repeat. Only the inner cross product receives it.
	 */
	private final boolean mSpool;

	/**
	 * Create a new
	 * {@link com.selrobex.drasator.plan.eval.operator.impl.MergeJoinOp}
	 * for the given
	 * {@link com.selrobex.drasator.plan.eval.operator.Operator}
	 * s using inner join semantics with no extra join condition
	 *
	 * @param theExecContext the execution context
	 * @param theLeft the left input
	 * @param theRight the right input
	 * @param theJoinKey the fixed join key
	 */
	MergeJoinOp(final ExecutionContext theExecContext, final Operator theLeft, final Operator theRight, final int theJoinKey, SolutionSequence.BuilderFactory<?> theBuilderFactory) {
		this(theExecContext, theLeft, theRight, false, null, theJoinKey, theBuilderFactory);
	}

	/**
	 * Create a new
	 * {@link com.selrobex.drasator.plan.eval.operator.impl.MergeJoinOp}
	 * for the given
	 * {@link com.selrobex.drasator.plan.eval.operator.Operator}
	 * s using the specified join semantics and join condition.
	 *
	 * @param theExecContext the execution context
	 * @param theLeft the left input operator
	 * @param theRight the right input operator
	 * @param theOuter the join semantics
	 * @param theCondition the extra join condition, may be null
	 * @param theJoinKey the fixed join key
	 */
	MergeJoinOp(final ExecutionContext theExecContext, final Operator theLeft, final Operator theRight, final boolean theOuter, final Expression theCondition, final int theJoinKey, SolutionSequence.BuilderFactory<?> theBuilderFactory) {
	    this(theExecContext, theLeft, theRight, theOuter, theCondition, theJoinKey, theBuilderFactory, false);
	}

	MergeJoinOp(final ExecutionContext theExecContext, final Operator theLeft, final Operator theRight, final boolean theOuter, final Expression theCondition, final int theJoinKey, SolutionSequence.BuilderFactory<?> theBuilderFactory, boolean theLeftKeyValuesUnique) {
		super(theExecContext, theLeft, theRight, theOuter, theCondition);
		mJoinKey = theJoinKey;
		mComparator = new SolutionComparator(theJoinKey);
		mState = MergeState.INIT;
		mBuilderFactory = theBuilderFactory;
		// The flag is stored inverted, so copyForArguments passes !mSpool to hand the copy the
		// same uniqueness flag.
		mSpool = !theLeftKeyValuesUnique;
	}

	@Override
	public BinaryOperator copyForArguments(final Operator theLeft, final Operator theRight) {
	    assert theLeft.getSortType().isCompatible(mJoinKey);
	    assert theRight.getSortType().isCompatible(mJoinKey);

	    // Both new inputs must still be sorted on mJoinKey, or the merge would skip past matches.
	    return new MergeJoinOp(mExecutionContext, theLeft, theRight, mIsOuter, mCondition, mJoinKey, mBuilderFactory, !mSpool);
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "MergeJoin(key=" + mJoinKey + (isOuter() ? " outer" : "") + (mCondition != null ? ", " + mCondition : "") + ")";
	}

	/**
	 * retrieve the next solution from the left input and update the current left head.
	 */
	private void nextLeft() throws OperatorException {
		if (!mLeft.hasNext()) {
			mLeftHead = null;
		}
		else {
			mLeftHead = mLeft.next();
		}
	}

	/**
	 * Return the next solution from the cross product iterator.
	 */
	private Solution _nextCross() throws OperatorException {
		if (mCrossProductIterator.hasNext()) {
			return mCrossProductIterator.next();
		}

		// If we reach this point, we are done with the cross and we need to switch to moving
		finishCross();

		return null;
	}

	/**
	 * Update the left and right solutions from the cross product heads.
	 */
	private void updateHeads() {
		Solution aLastLeft = mCrossProductIterator.lastLeft();
		Solution aLastRight = mCrossProductIterator.lastRight();

		// UNKNOWN means the cross product reported no last row for that side, so the head from
		// before the cross is kept.
		if (aLastLeft != SolutionEquiJoinKeyIterator.UNKNOWN) {
			mLeftHead = aLastLeft;
		}
		if (aLastRight != SolutionEquiJoinKeyIterator.UNKNOWN) {
			mRightHead = aLastRight;
		}
	}

	/**
	 * Ends the current cross product and switches back to moving the input heads.
	 */
	private void finishCross() {
		updateHeads();

		// MOVE resumes comparing from whatever heads the cross product left behind.
		mState = MergeState.MOVE;
	}

	/**
	 * This code is called when we have an outer join and we want to retrieve the next solution just from the left. The variable mLeftHead is initialized by nextLeft BEFORE we switch into outer mode and so it's our job to increment this enough to ensure we don't
	 * repeat this call the next time it's called.
	 *
	 * @return
	 * @throws OperatorException
	 */
	private Solution _nextOuter() throws OperatorException {
		if (mLeftHead != null) {
			// The copy is taken before nextLeft replaces mLeftHead.
			Solution aResult = mLeftHead.copy();
			nextLeft();
			return aResult;
		}
		else {
			mState = MergeState.DONE;
			// The left input is exhausted, so no unmatched left rows remain.
			return endOfData();
		}
	}

	/**
	 * Get the next solution
	 * @return
	 * @throws OperatorException
	 */
	@Override
	protected Solution computeNext() throws OperatorException {
		Solution aResult = null;
		// INIT and several state switches return null, so the loop keeps running until a state
		// yields a row or DONE ends the iteration.
		do {
			switch (mState) {
				case INIT:
					_init();
					break;
				case OUTER:
					aResult = _nextOuter();
					break;
				case CROSS:
					aResult = _nextCross();
					break;
				case MOVE:
					aResult = _nextMove();
					break;
				case DONE:
					return endOfData();
			}
		} while (aResult == null);


		return aResult;
	}


	/**
	 * Called when we're in the move state. We're moving to the next left/right pairing.
	 *
	 * @return
	 * @throws OperatorException
	 */
	private Solution _nextMove() throws OperatorException {
		// Both inputs are sorted on mJoinKey, and the side with the smaller key advances. For
		// example, with left keys 1,3,5 and right keys 2,3, left 1 is below right 2. An inner join
		// skips left to 3, which is equal, so CROSS starts. An outer join emits 1 unmatched first.
		while ((mLeftHead != null) && (mRightHead != null)) {
			int aCompare = mComparator.compare(mLeftHead, mRightHead);

			if (aCompare == 0) {
				mState = MergeState.CROSS;
				// Both heads share the same key value here.
				mCrossProductIterator.init(mJoinKey, mLeftHead, mRightHead);
				// Returning null makes computeNext loop again and run CROSS.
				return null;
			} else if (aCompare > 0) {
				// Left is ahead, so the right input moves to its first row whose key is not below
				// left.
				skipRight(mLeftHead);
			}
			else {
				if (isOuter()) {
					// Outer join: a left row with no equal right key is emitted alone, one row per
					// call.
					Solution aResult = mLeftHead.copy();

					nextLeft(); // goes to aResult
					return aResult;
				} else {
					// Inner join: the unmatched left rows are dropped by skipping left up to the
					// right key.
					skipLeft(mRightHead);
				}
			}
		}
		// At this point we're no longer moving. So we're either done, or we need to switch to the outer bit
		if (isOuter()) {
			// We mustn't clear mLeftHead as we need it for calling nextLeft
			mState = MergeState.OUTER;
		}
		else {
			// Inner join ends as soon as either input runs out.
			mState = MergeState.DONE;
		}
		// The null return lets computeNext continue into OUTER or DONE.
		return null;
	}

	/**
	 * Called when we're in the init state. We get ready to do the join.
	 * @throws OperatorException
	 */
	private void _init() throws OperatorException {
		// The iterator is built only once. After performReset, INIT runs again and reuses it.
		if (mCrossProductIterator == null) {
			if (!mIsOuter) {
				mCrossProductIterator = CrossProductIterator.inner(mLeft, mRight, mJoiner, mBuilderFactory, mSpool);
			}
			else {
				mCrossProductIterator = CrossProductIterator.leftOuter(mLeft, mRight, mJoiner, mCondition, mExecutionContext.getMappings(), mBuilderFactory);
			}
		}

		mLeftHead = skipToSome(mLeft);

		// An empty left ends both inner and outer joins without reading the right input.
		if (mLeftHead == null) {
			// left input is empty, no more joins left
			mState = MergeState.DONE;
		}
		else {
			// A non-null placeholder keeps the MOVE loop's null check from ending the join before
			// the right input is read.
			mRightHead = new DummySolution();
			mState = MergeState.MOVE;
		}
	}

	/**
	 * retrieve the next item from the given operator, or null if it has none.
	 * @param theOp
	 * @return
	 * @throws OperatorException
	 */
	private Solution skipToSome(final Operator theOp) throws OperatorException {
		// A null return marks exhaustion, and the head checks rely on it.
		return theOp.hasNext() ? theOp.next() : null;
	}

	/**
	 * called to skip the left input to the first item not before the given right item.
	 *
	 * @param theRight
	 * @throws OperatorException
	 */
	private void skipLeft(final Solution theRight) throws OperatorException {
		if (theRight == null) {
			mLeftHead = skipToSome(mLeft);
		} else {
			// Optimization: already in the right place?
			if (mLeftHead != null && mComparator.compare(mLeftHead, theRight) >= 0) {
				// The left head is already at or past theRight, so no skip is needed.
				return;
			}
			Solution aSoln = mLeft.skipTo(theRight);
			// No left row reaches theRight, so the left side is finished.
			if (aSoln == null) {
				mLeftHead = null;
				return;
			}
			mLeftHead = aSoln;
		}
	}

	/**
	 * called to skip the right input to the first item not before the given left item.
	 *
	 * @param theLeft
	 * @throws OperatorException
	 */
	private void skipRight(final Solution theLeft) throws OperatorException {
		if (theLeft == null) {
			mRightHead = skipToSome(mRight);
		} else {
			// Optimization: already in the right place?
			if (mComparator.compare(mRightHead, theLeft) >= 0) {
				return;
			}
			Solution aSoln = mRight.skipTo(theLeft);
			// No right row reaches theLeft, so the MOVE loop will stop.
			if (aSoln == null) {
				mRightHead = null;
				return;
			}
			mRightHead = aSoln;
		}
	}

	/**
	 * Skip to a certain solution.
	 */
	@Override
	public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
		Solution aResult = null;

		// The same state machine as computeNext, except that MOVE, CROSS and OUTER honour the skip
		// target.
		while (aResult == null) {
			switch (mState) {
				case INIT:
					_init();
					break;
				case OUTER:
					aResult = _skipOuter(theSoln);
					break;
				case CROSS:
					aResult = _skipCross(theSoln);
					break;
				case MOVE:
					aResult = _skipMove(theSoln);
					break;
				case DONE:
					return endOfData();
			}
		}
		return aResult;
	}

	/**
	 * We've detected that we have a match. Now we want to skip as far as the given solution. Our matching solution is already at the right position unless they want us to skip further in which we'll have to stop doing the cross.
	 *
	 * @param theSoln
	 * @return
	 * @throws OperatorException
	 */
	private Solution _skipCross(final Solution theSoln) throws OperatorException {
		// The target is not past the current left key, so the cross continues normally.
		if (mComparator.compare(theSoln, mLeftHead) <= 0) {
			// No more skipping required, continue with the regular logic
			return computeNext();
		}

		// The target lies beyond the current key group. The cross is abandoned and MOVE is left to
		// skip.
		finishCross();

		return null;
	}

	/**
	 * We're about to skip forward within MOVE mode. We can do this either by skipping the left (if we are ahead of them) or by calling the regular nextMove logic (if they are ahead).
	 *
	 * @param theSoln
	 * @return
	 * @throws OperatorException
	 */
	private Solution _skipMove(final Solution theSoln) throws OperatorException {
		Solution aResult = null;

		// update the left if we need to
		if (mLeftHead == null || mComparator.compare(theSoln, mLeftHead) > 0) {
			// skip the left and then let the MOVE logic handle it
			mLeftHead = mLeft.skipTo(theSoln);
			// No left row is at or past the target, which ends both inner and outer joins.
			if (mLeftHead == null) {
				mState = MergeState.DONE;
			}
			else {
				aResult = computeNext();
			}
		}
		else {
			// We're already beyond where they want us to be, just hand over to the MOVE logic
			aResult = computeNext();
		}

		return aResult;
	}

	/**
	 * We're about to skip forward while in OUTER mode. We can do this by skipping the left and then calling the OUTER logic.
	 *
	 * @param theSoln
	 * @return
	 * @throws OperatorException
	 */
	private Solution _skipOuter(final Solution theSoln) throws OperatorException {
		Solution aResult = null;

		// update the left to the skip point
		skipLeft(theSoln);

		if (mLeftHead == null && !mLeft.hasNext()) {
			mState = MergeState.DONE;
			return endOfData();
		}

		if (mLeftHead != null) {
			aResult = mLeftHead.copy();
		}

		// Now continue just as with nextOuter would do
		nextLeft(); // goes to aResult

		return aResult;
	}

	/**
	 * Clear state needed for reset/cache clear to function.
	 *
	 * @throws OperatorException
	 */
	@Override
	protected void performReset() throws OperatorException {
		super.performReset();

		// Only the state is reset. INIT then re-reads the left head and reuses the existing
		// cross-product iterator.
		mState = MergeState.INIT;
	}

    @Override
    public void close() {
        super.close();

		// The iterator stays null if INIT never ran.
		if (mCrossProductIterator != null) {
            mCrossProductIterator.close();
        }
    }
}
