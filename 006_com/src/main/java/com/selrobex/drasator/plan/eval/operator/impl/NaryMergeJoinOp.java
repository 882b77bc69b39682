/*
 * Joins several inputs that are each sorted on one join key column, producing output sorted by
 * that key. A state machine drives it: INIT takes the first left solution, MOVE makes lagging
 * inputs skipTo the largest current head until all heads share a join value, and CROSS enumerates
 * the cross product of the solutions carrying that value. While the cross product runs, listeners
 * record each input's next-after-last solution into a spare heads array that is swapped in when it
 * ends; a null there ends the merge. computeSkipTo reuses the same states but first moves the left
 * input toward the target.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.NaryJoinOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIteration;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIteration;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.base.Throwables;

import java.util.Arrays;

/**
 * <p>N-Ary merge join</p>
 */
final class NaryMergeJoinOp extends AbstractOperator implements NaryJoinOperator {

	private final SolutionComparator mComparator;

	/**
	 * Index 0 is the left input, which _init and _skipMove advance directly; the others are pulled
	 * along by skipTo.
	 */
	private final Operator[] mOperators;
	private final int mJoinKey;

	/**
	 * Solutions that represent the "cursors" into the current value from the respective operators list
	 */
	private Solution[] mHeads;

	private static enum State {
		/**
		 * Initialization phase, set up the first solutions, the left outer loop iteration, the inner iterations, etc.
		 */
		INIT,

		/**
		 * Move the heads forward such that they join
		 */
		MOVE,

		/**
		 * Iterate over the cross product
		 */
		CROSS,

		/**
		 * Nothing more
		 */
		DONE
	}

	/**
	 * Moves from INIT to MOVE, from MOVE to CROSS once the heads align, from CROSS back to MOVE
	 * after each cross product, and from any state to DONE through endOfMerge.
	 */
	private State mState = State.INIT;

	/**
	 * The index of the operator whose head is currently the largest
	 */
	private int mLargestOpIndex = 0;

	/**
	 * Iteration over the cross-product of matching values
	 */
	private final InnerCrossProductIteration mCrossProductIteration;
	/**
	 * Passed to each ResetableEquiJoinIteration that wraps an input other than the first.
	 */
	private final SolutionSequence.BuilderFactory<?> mBuilderFactory;

	NaryMergeJoinOp(final Operator[] theOperators, 
	                final int theJoinKey, 
	                final int theSolutionLength,
                    final SolutionSequence.BuilderFactory<?> theBuilderFactory) {
		// The output is declared sorted by the join key, which relies on every input being sorted
		// by that key.
		super(null, SortType.by(theJoinKey));
		mBuilderFactory = theBuilderFactory;

		mOperators = theOperators;
		mJoinKey = theJoinKey;

		mComparator = new SolutionComparator(theJoinKey);

		mHeads = new Solution[theOperators.length];

        mCrossProductIteration = new InnerCrossProductIteration(theSolutionLength);
	}
	
	@Override
	public Operator[] getOperands() {
		return mOperators;
	}

	@Override
	public int getJoinKey() {
		return mJoinKey;
	}

	@Override
	public String toString() {
		return "NaryJoin(key=" + mJoinKey + ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {

	    Solution aResult = null;

		// Loops because MOVE and the end of a cross product yield no solution; only CROSS returns
		// one, and DONE leaves the loop.
		while (aResult == null) {
		    switch (mState) {
            case INIT:
                _init();
                break;
            case CROSS:
                aResult = _nextCross();
                break;
            case MOVE:
                _nextMove();
                break;
            case DONE:
                return endOfMerge();
            }
		}

		return aResult;
	}

    Solution _nextCross() throws OperatorException {
	    if (mCrossProductIteration.hasNext()) {
	        return mCrossProductIteration.next();
	    }

        // finish swaps in the heads recorded as each input passed the current join value; a null
        // array means some input ran out, so no further value can match in all inputs.
        if (mCrossProductIteration.finish()) {
            mState = State.MOVE;
        }
        else {
            // no further heads remain
            return endOfMerge();
        }
        return null;
	}


	void _init() throws OperatorException {
	    if (!mOperators[0].hasNext()) {
	        // empty without having to consider right side
	        endOfMerge();
	        return;
	    }

	    Solution aLeftFirst = mOperators[0].next();

	    setHead(mHeads, aLeftFirst, 0);

	    for (int i = 1; i < mOperators.length; i++) {
            // Placeholder heads sized like the left solution ensure every slot holds a solution
            // before the first MOVE round compares them.
            setHead(mHeads, new DummySolution(aLeftFirst.size()), i);
        }

        // Called once here; afterwards finish swaps the two heads arrays instead of copying them.
        mCrossProductIteration.init();

        mState = State.MOVE;
    }

    /**
	 * Move the heads forward until they share a join value, then fix the cross product on those heads.
	 * 
	 * @throws OperatorException
	 */
	void _nextMove() throws OperatorException {
	    // skip until the heads line up or the merge ends
	    while (mState == State.MOVE) {
	        skipRound();
	    }

	    if (mState == State.CROSS) {
	        // All heads now share one join value, so each input's equi-join iteration is pinned to
	        // that value before CROSS starts.
	        mCrossProductIteration.fixHeads(mHeads);
	    }
	}

    /**
     * Skip every head that is behind the current largest head up to that head
     */
    private void skipRound() throws OperatorException {
        // Stays true unless an input other than the first overtakes the largest head, which leaves
        // earlier heads behind; head 0 overtaking is fine because every later head is checked
        // against it in the same round. Example with join values [5, 3, 7] and largest index 2:
        // head 0 skips to 8 and becomes largest, head 1 skips to 8, head 2 skips to 9 and
        // overtakes, so the state stays MOVE.
        boolean aPossibleJoin = true;
        for (int i = 0; i < mOperators.length; i++) {

            // Re-read on each pass, because a skip earlier in this round may have changed the
            // largest index.
            Solution aSkipTarget = mHeads[mLargestOpIndex];
            if (i != mLargestOpIndex && mComparator.compare(mHeads[i], aSkipTarget) < 0) {
                Operator aOp = mOperators[i];

                Solution aOpSolution = aOp.skipTo(aSkipTarget);
                // A null from skipTo means that input is exhausted, so no further join value can
                // appear in all inputs.
                if (aOpSolution == null) {
                    endOfMerge();
                    return;
                }
                if (setHead(mHeads, aOpSolution, i) && i > 0) {
                    aPossibleJoin = false;
                }
            }

        }

        mState = aPossibleJoin
                ? State.CROSS
                : State.MOVE;
    }

    /**
     * Set the head of the given heads[] at the given operator index and determine which is the largest (used to drive
     * the logic of which head should skip next)
     *
     * @return true iff the given head is the "largest" so far
     */
    private boolean setHead(final Solution[] theHeads, final Solution theHead, final int theOpIndex) {
        final long aJoinValue = theHead.get(mJoinKey);

        theHeads[theOpIndex] = theHead;

        // The slot is written before the comparison, so updating the slot that is already the
        // largest compares it with itself and returns false. Example: join values [4, 6] with
        // largest index 1; setting 9 at index 0 makes index 0 the largest and returns true.
        if (aJoinValue > theHeads[mLargestOpIndex].get(mJoinKey)) {
            mLargestOpIndex = theOpIndex;
            return true;
        }
        return false;
    }

	@Override
	public SortType getSortType() {
		return SortType.by(mJoinKey);
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public void close() throws OperatorException {
	    // Every operand and the cross product iteration are registered, so CloseableCloser tries
	    // each of them; an OperatorException is rethrown as is and any other failure is wrapped.
	    CloseableCloser aCloser = CloseableCloser.create();

	    for (Operator aOp : mOperators) {
	        aCloser.register(aOp);
	    }
	    aCloser.register(mCrossProductIteration);

	    try {
            aCloser.close();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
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
                case CROSS:
                    aResult = _skipCross(theSoln);
                    break;
                case MOVE:
                    aResult = _skipMove(theSoln);
                    break;
                case DONE:
                    return endOfMerge();
                }
		}

		return aResult;
	}

	private Solution _skipCross(final Solution theSoln) throws OperatorException {
        if (mComparator.compare(mHeads[0], theSoln) >= 0) {
            // left side is already after this point, so just return it
            return computeNext();
        }

        // the left head is before the target, so abort the cross product
        mCrossProductIteration.abort();

        // The loop in computeSkipTo then runs _skipMove, which moves the left input to the target
        // before the heads are realigned.
        mState = State.MOVE;

        return null;
	}

    private Solution _skipMove(final Solution theSoln) throws OperatorException {
        if (mComparator.compare(theSoln, mHeads[0]) <= 0) {
            // left side is already at or past this value
            return computeNext();
        }
        // The left input jumps straight to the target; setHead may make it the largest, so the
        // next MOVE round pulls the other inputs up to it.
        final Solution aLeftSkipped = mOperators[0].skipTo(theSoln);
        if (aLeftSkipped == null) {
            return endOfMerge();
        }
        setHead(mHeads, aLeftSkipped, 0);
        // computeNext continues in MOVE, realigning the heads around the new left head.
        return computeNext();
    }

    /**
     * Setting DONE makes later calls of computeNext and computeSkipTo stop at once.
     */
    protected Solution endOfMerge() {
        mState = State.DONE;
        return endOfData();
    }


	/**
	 * Enumerates the cross product of the solutions sharing the fixed join value: index 0 reads
	 * the left input through a plain equi-join key iteration, and each other input is wrapped so
	 * it can be reset.
	 */
	private class InnerCrossProductIteration extends CartesianSolutionIteration implements CrossProductIteration {

        /**
         * Spare heads array that end listeners fill with each input's next-after-last solution; it
         * is nulled once any input is exhausted and swapped with mHeads by finish.
         */
        private Solution[] mNewHeads;

        InnerCrossProductIteration(final int theSolutionSize) {
            final SolutionFactory aFactory = ArraySolution.createSolutionFactory();
            mIterations = new ResetableSolutionIteration[mOperators.length - 1];
            // One output buffer per input, each of theSolutionSize.
            mSolutions = new Solution[mOperators.length];
            mLeftMost = new SimpleEquiJoinKeyIteration(mOperators[0], new CrossProductEndListener(0));
            mSolutions[0] = aFactory.newSolution(theSolutionSize);
            for (int i = 0; i < mIterations.length; i++) {
                final SolutionEquiJoinKeyIteration aIterationSource = new SimpleEquiJoinKeyIteration(mOperators[i + 1], new CrossProductEndListener(i + 1));
                mIterations[i] = new ResetableEquiJoinIteration<>(NaryMergeJoinOp.this.mBuilderFactory, aIterationSource);
                mSolutions[i + 1] = aFactory.newSolution(theSolutionSize);
            }
        }

        @Override
        public void init() {
            mNewHeads = Arrays.copyOf(mHeads, mHeads.length);
        }

        @Override
        public void close() throws OperatorException {
            CloseableCloser aCloser = CloseableCloser.create();

            aCloser.register(mLeftMost);
            for (int i = 0; i < mIterations.length; i++) {
                aCloser.register(mIterations[i]);
            }

            try {
                aCloser.close();
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, OperatorException.class);
                throw new OperatorException(e);
            }
        }

        SolutionEquiJoinKeyIteration getEquiJoinIteration(final int theIndex) {
            if (theIndex == 0) {
                return (SolutionEquiJoinKeyIteration) mLeftMost;
            }
            return ((ResetableEquiJoinIteration<?>) mIterations[theIndex - 1]).getSource();
        }

        public void fixHeads(final Solution[] theHeads) {
            getEquiJoinIteration(0).fixValue(mJoinKey, theHeads[0]);

            for (int i = 0; i < mIterations.length; i++) {
                final ResetableEquiJoinIteration<?> aIteration = (ResetableEquiJoinIteration<?>) mIterations[i];
                final SolutionEquiJoinKeyIteration aSourceIteration = aIteration.getSource();
                aSourceIteration.fixValue(mJoinKey, theHeads[i + 1]);
                // The source is reset after its value is fixed, so the inner iteration starts over
                // for the new join value.
                aIteration.resetSource();
            }
        }

        public boolean finish() {
            // swap in the heads collected during the cross product
            final Solution[] aTmp = mHeads;
            mHeads = mNewHeads;
            mNewHeads = aTmp;
            // The previous heads array becomes the spare for the next cross product; false is
            // returned when a listener nulled the spare because an input ran out.
            return mHeads != null;
        }

        /**
         * Abort the current cross product
         */
        public void abort() {
            // If an input already ran out the spare is null, and skipping the swap keeps mHeads
            // non-null for the skip that follows.
            if (mNewHeads != null) {
                finish();
            }
        }

        private class CrossProductEndListener implements SolutionEquiJoinKeyIteration.IterationListener {
            private final int mOperatorIndex;

            CrossProductEndListener(final int theOpIndex) {
                mOperatorIndex = theOpIndex;
            }

            public void notifyNext(final Solution theNext) {
                /* ignore */
            }

            @Override
            public void notifyEnd(final Solution theNextAfterLast) {
                // A null next-after-last means this input is exhausted, which finish then reports
                // as the end of the merge.
                if (theNextAfterLast == null) {
                    mNewHeads = null;
                }
                else if (mNewHeads != null) {
                    // setHead also updates mLargestOpIndex against the spare array's largest head,
                    // ready for the next MOVE round.
                    setHead(mNewHeads, theNextAfterLast, mOperatorIndex);
                }
            }
        }

    }

	/**
	 * Calls made on the cross product: init once, fixHeads before each CROSS, finish when it is
	 * exhausted, and abort when a skip leaves it early.
	 */
	private static interface CrossProductIteration extends SolutionIteration {
	    void fixHeads(final Solution[] theHeads);

	    void abort();

	    boolean finish();

	    void init();
	}

}
