/*
 * Merges two inputs that are ordered on one join key, driven by a small state machine. INIT goes
 * to MOVE, MOVE goes to CROSS or OUTER, and every state can end in DONE. computeNext and
 * computeSkipTo loop over mState until a handler returns a solution; a null return means the state
 * changed and the loop runs again. MOVE advances whichever head is behind until the heads compare
 * equal. CrossProductIterator then emits every pairing of the matching runs and hands back the
 * solutions that follow them. In outer mode, unmatched lefts are emitted as copies, and once
 * either side runs out the OUTER state emits the rest of the left side.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.filter.Expression;

/**
 * <p>A {@link com.selrobex.drasator.plan.eval.operator.JoinOperator} which performs a merge join between two {@link Operator}s</p>
 */
final class MergeJoinOp extends JoinOp {

    /**
     * All the possible state that the merge join can be in
     *
     */
    private enum MergeState {
        /**
         * An uninitialized state
         */
        INIT,
        /**
         * Skip to the next match between the two sides
         */
        MOVE,
        /**
         * Produce the cross product of the next matching solutions
         */
        CROSS,
        /**
         * Produce the outer join of the next solutions
         */
        OUTER,
        /**
         * Completed
         */
        DONE
    }

    /**
     * Compares solutions only on the join key; it decides matches and which side to advance.
     */
    private final SolutionComparator mComparator;
    private final int mJoinKey;
    private MergeState mState;

    /**
     * The next unconsumed solution on each side; null means that side is exhausted, which ends the
     * MOVE loop.
     */
    private Solution mLeftHead = null;
    private Solution mRightHead = null;

    /**
     * Created once by _init and kept across resets; close releases it.
     */
    private CrossProductIterator mCrossProductIterator;

    private final SolutionSequence.BuilderFactory<?> mBuilderFactory;

    /**
     * Passed only to the inner cross product; it is true unless the caller declares the left key
     * values unique.
     */
    private final boolean mSpool;

    MergeJoinOp(ExecutionContext theContext, Operator theLeft, Operator theRight, int theJoinKey, SolutionSequence.BuilderFactory<?> theBuilderFactory) {
        // An inner join with no condition, whose left is not assumed unique on the key, so
        // spooling is on.
        this(theContext, theLeft, theRight, false, null, theJoinKey, theBuilderFactory);
    }

    MergeJoinOp(ExecutionContext theContext, Operator theLeft, Operator theRight, boolean theOuter, Expression theCondition, int theJoinKey, SolutionSequence.BuilderFactory<?> theBuilderFactory) {
        this(theContext, theLeft, theRight, theOuter, theCondition, theJoinKey, theBuilderFactory, false);
    }

    MergeJoinOp(ExecutionContext theContext,
                Operator theLeft,
                Operator theRight,
                boolean theOuter,
                Expression theCondition,
                int theJoinKey,
                SolutionSequence.BuilderFactory<?> theBuilderFactory,
    		  		boolean theLeftKeyValuesUnique) {
        super(theContext, theLeft, theRight, theOuter, theCondition);

        mJoinKey = theJoinKey;
        mComparator = new SolutionComparator(theJoinKey);

        mState = MergeState.INIT;

        mBuilderFactory = theBuilderFactory;
  	  		// we need to spool to handle the case where left is not unique on the
  	  		// join key
  	  		mSpool = !theLeftKeyValuesUnique;
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        // For example, an outer join on key 3 with no condition prints "MergeJoin(key=3 outer)".
        return "MergeJoin(key=" + mJoinKey + (isOuter() ? " outer" : "") + (mCondition != null ? ", " + mCondition : "") + ")";

    }

    private void nextLeft() throws OperatorException {
        if (!mLeft.hasNext()) {
            mLeftHead = null;
        } else {
            mLeftHead = mLeft.next();
        }
    }

    /**
     * Returns null once the cross is finished, so computeNext loops again and runs MOVE from the
     * restored heads.
     */
    private Solution _nextCross() throws OperatorException {
        if (mCrossProductIterator.hasNext()) {
            return mCrossProductIterator.next();
        } else {
            // we've completed the cross, move up
            finishCross();
            return null;
        }
    }

    private void finishCross() {
        // The iterator's last-read solutions become the new heads; a null here leaves that side
        // exhausted for MOVE.
        mLeftHead = mCrossProductIterator.lastLeft();
        mRightHead = mCrossProductIterator.lastRight();

        mState = MergeState.MOVE;
    }

    /**
     * Used when a skip passes the current cross; unlike finishCross, it keeps an existing head
     * when the iterator has no last solution for that side.
     */
    private void abortCross() {
        final Solution aLastLeft = mCrossProductIterator.lastLeft();
        final Solution aLastRight = mCrossProductIterator.lastRight();

        if (aLastLeft != null) {
            mLeftHead = aLastLeft;
        }

        if (aLastRight != null) {
            mRightHead = aLastRight;
        }

        mState = MergeState.MOVE;
    }

    /**
     * Emits a copy of each remaining left, one per call, and switches to DONE once the left is
     * exhausted.
     */
    private Solution _nextOuter() throws OperatorException {
        if (mLeftHead != null) {
            final Solution aResult = mLeftHead.copy();

            nextLeft();

            return aResult;
        } else {
            mState = MergeState.DONE;
            return endOfData();
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        Solution aResult = null;
        // A do-while loop, so state changes that return null, such as INIT to MOVE, are handled
        // within a single call.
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
        }
        while (aResult == null);
        return aResult;
    }

    private Solution _nextMove() throws OperatorException {
        while (mLeftHead != null && mRightHead != null) {
            final int aCompare = mComparator.compare(mLeftHead, mRightHead);

            if (aCompare == 0) {
                // we've got the same values for both, so we will start the cross
                mState = MergeState.CROSS;
			  				// The cross starts from both equal heads and consumes the runs of
			  				// solutions that share this key.
			  				mCrossProductIterator.init(mJoinKey, mLeftHead, mRightHead);
                return null;
            }
            else if (aCompare == 1) {
                // the left head is greater, we should skip the right
                skipRight(mLeftHead);
            }
            else if (aCompare == -1) {
                // the right head is greater
                if (!isOuter()) {
                    skipLeft(mRightHead);
                } else {
                    // its an outer join and we need to emit the left, then move to the next left
                    final Solution aResult = mLeftHead.copy();

                    nextLeft();

                    return aResult;
                }
            }
        }

        // we exited the loop, either because the left or right is exhausted
        if (isOuter()) {
            mState = MergeState.OUTER;
        } else {
            mState = MergeState.DONE;
        }

        return null;
    }

    private void _init() throws OperatorException {
        // Inner and outer modes get different cross iterators; only the outer one receives the
        // condition and the variable mappings.
        if(mCrossProductIterator == null) {
            if(!mIsOuter) {
                mCrossProductIterator = CrossProductIterator.inner(mLeft, mRight, mJoiner, mBuilderFactory, mSpool);
            }
            else {
                mCrossProductIterator = CrossProductIterator.leftOuter(mLeft, mRight, mJoiner, mCondition, mExecutionContext.getMappings(), mBuilderFactory);
            }
        }
        if (!mLeft.hasNext()) {
            // no left, we should be done
            mState = MergeState.DONE;
        }
        else {
            mLeftHead = skipToSome(mLeft);
            if (mLeftHead == null) {
                mState = MergeState.DONE;
            }
            else {
                // A placeholder head, so the MOVE loop is entered instead of ending at once on a
                // null right; its comparison with the left head decides the first advance.
                mRightHead = new DummySolution();
                mState = MergeState.MOVE;
            }
        }
    }

    private Solution skipToSome(Operator theOp) throws OperatorException {
        return theOp.hasNext() ? theOp.next() : null;
    }

    /**
     * With a null target, this simply takes the next left; otherwise it calls skipTo only when the
     * current left is behind the target, so a left already at or past it is kept.
     */
    private void skipLeft(Solution theRight) throws OperatorException {
        if(theRight == null) {
            mLeftHead = skipToSome(mLeft);
        } else {
            if(mLeftHead == null || mComparator.compare(mLeftHead, theRight) < 0) {
                final Solution aSoln = mLeft.skipTo(theRight);
                if (aSoln == null) {
                    mLeftHead = null;
                } else {
                    mLeftHead = aSoln;
                }
            }
        }
    }

    /**
     * Mirrors skipLeft on the right side, with the left head as the target.
     */
    private void skipRight(Solution theLeft) throws OperatorException {
        if(theLeft == null) {
            mRightHead = skipToSome(mRight);
        } else {
            if(mComparator.compare(mRightHead, theLeft) < 0) {
                final Solution aSoln = mRight.skipTo(theLeft);
                if (aSoln == null) {
                    mRightHead = null;
                } else {
                    mRightHead = aSoln;
                }
            }
        }
    }

    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        Solution aResult = null;
        // Unlike computeNext, the condition is tested first; the handlers return null after a
        // state change, so the loop keeps dispatching.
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

    private Solution _skipCross(Solution theSoln) throws OperatorException {
        // A target at or before the left head is still covered by this cross, so normal output
        // continues.
        if(mComparator.compare(theSoln, mLeftHead) <= 0) {
            return computeNext();
        }
        else {
            // in case the skipTo is to something beyond what we were going to output with a cross product
            abortCross();
        }
        return null;
    }

    private Solution _skipMove(Solution theSoln) throws OperatorException {
        Solution aResult = null;
        // No skip is needed when the target is at or before the current left head; MOVE then
        // proceeds normally.
        if(mLeftHead != null && mComparator.compare(theSoln, mLeftHead) <= 0) {
            aResult = computeNext();
        } else {
            mLeftHead = mLeft.skipTo(theSoln);
            if (mLeftHead == null) {
                // The left has nothing at or after the target, so the loop's next pass returns
                // endOfData.
                mState = MergeState.DONE;
            } else {
                aResult = computeNext();
            }
        }
        return aResult;
    }

    private Solution _skipOuter(Solution theSoln) throws OperatorException {
        Solution aResult = null;

        // The left is positioned at or after the target before its solution is emitted.
        skipLeft(theSoln);

        if (mLeftHead == null && !mLeft.hasNext()) {
            // in either case we are done (e.g. ahead of left, or left exhausted)
            mState = MergeState.DONE;
            return endOfData();
        }

        if (mLeftHead != null) {
            // the skipTo was successful, so the current left is valid for output
            aResult = mLeftHead.copy();
        }

        // Move forward one solution
        nextLeft();

        return aResult;
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();

        // The next call runs _init again, which reads new heads and reuses the existing cross
        // iterator.
        mState = MergeState.INIT;
    }

    @Override
    public void close() {
        super.close();
        // Null when the operator was never evaluated.
        if (mCrossProductIterator != null) {
            mCrossProductIterator.close();
        }
    }
}
