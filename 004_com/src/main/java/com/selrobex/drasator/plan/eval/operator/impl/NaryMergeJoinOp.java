/*
 * Joins several operands that are each sorted on one shared join key: it advances them in step
 * until their current solutions agree on that key, then emits the cross product of every operand's
 * run of solutions with that key value. computeNext and computeSkipTo drive a state machine over
 * mState. INIT reads the first solution of operand 0, MOVE skips lagging operands towards the one
 * with the largest key value, CROSS drains the inner cross-product iterator, and DONE ends the
 * stream. mHeads holds each operand's current solution, while the inner iterator records the
 * solution following each run into a scratch array that is swapped in once the cross product is
 * used up.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.NaryJoinOperator;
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
 * Operator implementation for n-ary merge joins.
 * <p>
 * The join utilises n sorted operators (sorted by some common join key) to compute the result of joining
 * the operators via the join key.
 * </p>
 */
final class NaryMergeJoinOp extends AbstractOperator implements NaryJoinOperator {

    /**
     * The sub-operators that are being merged via the join.
     */
    private final Operator[] mOperators;

    /**
     * The join key.
     */
    private final int mJoinKey;

    /**
     * A buffer of all the looked ahead values.
     */
    private Solution[] mHeads;

    /**
     * The state of the iterator.
     */
    private enum State {
        /**
         * INIT until the first call, MOVE while the heads disagree on the key, CROSS while
         * matching combinations are emitted, DONE once endOfMerge has run, after which every call
         * returns end of data.
         */
        INIT, MOVE, CROSS, DONE
    }

    /**
     * performReset puts this back to INIT, so the next call rebuilds the heads and the
     * cross-product iterator.
     */
    private State mState = State.INIT;

    /**
     * Iteration is focused on the operator with the largest "current" solution.  Until all other operators progress to that point,
     * matching will fail and operators will just skip, the operators themselves only "move" forward
     */
    private int mLargestOpIndex = 0;

    /**
     * The current iteration of the cross product overlapping values.
     */
    private InnerCrossProductIterator mCrossProductIteration;

    /**
     * Builder factory
     */
    private final SolutionSequence.BuilderFactory<?> mBuilderFactory;

    /**
     * Solution factory
     */
    private final SolutionFactory<?> mSolutionFactory;

    /**
     * The set of operand vars.
     */
    private ImmutableSet<Integer> mVars = null;

    NaryMergeJoinOp(ExecutionContext theCxt, Operator[] theOperators, int theJoinKey, SolutionSequence.BuilderFactory<?> theBuilderFactory, SolutionFactory<?> theSolutionFactory) {
        // inherit sort order from the join key
        super(theCxt, SortType.by(theJoinKey));

        mOperators = theOperators;
        mJoinKey = theJoinKey;
        mBuilderFactory = theBuilderFactory;
        mSolutionFactory = theSolutionFactory;
    }

    @Override
    public Operator[] getOperands() {
        return mOperators;
    }

    @Override
    public Set<Integer> getVars() {
        if (mVars == null) {
            // Built once, on first call, as the union of every operand's variables; variables
            // shared by several operands appear once because the result is a set.
            mVars = ImmutableSet.copyOf(Arrays.stream(mOperators).flatMap((theOp) -> theOp.getVars().stream()).collect(Collectors.toList()));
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
        Solution aResult = null;
        // Each branch either yields a solution or changes mState, so the loop repeats until a
        // solution is found or DONE returns end of data.
        while (aResult == null) {
            switch (mState) {
                case INIT:
                    _init();
                    continue;
                case CROSS:
                    aResult = _nextCross();
                    continue;
                case MOVE:
                    _nextMove();
                    continue;
                case DONE:
                    return endOfMerge();
            }
        }
        return aResult;
    }

    private Solution _nextCross() throws OperatorException {
        if (mCrossProductIteration.hasNext()) {
            return mCrossProductIteration.next();
        }
        else if (mCrossProductIteration.finish()) {
            mState = State.MOVE;
            return null;
        }
        else {
            return endOfMerge();
        }
    }

    private void _init() throws OperatorException {
        mHeads = new Solution[mOperators.length];
        // A previous iterator only exists after a reset; it is closed here because a fresh one is
        // built for each start.
        if (mCrossProductIteration != null) {
            mCrossProductIteration.close();
        }
        mCrossProductIteration = new InnerCrossProductIterator();
        // An empty first operand makes the join empty; endOfMerge sets DONE, which computeNext
        // then reports.
        if (!mOperators[0].hasNext()) {
            endOfMerge();
            return;
        }
        Solution aLeftFirst = mOperators[0].next();
        setHead(mHeads, aLeftFirst, 0);
        for (int i = 1; i < mOperators.length; i++) {
            // The other operands get placeholder heads that carry only the width of the first
            // solution; skipRound then skips each one whose head compares below the largest head.
            setHead(mHeads, new DummySolution(aLeftFirst.size()), i);
        }
        // Takes the scratch copy only after all heads are set.
        mCrossProductIteration.init();
        mState = State.MOVE;
    }

    private void _nextMove() throws OperatorException {
        while (mState == State.MOVE) {
            skipRound();
        }
        if (mState == State.CROSS) {
            mCrossProductIteration.fixHeads(mHeads);
        }
    }

    private void skipRound() throws OperatorException {
        boolean aPossibleJoin = true;
        SolutionComparator mComparator = comparator();
        for (int i = 0; i < mOperators.length; i++) {
            // Re-read on every pass because setHead may move mLargestOpIndex when a skip
            // overshoots the target.
            Solution aSkipTarget = mHeads[mLargestOpIndex];
            // Example with head keys [5, 3, 5] and largest index 0: operand 1 is skipped to 5, and
            // if it lands on 5, all heads agree and the state becomes CROSS; if it lands on 7,
            // index 1 becomes largest, operand 2 is then skipped to 7, and another MOVE round
            // follows.
            if (i != mLargestOpIndex && mComparator.compare(mHeads[i], aSkipTarget) < 0) {
                Operator aOp = mOperators[i];
                Solution aOpSolution = aOp.skipTo(aSkipTarget);
                // A null from skipTo is treated as exhaustion of that operand, which ends the
                // whole merge.
                if (aOpSolution == null) {
                    endOfMerge();
                    return;
                }
                else if (setHead(mHeads, aOpSolution, i)) {
                    if (i > 0) {
                        aPossibleJoin = false;
                    }
                }
            }
        }
        // CROSS is chosen only when no skip in this round made an operand after the first the new
        // largest.
        mState = aPossibleJoin ? State.CROSS : State.MOVE;
    }

    /**
     * Stores the head, then reports whether its join value is strictly greater than that of the
     * current largest head in the same array, moving mLargestOpIndex if so; replacing the largest
     * head itself compares it with itself and returns false.
     */
    private boolean setHead(Solution[] theHeads, Solution theHead, int theOpIndex) {
        long aJoinValue = theHead.get(mJoinKey);
        theHeads[theOpIndex] = theHead;
        if (aJoinValue > theHeads[mLargestOpIndex].get(mJoinKey)) {
            mLargestOpIndex = theOpIndex;
            return true;
        }
        return false;
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public void close() throws OperatorException {
        super.close();
        // The inner iterator is closed before the operands, and any failure other than
        // OperatorException is wrapped so callers only see OperatorException.
        try {
            if (mCrossProductIteration != null) {
                mCrossProductIteration.close();
            }
            for (Operator aOp : mOperators) {
                aOp.close();
            }
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
    }

    /**
     * Works like computeNext, but first moves operand 0 forward when its head is below theSoln, so
     * matching resumes from that point.
     */
    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        Solution aResult = null;
        while (aResult == null) {
            switch (mState) {
                case INIT:
                    _init();
                    continue;
                case CROSS:
                    aResult = _skipCross(theSoln);
                    continue;
                case MOVE:
                    aResult = _skipMove(theSoln);
                    continue;
                case DONE:
                    return endOfMerge();
            }
        }
        return aResult;
    }

    private Solution _skipCross(Solution theSoln) throws OperatorException {
        // A run whose key is not below the target may keep emitting; otherwise the cross product
        // is abandoned and the recorded next heads are taken over before moving on.
        if (comparator().compare(mHeads[0], theSoln) >= 0) {
            return computeNext();
        }
        mCrossProductIteration.abort();
        mState = State.MOVE;
        return null;
    }

    private Solution _skipMove(Solution theSoln) throws OperatorException {
        if (comparator().compare(theSoln, mHeads[0]) <= 0) {
            return computeNext();
        }
        // Only operand 0 is skipped directly; the MOVE rounds inside computeNext then bring the
        // other operands up to its new head.
        Solution aLeftSkipped = mOperators[0].skipTo(theSoln);
        if (aLeftSkipped == null) {
            return endOfMerge();
        }
        setHead(mHeads, aLeftSkipped, 0);
        return computeNext();
    }

    /**
     * Records DONE so later calls and skips return end of data without touching the operands
     * again.
     */
    private Solution endOfMerge() {
        mState = State.DONE;
        return endOfData();
    }

    /**
     * The old cross-product iterator is not closed here; _init closes it on the next call.
     */
    protected void performReset() throws OperatorException {
        for (Operator aOp : mOperators) {
            aOp.reset();
        }
        mHeads = new Solution[mOperators.length];
        mLargestOpIndex = 0;
        mState = State.INIT;
    }

    /**
     * Iterates the cross product of the operands' solutions that share the current join value.
     */
    final private class InnerCrossProductIterator extends CartesianSolutionIterator {

        /**
         * The scratch array. This isn't the {@link #mHeads} of the outer because we might not be done
         * with the heads, in the case that some matching rows overlap.
         */
        private Solution[] mNewHeads;

        /**
         * Operand 0 feeds the leftmost side directly, while each remaining operand i gets a
         * resettable iterator at slot i-1; every source reports the end of its run through a
         * listener that carries its operand index.
         */
        InnerCrossProductIterator() {
            super(mSolutionFactory);
            mIterations = new ResetableSolutionIterator[mOperators.length - 1];
            mLeftMost = new SimpleEquiJoinKeyIterator(mOperators[0], new CrossProductEndListener(0));
            for (int i = 0; i < mIterations.length; i++) {
                SolutionEquiJoinKeyIterator aIterationSource = new SimpleEquiJoinKeyIterator(mOperators[i + 1], new CrossProductEndListener(i + 1));
                mIterations[i] = new ResetableEquiJoinIterator(mBuilderFactory, aIterationSource);
            }
            initCartesian(Lists.transform(Arrays.asList(mOperators), (theOperator) -> theOperator.getVars()));
        }

        public void init() {
            // The scratch copy lets the listeners record next heads without disturbing mHeads,
            // which the running cross product still uses.
            mNewHeads = Arrays.copyOf(mHeads, mHeads.length);
        }

        void fixHeads(Solution[] theHeads) {
            ((SolutionEquiJoinKeyIterator) mLeftMost).fixValue(mJoinKey, theHeads[0]);
            for (int i = 0; i < mIterations.length; i++) {
                ResetableEquiJoinIterator<?> aIteration = (ResetableEquiJoinIterator<?>) mIterations[i];
                SolutionEquiJoinKeyIterator aSourceIteration = (SolutionEquiJoinKeyIterator) aIteration.getSource();
                aSourceIteration.fixValue(mJoinKey, theHeads[i + 1]);
                aIteration.resetSource();
            }
            startCartesian();
        }

        /**
         * Swaps the arrays so the recorded next heads become current and the old array becomes
         * scratch; a null scratch array, left by a source that ran out, ends the merge.
         */
        public boolean finish() {
            Solution[] aTmp = mHeads;
            mHeads = mNewHeads;
            mNewHeads = aTmp;
            return mHeads != null;
        }

        void abort() {
            if (mNewHeads != null) {
                finish();
            }
        }

        private class CrossProductEndListener implements SolutionEquiJoinKeyIterator.IterationListener {

            private final int mOperatorIndex;

            CrossProductEndListener(int theOpIndex) {
                mOperatorIndex = theOpIndex;
            }

            @Override
            public void notifyNext(Solution theNext) {
            }

            @Override
            public void notifyEnd(Solution theNextAfterLast) {
                // A null after-last solution cancels the scratch array; once it is null, later run
                // ends in the same round are ignored.
                if (theNextAfterLast == null) {
                    mNewHeads = null;
                }
                else if (mNewHeads != null) {
                    setHead(mNewHeads, theNextAfterLast, mOperatorIndex);
                }
            }
        }
    }
}
