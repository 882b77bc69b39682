/*
 * Joins any number of operand streams, each sorted on one join key, in a single merge pass.
 * computeNext and computeSkipTo drive a state machine. INIT reads the first solution of operand 0.
 * MOVE skips lagging operands up to the largest current head until a round ends with no later
 * operand overtaking it. CROSS lets an inner Cartesian iterator emit the product of the runs
 * carrying that key value. While a product runs, end listeners record each operand's next solution
 * in a second heads array, which finish() swaps in before the next MOVE round.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.NaryJoinOperator;
import com.selrobex.drasator.plan.eval.operator.NaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * MultiJoin via nested MergeJoins.
 * <p>
 * The difference to a right-deep tree of merge joins is that this operation can simultaneously
 * match several join candidates in a single step (while the same can be achieved in a join tree
 * by resetting the complete right side after a table hit, but the reset could lead to a lot
 * of useless work in case of long nested list caused by other variables.
 *
 */
final class NaryMergeJoinOp extends AbstractOperator implements NaryJoinOperator {
    /**
     * Phases of the merge: INIT has read no input yet, MOVE aligns the heads, CROSS emits the
     * product of the current runs, and DONE has reached the end.
     */
    private enum State {
        INIT, MOVE, CROSS, DONE
    }

    /**
     * The operands; their order fixes the head indices, and operand 0 is both the leftmost
     * Cartesian input and the only operand computeSkipTo advances directly.
     */
    private final Operator[] mOperators;

    private final int mJoinKey;

    /**
     * Current head solution of each operand, indexed like mOperators; when a product finishes it
     * is swapped with the array the end listeners filled.
     */
    private Solution[] mHeads; // TODO: internal buffer to seek?

    private State mState = State.INIT;

    /**
     * Index in mHeads of the head with the largest join value; ties keep the earlier index because
     * setHead only moves it on a strictly larger value.
     */
    private int mLargestOpIndex = 0;

    private InnerCrossProductIterator mCrossProductIteration;

    private final SolutionSequence.BuilderFactory<?> mBuilderFactory;

    private final SolutionFactory<?> mSolutionFactory;

    private ImmutableSet<Integer> mVars = null;

    NaryMergeJoinOp(final ExecutionContext theCxt,
                    final Operator[] theOperators,
                    final int theJoinKey,
                    final SolutionSequence.BuilderFactory<?> theBuilderFactory,
                    final SolutionFactory<?> theSolutionFactory) {
        super(theCxt, SortType.by(theJoinKey));
        mOperators = theOperators;
        mJoinKey = theJoinKey;
        mBuilderFactory = theBuilderFactory;
        mSolutionFactory = theSolutionFactory;
    }

    @Override
    public NaryOperator copyForArguments(final Operator... theArguments) {
        // The copy starts in INIT with no heads; only the join key and the two factories carry
        // over to the new operands.
        return new NaryMergeJoinOp(mExecutionContext, theArguments, mJoinKey, mBuilderFactory, mSolutionFactory);
    }

    @Override
    public Operator[] getOperands() {
        return mOperators;
    }

    @Override
    public Set<Integer> getVars() {
        // Computed once and cached; ImmutableSet collapses a variable that several operands share
        // into one entry.
        if (mVars == null) {
            mVars = ImmutableSet.copyOf(
                    Arrays.stream(mOperators)
                          .flatMap(theOp -> theOp.getVars().stream())
                          .collect(Collectors.toList())
            );
        }
        return mVars;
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
        // Each branch either changes mState and loops, or returns; a null from _nextCross means a
        // product just finished and control goes back through MOVE.
        NEXT:
        while (true) {
            switch (mState) {
                case INIT:
                    _init();
                    continue NEXT;
                case MOVE:
                    _nextMove();
                    continue NEXT;
                case CROSS:
                    Solution aResult = _nextCross();
                    if (aResult != null) {
                        return aResult;
                    } else {
                        continue NEXT;
                    }
                case DONE:
                    return endOfMerge();
            }
        }
    }

    private Solution _nextCross() throws OperatorException {
        // When the product is exhausted, finish() swaps in the heads recorded by the end
        // listeners; a false result means an operand ran out, so the merge ends.
        if (mCrossProductIteration.hasNext()) {
            return mCrossProductIteration.next();
        } else if (mCrossProductIteration.finish()) {
            mState = State.MOVE;
            return null;
        } else { // all done
            return endOfMerge();
        }
    }

    private void _init() throws OperatorException {
        // A fresh heads array and cross iterator let a reset start over; the old cross iterator is
        // closed before a new one is bound to the same operands.
        mHeads = new Solution[mOperators.length];
        if (mCrossProductIteration != null) {
            mCrossProductIteration.close();
        }
        mCrossProductIteration = new InnerCrossProductIterator();

        // An empty operand 0 means no join result at all; endOfMerge sets DONE, so the caller's
        // loop returns end of data.
        if (!mOperators[0].hasNext()) {
            endOfMerge();
            return;
        }

        Solution aLeftFirst = mOperators[0].next();

        setHead(mHeads, aLeftFirst, 0);
        for (int i =1; i< mOperators.length; i++) {
            // The other operands get DummySolution heads as wide as operand 0's first solution, so
            // every slot of mHeads is non-null for the comparisons in skipRound.
            setHead(mHeads, new DummySolution(aLeftFirst.size()), i);
        }
        // Copies the heads into the array the end listeners update during the first product.
        mCrossProductIteration.init();

        mState = State.MOVE;
    }

    private void _nextMove() throws OperatorException {
        // skipRound can also set DONE when an operand is exhausted, which ends this loop without
        // starting a product.
        while (mState == State.MOVE) { // skipRound may switch the state
            skipRound();
        }
        if (mState == State.CROSS) {
            // Pins each Cartesian input to its own head's key value before the product starts.
            mCrossProductIteration.fixHeads(mHeads);
        }
    }

    // is called once to skip any unmatching elements and immediately after a
    // crossproduct iteration
    private void skipRound() throws OperatorException {
        boolean aPossibleJoin = true;
        SolutionComparator mComparator = comparator();

        for (int i = 0; i < mOperators.length; i++) {
            // Read inside the loop because setHead may move mLargestOpIndex mid-round, so later
            // operands chase the new maximum. Example: join values [4, 2, 6] with largest index 2:
            // operand 0 skips toward 6 and lands on 8, which becomes the target; operands 1 and 2
            // are then skipped toward 8.
            Solution aSkipTarget = mHeads[mLargestOpIndex];
            if (i != mLargestOpIndex && mComparator.compare(mHeads[i], aSkipTarget) < 0) {
                Operator aOp = mOperators[i];
                Solution aOpSolution = (Solution) aOp.skipTo(aSkipTarget);
                // A null skip result means this operand has nothing at or after the target, so no
                // further join result can exist.
                if (aOpSolution == null) {
                    endOfMerge();
                    return;
                }
                // no join is possible in this round once a skipped operator moved past the largest head
                if (setHead(mHeads, aOpSolution, i)) {
                    if (i > 0) {
                        aPossibleJoin = false;
                    }
                }
            }
        }
        // A failed round stays in MOVE, and _nextMove runs another skipRound against the new
        // largest head.
        mState = aPossibleJoin ? State.CROSS : State.MOVE;
    }

    /**
     * Stores the head, then moves mLargestOpIndex to this operand and returns true only when its
     * join value strictly exceeds the current largest. In _init, operand 0 is compared with
     * itself, so that call returns false.
     */
    private boolean setHead(Solution[] theHeads, Solution theHead, int theOpIndex) {
        long aJoinValue;
        aJoinValue = theHead.get(mJoinKey);
        theHeads[theOpIndex] = theHead;
        if (aJoinValue > theHeads[mLargestOpIndex].get(mJoinKey)) {
            mLargestOpIndex = theOpIndex;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public void close() throws OperatorException {
        super.close();
        // The cross iterator is closed before the operands. An OperatorException is rethrown as
        // is, and any other exception is wrapped in one.
        try {
            if (mCrossProductIteration != null) {
                mCrossProductIteration.close();
            }
            for (Operator aOp : mOperators) {
                aOp.close();
            }
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
    }

    @Override
    public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        NEXT:
        while (true) {
            // Same state machine as computeNext, except that MOVE and CROSS first compare the
            // target with operand 0's head before handing back to computeNext.
            switch (mState) {
                case INIT:
                    _init();
                    continue NEXT;
                case MOVE:
                    Solution aResult = _skipMove(theSoln);
                    if (aResult != null) {
                        return aResult;
                    } else {
                        continue NEXT;
                    }
                case CROSS:
                    aResult = _skipCross(theSoln);
                    if (aResult != null) {
                        return aResult;
                    } else {
                        continue NEXT;
                    }

                case DONE:
                    return endOfMerge();
            }
        }
    }

    private Solution _skipCross(Solution theSoln) throws OperatorException {
        // When operand 0's head is already at or past the target, the current product still
        // qualifies and continues; otherwise the product is abandoned and MOVE advances operand 0.
        if (comparator().compare(mHeads[0], theSoln) >= 0) {
            return computeNext();
        } else {
            // abort() swaps in the recorded heads, so the next MOVE round starts from the
            // positions after the abandoned runs.
            mCrossProductIteration.abort();
            mState = State.MOVE;
            return null;
        }
    }

    private Solution _skipMove(Solution theSoln) throws OperatorException {
        // A target at or before operand 0's head needs no skipping, and computeNext resumes the
        // normal merge.
        if (comparator().compare(theSoln, mHeads[0]) <= 0) {
            return computeNext();
        } else {
            // Only operand 0 is skipped directly; the MOVE rounds that computeNext then runs pull
            // the other operands up to its new head.
            Solution aLeftSkipped = (Solution) mOperators[0].skipTo(theSoln);
            if (aLeftSkipped == null) {
                return endOfMerge();
            } else {
                setHead(mHeads, aLeftSkipped, 0);
                return computeNext();
            }
        }
    }

    /**
     * Each terminal path goes through here, so mState becomes DONE and any later computeNext or
     * computeSkipTo call returns end of data at once.
     */
    private Solution endOfMerge() {
        mState = State.DONE;
        return (Solution) endOfData();
    }

    @Override
    protected void performReset() throws OperatorException {
        for (Operator aOp : mOperators) {
            aOp.reset();
        }
        mHeads = new Solution[mOperators.length];
        mLargestOpIndex = 0;
        mState = State.INIT;
    }

    /**
     * Cartesian iterator over the runs of equal join value in each operand. Operand 0 is the
     * leftmost input, and the others are wrapped in resettable iterators so they can be reset
     * between products.
     */
    private final class InnerCrossProductIterator extends CartesianSolutionIterator {
        private Solution[] mNewHeads;

        @SuppressWarnings("unchecked")
        InnerCrossProductIterator() {
            super(mSolutionFactory);
            // One resettable iteration for each operand after the first; operand 0 is kept apart
            // as mLeftMost.
            mIterations = new ResetableSolutionIterator[mOperators.length - 1];
            // fix leftmost iteration to first operator
            mLeftMost = new SimpleEquiJoinKeyIterator(mOperators[0], new CrossProductEndListener(0));

            for (int i = 0; i < mIterations.length; i++) {
                SolutionEquiJoinKeyIterator aIterationSource =
                        new SimpleEquiJoinKeyIterator(mOperators[i + 1], new CrossProductEndListener(i + 1));
                mIterations[i] = new ResetableEquiJoinIterator(mBuilderFactory, aIterationSource);
            }
            initCartesian(Lists.transform(Arrays.asList(mOperators), Operator::getVars));
        }

        public void init() {
            // Starts the second heads array as a copy, so an operand whose run never reports an
            // end keeps its current head.
            mNewHeads = Arrays.copyOf(mHeads, mHeads.length);
        }

        void fixHeads(Solution[] theHeads) {
            ((SolutionEquiJoinKeyIterator) mLeftMost).fixValue(mJoinKey, theHeads[0]);
            // Each source is fixed to its own head's key value and reset before startCartesian
            // begins the product.
            for (int i = 0; i < mIterations.length; i++) {
                ResetableEquiJoinIterator<?> aIteration = (ResetableEquiJoinIterator) mIterations[i];

                @SuppressWarnings("unchecked")
                SolutionEquiJoinKeyIterator aSourceIteration = (SolutionEquiJoinKeyIterator) aIteration.getSource();
                aSourceIteration.fixValue(mJoinKey, theHeads[i + 1]);
                aIteration.resetSource();
            }
            startCartesian();
        }

        public boolean finish() {
            // Swaps rather than copies: the recorded next heads become current and the old array
            // is reused; the result is false when a listener found an operand exhausted.
            Solution[] aTmp = mHeads;
            mHeads = mNewHeads;
            mNewHeads = aTmp;
            return mHeads != null;
        }

        /**
         * aborts an ongoing iteration in the correct way, keeping the table intact
         * after the skip
         */
        void abort() {
            // Finishes only when no operand has been found exhausted; otherwise mNewHeads stays
            // null and nothing is swapped.
            if (mNewHeads != null) { // tableskip yielded no new hit yet, finishable
                finish();
            }
        }

        /**
         * Receives the end of each operand's run and records where that operand continues in
         * mNewHeads.
         */
        private class CrossProductEndListener implements SolutionEquiJoinKeyIterator.IterationListener {
            private final int mOperatorIndex;

            CrossProductEndListener(final int theOpIndex) {
                mOperatorIndex = theOpIndex;
            }

            @Override
            public void notifyNext(final Solution theNext) {
                // no - op
            }

            @Override
            public void notifyEnd(final Solution theNextAfterLast) {
                // A null next solution means the operand is exhausted: mNewHeads is dropped so
                // finish() ends the merge, and any later end notices are ignored.
                if (theNextAfterLast == null) {
                    mNewHeads = null;
                } else if (mNewHeads != null) {
                    setHead(mNewHeads, theNextAfterLast, mOperatorIndex);
                }
            }
        }
    }
}
