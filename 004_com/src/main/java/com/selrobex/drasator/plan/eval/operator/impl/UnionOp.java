/*
 * Combines two inputs into one stream without removing duplicates. With a negative sort key the
 * left input is drained before the right. Otherwise each side keeps one buffered head, and
 * pickSmall emits whichever is smaller by the sort key. The output stays ordered only if both
 * inputs are ordered by that key. performReset clears both heads so that no stale solution
 * survives a rewind.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.UnionOperator;

final class UnionOp extends AbstractBinaryOperator implements UnionOperator {

    /**
     * Solution read from the left but not yet emitted. Null means the next call must read one.
     */
    private Solution mLeftHead = null;

    private Solution mRightHead = null;

    private final SolutionComparator mComparator;

    UnionOp(ExecutionContext theIndex, Operator theLeft, Operator theRight, SortType theSortType) {
        super(theIndex, theLeft, theRight, theSortType);

        mComparator = new SolutionComparator(getSortType().getSingleSortKey());
    }

    @Override
    public String toString() {
        return "Union (sort key=" + getSortType().getSingleSortKey() + ")";
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        assert getSortType().isSorted();
        // A buffered head already at or past the target is kept, because skipping would lose it;
        // otherwise that side is skipped.
        mLeftHead = mLeftHead != null && mComparator.compare(theSoln, mLeftHead) <= 0 ? mLeftHead : getLeftArg().skipTo(theSoln);
        mRightHead = mRightHead != null && mComparator.compare(theSoln, mRightHead) <= 0 ? mRightHead : getRightArg().skipTo(theSoln);

        return pickSmall();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        Operator aLeft = getLeftArg();
        Operator aRight = getRightArg();

        Solution aResult = null;
        if(getSortType().getSingleSortKey() < 0) {
            if(aLeft.hasNext()) {
                aResult = aLeft.next();
            }
            else if(aRight.hasNext()) {
                aResult = aRight.next();
            }
            else {
                aResult = endOfData();
            }
        }
        else {
            // Only an empty slot is refilled, so the head that lost the previous comparison is
            // compared again.
            if (mLeftHead == null && aLeft.hasNext()) {
                mLeftHead = aLeft.next();
            }

            if (mRightHead == null && aRight.hasNext()) {
                mRightHead = aRight.next();
            }

            aResult = pickSmall();
        }

        return aResult;
    }

    private Solution pickSmall() {
        Solution aSoln = null;
        if (mLeftHead == null) {
            if (mRightHead == null) {
                aSoln = endOfData(); // mLeftHead == null && mRightHead == null
            }
            else {          // mLeftHead == null && mRightHead != null
                aSoln = mRightHead;
                mRightHead = null;
            }
        }
        else {  // mLeftHead != null
            // Ties go to the left. With both heads at key 2, the left one is emitted now and the
            // right 2 stays buffered for the next call.
            if (mRightHead == null || mComparator.compare(mLeftHead, mRightHead) <= 0) { // mLeftHead != null && mRightHead == null
                // mLeftHead != null && mRightHead != null && mLeftHead <= mRightHead
                aSoln = mLeftHead;
                mLeftHead = null;
            }
            else { // mLeftHead != null && mRightHead != null && mLeftHead > mRightHead
                aSoln = mRightHead;
                mRightHead = null;
            }
        }
        return aSoln;
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        mLeftHead = null;
        mRightHead = null;
    }
}
