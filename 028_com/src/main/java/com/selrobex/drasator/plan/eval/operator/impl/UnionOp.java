/*
 * Merges the solutions of two operators. When the single sort key is negative, it emits every left
 * solution, then every right one. Otherwise it keeps one buffered head per side and each call
 * emits the smaller head by SolutionComparator on the sort key, with the left side winning ties.
 * So two inputs sorted on that key give a sorted output in which duplicates are kept.
 * computeSkipTo advances only the sides whose head lies before the target.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.UnionOperator;

/**
 * <p>
 * {@link UnionOperator} implementation that produces all solutions
 * produced by the left and the right argument.
 * </p>
 *
 */
final class UnionOp extends AbstractBinaryOperator implements UnionOperator {

    /**
     * Left solution read but not yet emitted. It is null when the slot needs a refill.
     */
    private Solution mLeftHead = null;

    private Solution mRightHead = null;

    /**
     * Compares solutions on the single sort key. computeNext uses it only when that key is not
     * negative.
     */
    private final SolutionComparator mComparator;

    /**
     * <p>Creates a new {@link UnionOp}.</p>
     *
     * @param theLeft   the {@link Operator} for the left-hand side of the union
     * @param theRight  the {@link Operator} for the right-hand side of the union
     */
    UnionOp(final ExecutionContext theIndex, final Operator theLeft, final Operator theRight, final SortType theSortType) {
        super(theIndex, theLeft, theRight, theSortType);
        mComparator = new SolutionComparator(getSortType().getSingleSortKey());
    }

    @Override
    public BinaryOperator copyForArguments(final Operator theLeft, final Operator theRight) {

        // Argument sort types are checked only for simple-sorted unions, and only when assertions
        // are enabled.
        if (mSortType.isSimpleSorted()) {
            assert theLeft.getSortType().isCompatible(mSortType);
            assert theRight.getSortType().isCompatible(mSortType);
        }

        return new UnionOp(mExecutionContext, theLeft, theRight, mSortType);
    }

    @Override
    public String toString() {
        return "Union (sort key=" + getSortType().getSingleSortKey() + ")";
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        assert getSortType().isSorted();
        // A side is skipped only when the target lies beyond its head. For example, with a target
        // key of 10, a left head at 12 is kept and a right head at 4 is skipped to 10.
        mLeftHead = mLeftHead == null || mComparator.compare(theSoln, mLeftHead) > 0 ? getLeftArg().skipTo(theSoln) : mLeftHead;
        mRightHead = mRightHead == null || mComparator.compare(theSoln, mRightHead) > 0 ? getRightArg().skipTo(theSoln) : mRightHead;
        return pickSmall();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        final Operator aLeft = getLeftArg();
        final Operator aRight = getRightArg();

        Solution aResult = null;

        // A negative key means no ordering is needed, so the two sides are simply concatenated.
        if (getSortType().getSingleSortKey() < 0) {
            if (aLeft.hasNext()) {
                aResult = aLeft.next();
            }
            else if (aRight.hasNext()) {
                aResult = aRight.next();
            }
            else {
                aResult = endOfData();
            }
        }
        else {
            // Only an emptied slot is refilled, so the head not picked last time carries over.
            if (mLeftHead == null) {
                if (aLeft.hasNext()) {
                    mLeftHead = aLeft.next();
                }
            }

            if (mRightHead == null) {
                if (aRight.hasNext()) {
                    mRightHead = aRight.next();
                }
            }

            aResult = pickSmall();
        }

        return aResult;
    }

    private Solution pickSmall() {
        Solution aSoln;
        // endOfData is returned only when both heads are empty, which means both sides are
        // exhausted.
        if (mLeftHead == null) {
            if (mRightHead == null) {
                aSoln = endOfData();
            }
            else {
                aSoln = mRightHead;
                mRightHead = null;
            }
        }
        else {
            // Using <= favours the left side on ties. With both heads at key 3, the left one is
            // emitted and the right one waits for the next call.
            if (mRightHead == null || mComparator.compare(mLeftHead, mRightHead) <= 0) {
                aSoln = mLeftHead;
                mLeftHead = null;
            }
            else {
                aSoln = mRightHead;
                mRightHead = null;
            }
        }
        return aSoln;
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();

        // Buffered heads are cleared so they are not emitted again after the arguments restart.
        mLeftHead = null;
        mRightHead = null;
    }
}
