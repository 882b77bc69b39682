package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.base.Throwables;

/**
 * <p>
 * A simple Loop Join implementation which assumes that the join flows are NOT ordered.
 * </p>
 * <p>
 * <p>
 * The sizing properties of the left and right sides are unknown, so we know nothing regarding which input will be the larger. Therefore, the default behavior
 * of this join is to take the right side as the outer loop, and the left as the inner loop.
 * <p>
 * The algorithm works by:
 * <ul>
 * <li>Consume all of the input from the (right) outer loop, storing that in a list.
 * <li>Then read ONE solution out of the inner loop and join it against every solution in the list.
 * <ul>
 * <li>if the outer join pattern, keep track of if anything has joined, and if not, return the left side (corresponding to the current right being looked at)
 * </ul>
 * <li>Go back to the beginning of the list of right side solutions and continue until the left side is depleted.
 * </ul>
 */
final class MaterializedLoopJoin extends JoinOp {

    /**
     * The current left solution
     */
    private Solution mCurrLeft = null;

    /**
     * If the current left was added
     */
    private boolean mLeftWasAdded = false;

    /**
     * The iterator over the right side for the current left solution
     */
    private Iteration<Solution, OperatorException> mRightIter;

    /**
     * A list of the solutions from the right side
     */
    private SolutionSequence mRightList;

    /**
     * The supplier of builders to create additional materialized intermediate results
     */
    private final SolutionSequence.BuilderFactory<?> mBuilderSupplier;

    /**
     * The right side is materialized lazily, on the first computeNext or computeSkipTo call rather
     * than in the constructor.
     */
    private boolean needsInit = true;
    /**
     * Set when outer() hands back the current left unmatched. The next call must advance the left
     * side before joining again, because advancing earlier would replace the solution just
     * returned.
     */
    private boolean needsLeftIncAfterOuter = false;

    /**
     * Create a new inner loop join.
     *
     * @param theExecutionContext the solution and driver information
     * @param theLeft             the left side arg
     * @param theRight            the right side arg
     * @param theBuilderProvider  the factory of builders used to materialize the right side
     */
    MaterializedLoopJoin(final ExecutionContext theExecutionContext,
                         final Operator theLeft,
                         final Operator theRight,
                         SolutionSequence.BuilderFactory<?> theBuilderProvider) {
        this(theExecutionContext, theLeft, theRight, false, null, theBuilderProvider);
    }

    /**
     * Create a new loop join (standard or outer)
     *
     * @param theExecutionContext the solution and driver information
     * @param theLeft             the left side arg
     * @param theRight            the right side arg
     * @param theOuter            if this is an outer loop join
     * @param theCondition        the optional join condition
     * @param theBuilderProvider  the factory of builders used to materialize the right side
     */
    MaterializedLoopJoin(final ExecutionContext theExecutionContext,
                         final Operator theLeft,
                         final Operator theRight,
                         boolean theOuter,
                         final Expression theCondition,
                         SolutionSequence.BuilderFactory<?> theBuilderProvider) {
        super(theExecutionContext, theLeft, theRight, theOuter, theCondition);
        mBuilderSupplier = theBuilderProvider;
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "LoopJoin" + (isOuter() ? "(outer=true" + (mCondition != null ? ", " + mCondition : "") + ")" : "");
    }

    @Override
    public void close() throws OperatorException {
        try {
            super.close();
        } finally {
            cleanup();
        }
    }

    /**
     * Closes the right iteration and the materialized right list. Both fields are cleared only
     * when closing succeeds, and any failure surfaces as an OperatorException.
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
     * Moves to the next left solution with positive multiplicity, skipping zero-multiplicity ones,
     * and returns false when the left side has none left. It also clears the match flag so each
     * left solution gets its own outer check.
     */
    private boolean nextLeft() throws OperatorException {
        mLeftWasAdded = false;
        mCurrLeft = null;

        while (getLeftArg().hasNext()) {
            final Solution aSoln = getLeftArg().next();

            // A zero-multiplicity solution that is also the last one leaves no current left.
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
        } else if (needsLeftIncAfterOuter) {
            nextLeft();
            mRightIter = mRightList.iteration();
            needsLeftIncAfterOuter = false;
        }

        if (mCurrLeft == null) {
            return endOfData();
        }

        while (mCurrLeft.getMultiplicity() > 0) {
            Solution aRightEntry = mRightIter.hasNext() ? mRightIter.next() : null;

            // mSolution is a reused buffer and is returned as is. The join condition is only
            // evaluated for outer joins.
            if (aRightEntry != null && mSolution.join(mCurrLeft, aRightEntry) &&
                (!mIsOuter || (mCondition == null || canAdd(mSolution)))) {
                mLeftWasAdded = true;
                return mSolution;
            }

            // The right side is not yet exhausted for this left, so scanning continues.
            if (mRightIter.hasNext()) {
                continue;
            } else {
                mRightIter.close();
            }

            // For an outer join where no right solution matched this left, the left is returned
            // alone and the advance happens on the next call.
            if (!mLeftWasAdded && isOuter()) {
                return outer();
            }

            if (!nextLeft()) {
                break;
            }

            // Restart the scan over the materialized right side for the new left.
            mRightIter = mRightList.iteration();
        }

        // Make sure to cleanup our resources
        cleanup();

        return endOfData();
    }

    private void init() throws OperatorException {
        // The right side is materialized only when no right iterator exists yet, and each solution
        // is stored as a copy.
        if (mRightIter == null) {
            final SolutionSequence.Builder aBuilder = mBuilderSupplier.get();

            try {
                while (mRight.hasNext()) {
                    aBuilder.add(mRight.next().copy());
                }

                mRightList = aBuilder.build();

            } finally {
                // The builder is closed even if build fails.
                aBuilder.close();
            }
            mRightIter = mRightList.iteration();
        }

        // An empty left side leaves mCurrLeft null, so computeNext ends at once.
        if (mCurrLeft == null) {
            if (getLeftArg().hasNext()) {
                nextLeft();
            }
        }
    }

    /**
     * Outer pattern.
     *
     * @return the current left solution, returned without a match
     */
    private Solution outer() throws OperatorException {
        mLeftWasAdded = false;
        final Solution aResult = mCurrLeft;
        needsLeftIncAfterOuter = true;

        return aResult;
    }

    @Override
    protected Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        if (needsInit) {
            needsInit = false;
            init();
        }

        // The left side is skipped only when the current left is behind the target. Otherwise
        // computeNext continues from the current position.
        if (mCurrLeft == null || comparator().compare(mCurrLeft, theSoln) < 0) {
            mCurrLeft = mLeft.skipTo(theSoln);

            if (mCurrLeft == null) {
                return endOfData();
            }

            // now clean up the right side and prep for next
            mRightIter.close();
            mRightIter = mRightList.iteration();
            mLeftWasAdded = false;
        }

        final Solution aSkipped = computeNext();
        return aSkipped;
    }

    /**
     * Rewinds the left side but keeps the materialized right list, only restarting its iteration.
     */
    protected void performReset() throws OperatorException {
        mLeft.reset();

        mCurrLeft = null;
        mLeftWasAdded = false;
        needsLeftIncAfterOuter = false;

        if (mLeft.hasNext()) {
            nextLeft();
        }

        if (mRightList != null) {
            mRightIter = mRightList.iteration();
        }
        else {
            mRight.reset();
            needsInit = true;
        }
    }
}
