package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;

/**
 * An inefficient but general implementation of a Join operator.
 *
 */
final class LoopJoin extends JoinOp {

    private Solution mCurrLeft = null;
    private boolean mLeftWasAdded = false;
    private final int mRightSortKey;
    private long mRightSortValue = 0;
    private final Solution mSkipTarget;
    private boolean mRightWasSkipped;
    private final boolean mRightCompatibleSort;

    /**
     * Create a new join
     */
    LoopJoin(ExecutionContext theExecutionContext, Operator theLeft, Operator theRight) {
        this(theExecutionContext, theLeft, theRight, false, null);
    }

    /**
     * Create a new join
     */
    LoopJoin(ExecutionContext theExecutionContext, Operator theLeft, Operator theRight, final boolean theOuter, final Expression theCondition) {
        super(theExecutionContext, theLeft, theRight, theOuter, theCondition);
        mRightSortKey = theRight.getSortType().getSingleSortKey();
        mRightCompatibleSort = theRight.getSortType().isSorted() && mRightSortKey == theLeft.getSortType().getSingleSortKey();
        mSkipTarget = theExecutionContext.newSolution();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "LoopJoin" + (isOuter() ? "(outer=true" + (mCondition != null ? ", " + mCondition : "") +  ")" : "");
    }

    private boolean nextLeft(final long theSkipTarget) throws OperatorException {
        Solution aResult = null;
        mLeftWasAdded = false;
        mRightWasSkipped = false;

        if (isOuter()) {
            aResult = mLeft.hasNext() ? mLeft.next() : null;
        }

        // if sorted, try a skip with this sort value
        if (aResult == null && theSkipTarget != 0 && mLeft.hasNext() &&
            mCurrLeft.get(mRightSortKey) != mLeft.peek().get(mRightSortKey)) {

                // select the next value, prefering a skip
                mSkipTarget.set(mRightSortKey, theSkipTarget);
                aResult = mLeft.skipTo(mSkipTarget);
        }

        // just see if there are any more
        while (aResult == null && mLeft.hasNext()) {
            aResult = mLeft.next();
        }

        // set the current left argument
        mCurrLeft = aResult;
        boolean aFound = mCurrLeft != null;

        // if we found match, reset the right and read in the sort value
        if (aFound) {
            mRight.reset();
            if (mRightSortKey >= 0) {
                mRightSortValue = mCurrLeft.get(mRightSortKey);
            }
        }
        return aFound;
    }

    protected Solution computeNext() throws OperatorException {

        // if no left argument, try to find one.  If not found, return null
        if (mCurrLeft == null && !nextLeft(0)) {
            return endOfData();
        }

        Solution aRightEntry = null;

        // loop / loop / loop
        while (true) {

            // see if we should read the right, favoring a skip
            if (mRightSortValue != 0 && !mRightWasSkipped) {
                mRightWasSkipped = true;
                mSkipTarget.set(mRightSortKey, (long) mRightSortValue);
                aRightEntry = mRight.skipTo(mSkipTarget);
            }
            else {
                aRightEntry = mRight.hasNext() ? mRight.next() : null;
            }

            // if a solution is found
            if (aRightEntry != null) {
                if (mSolution.join(mCurrLeft, aRightEntry)) {
                    if (!mIsOuter || (mCondition == null || canAdd(mSolution))) {
                        mLeftWasAdded = true;
                        return mSolution;
                    }
                }
            }

            // if the right is exhausted, or it is sorted and its sort value has changed,
            // move on to the next left
            if (aRightEntry == null ||
                (mRightSortValue != 0 && aRightEntry.get(mRightSortKey) != mRightSortValue)) {

                // if we are an outer, and never added, return an outer
                if (!mLeftWasAdded && isOuter()) {
                    return outer();
                }

                // if we cannot find the next one, then finish
                if (!nextLeft(mRightCompatibleSort && aRightEntry != null ?
                              aRightEntry.get(mRightSortKey) : 0)) {
                    return endOfData();
                }
            }

            // else, well just keep looping.  RightEntry was non-null and the sort values were the same
        }
    }

    private Solution outer() throws OperatorException {
        Solution aResult = mCurrLeft;
        mCurrLeft = null;
        return aResult;
    }

    @Override
    protected Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        // skip to a position
        mLeftWasAdded = false;
        mRightWasSkipped = false;
        mCurrLeft = mLeft.skipTo(theSoln);

        // if no solution found, finish
        if (mCurrLeft == null) {
            return endOfData();
        }

        // if found, reset the right and read the sort value
        mRight.reset();
        if (mRightSortKey >= 0) {
            mRightSortValue = mCurrLeft.get(mRightSortKey);
        }

        // compute next from these points
        return computeNext();
    }

    protected void performReset() throws OperatorException {
        // the next next() will start over from the left
        mCurrLeft = null;
    }

}
