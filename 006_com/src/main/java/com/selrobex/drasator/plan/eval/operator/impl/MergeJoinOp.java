package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * Merge join implementation.  The left/right children should be in order from least to greatest, with the join key (default the
 * first variable) the 'primary' sort variable.  0..n spooling will be used when duplicate join keys are encountered.
 */
final class MergeJoinOp extends JoinOp {

	/**
	 * Private state for easier state management
	 */
	private enum MergeState {
		/**
		 * Initialize the internals
		 */
		INIT,
		/**
		 * Advance the heads, comparing join keys, until they match or one side runs out.
		 */
		MOVE,
		/**
		 * Emit the cross product of the left and right runs that share the current key.
		 */
		CROSS,
		/**
		 * Right side is exhausted in an outer join; each remaining left solution is emitted
		 * unmatched.
		 */
		OUTER,
		DONE
	}

	/**
	 * A comparator to compare the join keys
	 */
	private final SolutionComparator mComparator;

	/**
	 * State in which we currently are
	 */
	private MergeState mState;
	/**
	 * The next 'to be output' left-hand side solution
	 */
	private Solution mLeftHead = null;
	/**
	 * The next 'to be output' right-hand side solution
	 */
	private Solution mRightHead = null;

	/**
	 * Class to compute the next round of results coming from a cross product
	 */
	private CrossProductIterator mCrossProductIterator;

	/**
	 * Class to be used for creating 0..n solution storage, if the {@link CrossProductIterator} needs it.
	 */
	private final SolutionSequence.BuilderFactory<?> mBuilderFactory;

	/**
	 * Index of the join variable, used both by the comparator and to fix the key value of the
	 * cross product runs.
	 */
	private final int mJoinKey;

	MergeJoinOp(ExecutionContext theContext, Operator theLeft, Operator theRight, int theJoinKey,
				SolutionSequence.BuilderFactory<?> theBuilderFactory) {
		this(theContext, theLeft, theRight, false, null, theJoinKey, theBuilderFactory);
	}

	MergeJoinOp(ExecutionContext theContext, Operator theLeft, Operator theRight, boolean theOuter, ValueProvider theCondition,
				int theJoinKey, SolutionSequence.BuilderFactory<?> theBuilderFactory) {
		super(theContext, theLeft, theRight, theOuter, theCondition);
		mJoinKey = theJoinKey;
		mComparator = new SolutionComparator(theJoinKey);
		mState = MergeState.INIT;
		mBuilderFactory = theBuilderFactory;
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "MergeJoin(key=" + mJoinKey + (isOuter() ? " outer" : "") + (mCondition != null ? ", " + mCondition : "") + ")";
	}

	/**
	 * Move the left forward
	 *
	 * @throws OperatorException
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
	 * @return the next solution
	 * @throws OperatorException
	 */
	private Solution _nextCross() throws OperatorException {
		if (mCrossProductIterator.hasNext()) {
			return mCrossProductIterator.next();
		}
		finishCross();
		return null;
	}

	/**
	 * Finish up a cross operation
	 */
	private void finishCross() {
		// Both heads resume from where the cross product iterator stopped reading each side.
		mLeftHead = mCrossProductIterator.lastLeft();
		mRightHead = mCrossProductIterator.lastRight();
		mState = MergeState.MOVE;
	}

	private void abortCross() {
		// update the heads for the next go-round.
		Solution aLastLeft = mCrossProductIterator.lastLeft();
		Solution aLastRight = mCrossProductIterator.lastRight();
		if (aLastLeft != null) {
			mLeftHead = aLastLeft;
		}
		if (aLastRight != null) {
			mRightHead = aLastRight;
		}
		mState = MergeState.MOVE;
	}

	private Solution _nextOuter() throws OperatorException {
		if (mLeftHead != null) {
			// A copy is returned and the head then moves on, so the caller gets a solution the
			// operator does not keep.
			Solution aResult = mLeftHead.copy();
			nextLeft();
			return aResult;
		}
		mState = MergeState.DONE;
		return endOfData();
	}

	@Override
	protected Solution computeNext() throws OperatorException {

		Solution aResult = null;
		// A null from a state handler means only the state changed, so the loop dispatches on the
		// new state.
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
				default:

			}
		} while (aResult == null);
		return aResult;
	}

	private Solution _nextMove() throws OperatorException {
		int aCompare;
		// Runs only while both heads are present; once either side is gone, the state falls
		// through to OUTER or DONE.
		for (boolean aBothNotNull = (mLeftHead != null) & (mRightHead != null); aBothNotNull; aBothNotNull = (mLeftHead != null) & (mRightHead != null)) {
			aCompare = mComparator.compare(mLeftHead, mRightHead);
			if (aCompare == 0) {
				mState = MergeState.CROSS;
				// Equal keys start a cross product; null tells computeNext to loop into the CROSS
				// state.
				mCrossProductIterator.init(mJoinKey, mLeftHead, mRightHead);
				return null;
			}
			else if (aCompare == 1) {
				// Left key is greater, so right is advanced to at least the left key.
				skipRight(mLeftHead);
			}
			else if (aCompare == -1) {
				// Left key is smaller. An inner join skips left ahead; an outer join emits this
				// left solution unmatched.
				if (!isOuter()) {
					skipLeft(mRightHead);
				}
				else {
					Solution aResult = mLeftHead.copy();
					nextLeft();
					return aResult;
				}
			}
		}
		// One side is exhausted; only an outer join still has output, from the left.
		if (isOuter()) {
			mState = MergeState.OUTER;
		}
		else {
			mState = MergeState.DONE;
		}
		return null;
	}

	private void _init() throws OperatorException {
		if (!mIsOuter) {
			mCrossProductIterator = new InnerJoinCrossProductIterator(mLeft, mRight, mBuilderFactory, mSolution);
		}
		else if (mCondition == null) {
			mCrossProductIterator = new LeftOuterJoinCrossProductIterator(mLeft, mRight, mBuilderFactory, mSolution);
		}
		else {
			ValueSolution aCachedValueSolution = new ValueSolution(mSolution, mExecutionContext.getMappings());
			mCrossProductIterator = new LeftFilteredOuterJoinCrossProductIterator(mLeft, mRight, mBuilderFactory, mSolution, mCondition,
			                                                                      aCachedValueSolution);
		}
		if (!mLeft.hasNext()) {
			mState = MergeState.DONE;
		}
		else {
			mLeftHead = skipToSome(mLeft);
			if (mLeftHead == null) {
				mState = MergeState.DONE;
				return;
			}
			// Right is not read here; a placeholder the size of the left head stands in for the
			// first MOVE comparison.
			mRightHead = new DummySolution(mLeftHead.size());
			mState = MergeState.MOVE;
		}
	}

	/**
	 * Consumes solutions until one with multiplicity above zero, returning null if the operator
	 * runs out first.
	 */
	private Solution skipToSome(Operator theOp) throws OperatorException {
		Solution aSoln = null;
		while (theOp.hasNext()) {
			aSoln = theOp.next();
			if (aSoln != null && aSoln.getMultiplicity() > 0) {
				return aSoln;
			}
		}
		return null;
	}

	private void skipLeft(Solution theRight) throws OperatorException {
		if (theRight == null) {
			mLeftHead = skipToSome(mLeft);
		}
		else {
			// Left head is already at or past the target, so nothing is consumed.
			if (mLeftHead != null && mComparator.compare(mLeftHead, theRight) >= 0) {
				return;
			}
			Solution aSoln = mLeft.skipTo(theRight);
			// A null or zero-multiplicity result is treated as the left side being exhausted.
			if (aSoln == null || aSoln.getMultiplicity() == 0) {
				mLeftHead = null;
				return;
			}
			mLeftHead = aSoln;
		}
	}

	private void skipRight(Solution theLeft) throws OperatorException {
		if (theLeft == null) {
			mRightHead = skipToSome(mRight);
		}
		else {
			if (mComparator.compare(mRightHead, theLeft) >= 0) {
				return;
			}
			Solution aSoln = mRight.skipTo(theLeft);
			// Right head is cleared only when skipTo gave nothing usable and the right side has no
			// further rows.
			if ((aSoln == null || aSoln.getMultiplicity() == 0) && !mRight.hasNext()) {
				mRightHead = null;
				return;
			}
			mRightHead = aSoln;
		}
	}

	@Override
	public Solution computeSkipTo(Solution theSoln) throws OperatorException {

		Solution aResult = null;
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
				default:
			}
		}
		return aResult;
	}

	/**
	 * Skip operation for when {@link #mState} is in cross-product mode.
	 */
	private Solution _skipCross(Solution theSoln) throws OperatorException {
		Solution aLastCross = mCrossProductIterator.lastJoined();
		// Target is not past the last joined key, so normal output continues; otherwise the
		// current run is abandoned.
		if (mComparator.compare(theSoln, aLastCross) <= 0) {
			return computeNext();
		}
		else {
			abortCross();
		}
		return null;
	}

	private Solution _skipMove(Solution theSoln) throws OperatorException {
		Solution aResult = null;
		// Target is not ahead of the left head, so an ordinary next satisfies the skip.
		if (mLeftHead != null && mComparator.compare(theSoln, mLeftHead) <= 0) {
			aResult = computeNext();
		}
		else {
			mLeftHead = mLeft.skipTo(theSoln);
			if (mLeftHead == null) {
				mState = MergeState.DONE;
			}
			else {
				aResult = computeNext();
			}
		}
		return aResult;
	}

	private Solution _skipOuter(Solution theSoln) throws OperatorException {
		Solution aResult = null;
		skipLeft(theSoln);
		// DONE only when there is neither a head nor any further left solution.
		if (mLeftHead == null && !mLeft.hasNext()) {
			mState = MergeState.DONE;
			return endOfData();
		}
		else {
			if (mLeftHead != null) {
				aResult = mLeftHead.copy();
			}
			nextLeft();
			return aResult;
		}
	}

	/**
	 * Interface for cross products
	 */
	private interface CrossProductIterator extends Iteration<Solution, OperatorException> {
		/**
		 * (Re)initialize the cross product next, IF necessary.  The contract is to set the given head values, then reset the cross product
		 * to start doing the cross-product between them.  Note: the left, right does not reset.
		 *
		 * @param theJoinKey
		 * @param theLeftHead
		 * @param theRightHead
		 */
		void init(int theJoinKey, Solution theLeftHead, Solution theRightHead) throws OperatorException;

		Solution lastJoined();

		Solution lastLeft();

		Solution lastRight();
	}

	/**
	 * Class to return the simple cross product, that is the cross product of all rows of the common key, then move to the next key
	 */
	private static class InnerJoinCrossProductIterator implements CrossProductIterator {
		final LeftEquiJoinKeyIteration mLeftIteration;
		final ResetableEquiJoinIteration<SimpleEquiJoinKeyIteration> mRightSpoolingIteration;
		Solution mCurrent = null;
		final Solution mTestJoinSolution;

		InnerJoinCrossProductIterator(Operator theLeft, Operator theRight, SolutionSequence.BuilderFactory<?> theBuilderFactory,
									  Solution theTestJoinSolution) {
			mLeftIteration = new LeftEquiJoinKeyIteration(theLeft);
			mRightSpoolingIteration = new ResetableEquiJoinIteration<>(theBuilderFactory, new SimpleEquiJoinKeyIteration(theRight));
			mTestJoinSolution = theTestJoinSolution;
		}

		@Override
		public void close() throws OperatorException {
			try {
				mLeftIteration.close();
			}
			finally {
				mRightSpoolingIteration.close();
			}
		}

		@Override
		public boolean hasNext() throws OperatorException {
			if (mCurrent != null) {
				return true;
			}
			Solution aLeft = null;
			Solution aRight = null;
			while (true) {
				if (mRightSpoolingIteration.hasNext()) {
					aRight = mRightSpoolingIteration.next();
					aLeft = mLeftIteration.peek();
					if (testJoin(aLeft, aRight)) {
						// The shared join solution is returned, and the next join overwrites it;
						// keep a copy to retain a result.
						mCurrent = mTestJoinSolution;
						return true;
					}
				}
				else if (!moveLeft()) {
					break;
				}
			}
			close();
			return false;
		}

		/**
		 * Next left row of the run; the spooled right rows are replayed from the start against it.
		 */
		boolean moveLeft() throws OperatorException {
			mLeftIteration.next();
			if (mLeftIteration.hasNext()) {
				mRightSpoolingIteration.reset(); // reset the right spooler to the beginning
				return true;
			}
			return false;
		}

		boolean testJoin(Solution theLeft, Solution theRight) {
			return mTestJoinSolution.join(theLeft, theRight);
		}

		@Override
		public Solution next() throws OperatorException {
			Solution aTmp = mCurrent;
			// Clearing mCurrent makes the next hasNext compute a fresh result.
			mCurrent = null; // force the null as a signal to try again!
			return aTmp;
		}

		@Override
		public void init(int theJoinKey, Solution theLeftHead, Solution theRightHead) throws OperatorException {
			// Set the 1st value for each so the iteration will be over the subset we want based on the current left/right heads
			mLeftIteration.fixValue(theJoinKey, theLeftHead);
			// Restricts the right iteration to the current key and restarts the spool for the new
			// run.
			mRightSpoolingIteration.getSource().fixValue(theJoinKey, theRightHead);
			mRightSpoolingIteration.resetSource();
		}

		@Override
		public Solution lastLeft() {
			return mLeftIteration.last();
		}

		@Override
		public Solution lastRight() {
			return mRightSpoolingIteration.getSource().last();
		}

		@Override
		public Solution lastJoined() {
			return mTestJoinSolution;
		}


	}

	/**
	 * Cross product of all rows of the common key, which also returns a left solution once when it joined with no right solution
	 */
	private static class LeftOuterJoinCrossProductIterator extends InnerJoinCrossProductIterator {

		LeftOuterJoinCrossProductIterator(Operator theLeft, Operator theRight, SolutionSequence.BuilderFactory<?> theBuilderFactory,
										  Solution theTestJoinSolution) {
			super(theLeft, theRight, theBuilderFactory, theTestJoinSolution);
		}

		/** {@inheritDoc} */
		@Override
		public boolean hasNext() throws OperatorException {
			if (mCurrent != null) {
				return true;
			}
			Solution aLeft = null;
			Solution aRight = null;
			while (true) {
				if (mRightSpoolingIteration.hasNext()) {
					aRight = mRightSpoolingIteration.next();
					aLeft = mLeftIteration.peek();
					if (testJoin(aLeft, aRight)) {
						mCurrent = mTestJoinSolution;
						mLeftIteration.setWasReturned();
						return true;
					}
				}
				else {
					// right doesn't have a next, meaning, we need to check the last
					// solution from the left
					if (!mLeftIteration.wasReturned()) {
						mCurrent = mLeftIteration.peek();
						mLeftIteration.setWasReturned();
						return true;
					}
					else if (!moveLeft()) {
						break;
					}
				}
			}
			close();
			return false;
		}


	}

	/**
	 * Left outer join cross product where a joined solution is only kept if it satisfies the filter condition
	 */
	private static class LeftFilteredOuterJoinCrossProductIterator extends LeftOuterJoinCrossProductIterator {

		private final ValueProvider mFilterCondition;

		/**
		 * Temporary value solution that needed for processing filter conditions
		 */
		private final ValueSolution mValueSolution;

		LeftFilteredOuterJoinCrossProductIterator(Operator theLeft, Operator theRight, SolutionSequence.BuilderFactory<?> theBuilderFactory,
												  Solution theTestJoinSolution,
												  ValueProvider theFilterCondition, ValueSolution theValueSolution) {
			super(theLeft, theRight, theBuilderFactory, theTestJoinSolution);
			mFilterCondition = theFilterCondition;
			mValueSolution = theValueSolution;
		}

		/** {@inheritDoc} */
		@Override
		boolean testJoin(Solution theLeft, Solution theRight) {
			if (mTestJoinSolution.join(theLeft, theRight)) {
				// Filter is evaluated against the joined solution; it must hold for the row to be
				// kept.
				mValueSolution.set(mTestJoinSolution, mValueSolution.getDictionary());
				mFilterCondition.setSolution(mValueSolution);
				try {
					return mFilterCondition.isTrue();
				}
				catch (ValueProviderException ex) {
					// an error in the filter rejects the joined solution
				}
			}
			return false;
		}

	}

	/**
	 * LEFT side of the peekable iter
	 */
	private static class LeftEquiJoinKeyIteration extends SimpleEquiJoinKeyIteration {

		/**
		 * Flag specific to the left-hand-side of an outer-join.  Used to track when a solution was involved in a cross product
		 * or no cross products at all.  In the case of no cross products, we want to return it, but only 1x.
		 */
		private boolean mWasReturned = false;

		LeftEquiJoinKeyIteration(Operator theOperator) {
			super(theOperator);
		}

		public boolean wasReturned() {
			return mWasReturned;
		}

		public void setWasReturned() {
			mWasReturned = true;
		}

		/** {@inheritDoc} */
		@Override
		void recordNext(Solution theSolution) {
			super.recordNext(theSolution);
			// A newly read left row has not been output yet.
			mWasReturned = false;
		}

	}

}
