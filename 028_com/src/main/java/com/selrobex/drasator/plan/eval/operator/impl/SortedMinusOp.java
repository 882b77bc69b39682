/*
 * Emits the left solutions that have no match on the right, with both inputs read in order of the
 * key column mKey. For each new key value met on the left, refreshTable advances the right side to
 * that value and collects every right solution with that key into a table.
 * MinusOp.existsOnTheRight then tests the left solution against the table, using the non-assured
 * variables. Left solutions that share a key reuse one table, so the right side is read forward
 * once. close and performReset release the builder and table state.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.MinusOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;

final class SortedMinusOp extends AbstractBinaryOperator implements MinusOperator {

    private SolutionTable mTable;
    private SolutionTable.SolutionTableBuilder mBuilder;

    private final SolutionTable.SolutionTableBuilderFactory<?> mSolutionTableFactory;
    /**
     * Key value that the current table was built for. It starts at -1 so that the first left
     * solution triggers a build.
     */
    private long mCurr;
    /**
     * Right solution reached by skipTo but not yet added to a table. It is null once its key group
     * has been consumed.
     */
    private Solution mRightHead;
    private final int mKey;
    private final int[] mNonAssuredVars;

    SortedMinusOp(final ExecutionContext theIndex,
                  final Operator theLeft,
                  final Operator theRight,
                  final int theKey,
                  final int[] theNonAssuredVars,
                  final SolutionTable.SolutionTableBuilderFactory<?> theSolutionTableFactory) {
        // Note that the sort type of the result is the sort type of the left-hand side of the operator
        super(theIndex, theLeft, theRight, theLeft.getSortType());
        mSolutionTableFactory = theSolutionTableFactory;
        mCurr = -1;
        // Starts as an empty table so that close works before any refresh.
        mTable = SolutionTables.empty();
        mKey = theKey;
        mNonAssuredVars = theNonAssuredVars;
    }

    @Override
    public BinaryOperator copyForArguments(final Operator theLeft, final Operator theRight) {
        return new SortedMinusOp(mExecutionContext, theLeft, theRight, mKey, mNonAssuredVars, mSolutionTableFactory);
    }

    @Override
    public String toString() {
        return "Minus";
    }

    @Override
    public void close() throws OperatorException {

        try {
            super.close();
        }
        finally {
            // Done in finally so the builder and table are released even if super.close throws.
            // The table is then replaced by an empty one.
            if (mBuilder != null) {
                mBuilder.close();
            }

            mTable.close();
            mTable = SolutionTables.empty();
        }
    }

    @Override
    protected Solution computeSkipTo(final Solution theSolution) throws OperatorException {

        Solution aSoln;
        aSoln = mLeft.skipTo(theSolution);

        if (aSoln != null) {
            refreshTable(aSoln);
            // If the skipped-to left solution has a match on the right, the search continues with
            // computeNext for the next unmatched one.
            if (MinusOp.existsOnTheRight(aSoln, mTable, mNonAssuredVars)) {
                aSoln = computeNext();
            }
        }

        return aSoln;
    }

    private void refreshTable(Solution theSolution) throws OperatorException {
        // The table is rebuilt only when the key changes. For example, with left keys 5, 5, 7 it
        // is built for 5, reused for the second 5, and rebuilt for 7.
        if (mCurr != theSolution.get(mKey)) {
            mCurr = theSolution.get(mKey);

            // The builder is created lazily on the first key, then reused through mayReset for
            // later keys.
            if (mBuilder == null) {
                mBuilder = mSolutionTableFactory.get();
            }
            else {
                mBuilder.mayReset();
            }

            // The right side is advanced only when no head is held or the head's key is behind
            // mCurr. If the head's key is 9 and mCurr is 7, no skip happens and the head is kept
            // for key 9.
            if (mRightHead == null || mRightHead.get(mKey) < mCurr) {
                mRightHead = mRight.skipTo(theSolution);
            }

            if (mRightHead != null && mRightHead.get(mKey) == mCurr) {
                mBuilder.add(mRightHead);

                // peek stops the loop at the first right solution with a different key and leaves
                // that solution in mRight.
                while (mRight.hasNext() && mRight.peek().get(mKey) == mCurr) {
                    mBuilder.add(mRight.next());
                }

                // this is not obviously correct but the rule for assigning values to mRightHead is:
                // after the call, the mRightHead's key is greater than the current value of mCurr.
                // Since we always have mRight.peek an assignment here is sufficient to maintain the
                // invariant.
                mRightHead = null;
            }

            // The table is rebuilt from the builder on every key change, including when no right
            // solution matched.
            mTable = mBuilder.buildFlyweight();
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        Solution aSoln;
        while (mLeft.hasNext()) {
            aSoln = mLeft.next();

            refreshTable(aSoln);

            if (!MinusOp.existsOnTheRight(aSoln, mTable, mNonAssuredVars)) {
                return aSoln;
            }
        }

        return endOfData();
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();

        if (mBuilder != null) {
            mBuilder.reset();
        }

        mTable.close();
        // Clearing the key makes the next left solution rebuild the table from the restarted
        // inputs.
        mCurr = -1;
        mRightHead = null;
    }

}
