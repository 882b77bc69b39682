/*
 * Removes from the left input every solution that has a matching solution on the right. Both
 * inputs are read in order of the key variable mKey, so only the right solutions that share the
 * current key need to be held. Each left solution passes through refreshTable, which rebuilds the
 * table of right solutions whenever the key value changes. MinusOp.existsOnTheRight then decides
 * whether that left solution is dropped. The right input is read forward only, with at most one
 * look-ahead solution kept in mRightHead. For that reason reset and close clear the head, the
 * table and the builder together.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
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
     * Key value of the table now loaded. -1 is the start value set here and by performReset, so
     * the next left solution forces a load unless its key equals -1.
     */
    private long mCurr;

    /**
     * Right solution already read but not yet put in a table. It is kept when its key is ahead of
     * the left key so that it is not lost.
     */
    private Solution mRightHead;

    private final int mKey;

    private final int[] mNonAssuredVars;

    SortedMinusOp(ExecutionContext theIndex, Operator theLeft, Operator theRight, int theKey, int[] theNonAssuredVars, SolutionTable.SolutionTableBuilderFactory<?> theSolutionTableFactory) {
        super(theIndex, theLeft, theRight, theLeft.getSortType());

        mSolutionTableFactory = theSolutionTableFactory;
        mCurr = -1;
        mTable = SolutionTables.empty();
        mKey = theKey;
        mNonAssuredVars = theNonAssuredVars;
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
            if (mBuilder != null) {
                mBuilder.close();
            }
            mTable.close();
            mTable = SolutionTables.empty();
        }
    }

    @Override
    protected Solution computeSkipTo(Solution theSolution) throws OperatorException {
        Solution aSoln = mLeft.skipTo(theSolution);

        if (aSoln != null) {
            refreshTable(aSoln);

            // A skipped-to solution that has a right match is dropped, and scanning continues
            // through computeNext from the left's following solution.
            if (MinusOp.existsOnTheRight(aSoln, mTable, mNonAssuredVars)) {
                aSoln = computeNext();
            }
        }

        return aSoln;
    }

    private void refreshTable(Solution theSolution) throws OperatorException {
        if (mCurr != theSolution.get(mKey)) {
            mCurr = theSolution.get(mKey);

            if (mBuilder == null) {
                mBuilder = mSolutionTableFactory.get();
            }
            else {
                mBuilder.mayReset();
            }

            // The right side is skipped only when the buffered head is missing or behind. For
            // example, with head key 9 and left key 7 there is no skip and the equality test below
            // fails. The table is then empty, so every left solution with key 7 passes, and head 9
            // waits for a later key.
            if (mRightHead == null || mRightHead.get(mKey) < mCurr) {
                mRightHead = mRight.skipTo(theSolution);
            }

            if (mRightHead != null && mRightHead.get(mKey) == mCurr) {
                mBuilder.add(mRightHead);
                // Collects the run of right solutions sharing mCurr through peek, so the first
                // solution of the next key stays unread on the right.
                while (mRight.hasNext() && mRight.peek().get(mKey) == mCurr) {
                    mBuilder.add(mRight.next());
                }
                mRightHead = null;
            }

            // The table is rebuilt only when the key changes; left solutions with a repeated key
            // reuse it.
            mTable = mBuilder.buildFlyweight();
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        while(mLeft.hasNext()) {
            Solution aSoln = mLeft.next();

            refreshTable(aSoln);

            if (!MinusOp.existsOnTheRight(aSoln, mTable, mNonAssuredVars)) {
                return aSoln;
            }
        }
        return endOfData();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        if (mBuilder != null) {
            mBuilder.reset();
        }
        mTable.close();
        mTable = SolutionTables.empty();
        mCurr = -1;
        mRightHead = null;
    }
}
