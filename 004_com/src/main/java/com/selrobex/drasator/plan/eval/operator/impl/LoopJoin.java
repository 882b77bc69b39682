package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Collections;

/**
 * A loop join which uses the sort key of the outer (left) results to skip
 * ahead on the inner where possible.
 */
final class LoopJoin extends JoinOp {

    /**
     * The inner skip target
     */
    private final Solution mSkipTarget;

    /**
     * The last left (outer) we saw
     */
    private Solution mCurrLeft = null;

    /**
     * Was the current outer added?
     */
    private boolean mLeftWasAdded = false;

    /**
     * The key used to skip inner if possible
     */
    private final int mRightSortKey;

    /**
     * The value of the outer key skip target
     */
    private long mRightSortValue = 0L;

    /**
     * Have we skipped to the first available solution on the inner yet?
     */
    private boolean mRightWasSkipped;

    /**
     * Was the inner sorted in the same way as the outer?
     */
    private final boolean mRightCompatibleSort;

    /**
     * Create a new {@link LoopJoin}
     *
     * @param theExecutionContext the context
     * @param theLeft        the outer
     * @param theRight        the inner
     */
    LoopJoin(final ExecutionContext theExecutionContext,
                 final Operator theLeft,
                 final Operator theRight) {
        this(theExecutionContext, theLeft, theRight, false, null);
    }

    /**
     * Create a new {@link LoopJoin}
     *
     * @param theExecutionContext the context
     * @param theLeft        the outer
     * @param theRight        the inner
     * @param theOuter       is this an optional join?
     * @param theCondition   the expression in the join or null if this is a regular join
     */
    LoopJoin(final ExecutionContext theExecutionContext,
                 final Operator theLeft,
                 final Operator theRight,
                 final boolean theOuter,
                 final Expression theCondition) {
        super(theExecutionContext, theLeft, theRight, theOuter, theCondition);

        mRightSortKey = theRight.getSortType().getSingleSortKey();
        mRightCompatibleSort = theRight.getSortType().isSorted() && mRightSortKey == theLeft.getSortType().getSingleSortKey();
        mSkipTarget = mRightSortKey >= 0 ? theExecutionContext.getSolutionFactory().variables(Collections.singleton(mRightSortKey))
                                                         .newSolution()
                : null;
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "LoopJoin" +
                (isOuter() ? "(outer=true" + (mCondition != null ? ", " + mCondition : "") + ")" : "");
    }

    /**
     * Move to the next left operand (outer)
     *
     * @param theSkipTarget the sort key value to skip the outer to, or 0 to not skip
     * @return true if there was an outer
     * @throws OperatorException if reading the operands fails
     */
    private boolean nextLeft(final long theSkipTarget) throws OperatorException {
        Solution aResult = null;
        mLeftWasAdded = false;
        mRightWasSkipped = false;

        if (isOuter()) {
            aResult = mLeft.hasNext() ? mLeft.next() : null;
        }

        // don't skip outer if unnecessary or outer is exhausted
        if (aResult == null && theSkipTarget != 0L && mLeft.hasNext()
                && mCurrLeft.get(mRightSortKey) != mLeft.peek().get(mRightSortKey)) {
            mSkipTarget.set(mRightSortKey, theSkipTarget);
            aResult = mLeft.skipTo(mSkipTarget);
        }
        for (; aResult == null && mLeft.hasNext(); aResult = mLeft.next());

        mCurrLeft = aResult;

        final boolean aFound = mCurrLeft != null;
        if (aFound) {
            mRight.reset();
            if (mRightSortKey >= 0) {
                mRightSortValue = mCurrLeft.get(mRightSortKey);
            }
        }

        return aFound;
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if (mCurrLeft == null && !nextLeft(0L)) {
            return endOfData();
        }

        Solution aRightEntry = null;
        while (true) {
            // try and skip right using current leftkey if allowed
            if (mRightSortValue != 0L && !mRightWasSkipped) {
                mRightWasSkipped = true;
                mSkipTarget.set(mRightSortKey, mRightSortValue);
                aRightEntry = mRight.skipTo(mSkipTarget);
            }
            else {
                aRightEntry = mRight.hasNext() ? mRight.next() : null;
            }

            if (aRightEntry != null) {
                final Solution aJoined = join(mCurrLeft, aRightEntry);
                if (aJoined != null) {
                    mLeftWasAdded = true;
                    return aJoined;
                }
            }

            if (aRightEntry == null || mRightSortValue != 0L && aRightEntry.get(mRightSortKey) != mRightSortValue) {
                // no more in right compatible with left or right side exhausted
                if (!mLeftWasAdded && isOuter()) {
                    final Solution aResult = outer();

                    return aResult;
                }

                if (!nextLeft(mRightCompatibleSort && aRightEntry != null ? aRightEntry.get(mRightSortKey) : 0)) {
                    return endOfData();
                }
            }
        }
    }

    /**
     * Handle the outer case.
     *
     * @return the outer solution to return
     * @throws OperatorException
     */
    private Solution outer() throws OperatorException {
        final Solution aResult = mCurrLeft;
        mCurrLeft = null;

        return aResult;
    }

    @Override
    protected Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        mLeftWasAdded = false;
        mRightWasSkipped = false;
        mCurrLeft = mLeft.skipTo(theSoln);
        if (mCurrLeft == null) {
            return endOfData();
        }

        mRight.reset();
        if (mRightSortKey >= 0) {
            mRightSortValue = mCurrLeft.get(mRightSortKey);
        }
        return computeNext();
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();

        mCurrLeft = null;
    }
}
