/*
 * Joins two operators by reading the whole right side into a SolutionTable first, with each stored
 * row's value set to its join-key binding. It then streams left rows, and for each one walks the
 * compatible table entries, joining each into mSolution. When no entry is compatible, a left row
 * whose join-key value is 0 is tried against every row, and any other left row against entries
 * compatible with a blank solution. For outer joins, a left row with no candidates is emitted on
 * its own. computeSkipTo moves the left side forward and prepares its candidates before delegating
 * to computeNext.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.google.common.base.Throwables;

/**
 * A hash join implementation that builds its table from the right argument.
 */
final class HashJoinOp extends AbstractHashJoinOp {

    /**
     * Variable index whose binding is copied into each stored right row's value when the table is
     * built.
     */
    private final int mJoinKey;
    private SolutionTable mHashtable= null;
    /**
     * Set once the current left row has produced a joined result; an outer join emits the bare
     * left row only while this stays false.
     */
    private boolean mLeftWasAdded = false;
    /**
     * Candidate table entries for mCurrLeft.
     */
    private Iteration<Solution,OperatorException> mIter;
    /**
     * Cleared when buildHashTable finds that no output is possible or when left rows run out;
     * computeNext then ends at once.
     */
    private boolean mHasNext = true;

    private Solution mCurrLeft = null;

    HashJoinOp(ExecutionContext theExecutionContext, Operator theLeft, Operator theRight,
               boolean theOuter, ValueProvider theCondition, int theJoinKey, int[] theCommonVars,
               SolutionTable.SolutionTableBuilderFactory theBuilderFactory) {
        super(theExecutionContext, theLeft, theRight, theOuter, theCondition, theCommonVars, theBuilderFactory);
        mJoinKey = theJoinKey;
    }

    @Override
    public void close() throws OperatorException {
        // Arguments are closed first, and the table and iteration are released in finally even if
        // that fails.
        try {
           super.close();
        }
        finally {
          cleanup();
        }
    }

    private void cleanup() throws OperatorException {
        CloseableCloser aCloser = CloseableCloser.create();

        aCloser.register(mIter);
        aCloser.register(mHashtable);
        try {
            aCloser.close();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
        finally {
            mHashtable = null;
            mIter = null;
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
       theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "HashJoin(keys=" + mJoinKey +
               (isOuter() ? " outer" : "") +
               (mCondition != null ? ", " + mCondition : "") + ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        if(!mHasNext) {
            return endOfData();
        }

        if(mHashtable == null) {
            buildHashTable();
        }

        // No candidates yet, or the current left row's candidates are used up: advance to the next
        // left row.
        if(mIter == null || !mIter.hasNext()) {
            mHasNext = _next();
        }

        while(mIter != null && mIter.hasNext()) {

            Solution aEntry = mIter.next();

            boolean canJoin = mSolution.join(mCurrLeft, aEntry);
            // Outer joins apply mCondition through canAdd here; an inner join returns any joinable
            // pair without checking it in this method.
            if(canJoin && (!mIsOuter || mCondition == null || canAdd(mSolution))) {
                mLeftWasAdded = true;
                return mSolution;
            }

            if(mIter != null && mIter.hasNext()) {
                continue;
            }
            // This left row's candidates are exhausted with no result, so an outer join returns
            // the left row by itself.
            if(mIsOuter && !mLeftWasAdded){
                return mCurrLeft;
            }
            // Otherwise move to the next left row; the loop then continues with its candidates.
            if (!_next()) {
                return endOfData();
            }
           
        }
        // No candidates remain for any left row: release the table and iteration.
        cleanup();
        return endOfData();     
    }

    private void buildHashTable() throws OperatorException {

        SolutionTable.SolutionTableBuilder aBuilder = mTableBuilderFactory.get();
        try {
            while(mRight.hasNext()) {
                Solution e = mRight.next();
                if(e.getMultiplicity() == 0) {
                    continue;
                }
                e = e.copy();
                // Each stored row carries its join-key binding as its value.
                e.setValue(e.get(mJoinKey));
                aBuilder.add(e);
            }
            mHashtable = aBuilder.build();
        }
        finally {
            aBuilder.close();
        }
        // If the right side yields nothing, an inner join produces no rows; an outer join still
        // emits its left rows.
        mHasNext = mIsOuter || mHashtable.size() > 0;
    }


    /**
     * Blank solution cached on first use and reused afterwards; its size comes from the first left
     * row that needs it.
     */
    private Solution empty = null;

    private Solution empty(int size) {
        if (empty == null) {
            empty = ArraySolution.createSolutionFactory().newSolution(size);
        }
        return empty;
    }

    private boolean _next() throws OperatorException {
        // If neither lookup yields candidates, the loop condition reduces to !mIsOuter, so inner
        // joins keep reading left rows while outer joins leave the loop.
        do {
            if(!mLeft.hasNext()) {
                mCurrLeft = null;
                return false;
            }
            mCurrLeft = mLeft.next();
            mLeftWasAdded = false;
            if(mIter!=null) {
                mIter.close();
            }
            mIter = mHashtable.compatibleWith(mCurrLeft);
            if(mIter != null && mIter.hasNext()) {
                return true;
            }
            if(mIter != null) {
                mIter.close();
            }
            // Fallback lookup when the left row has no compatible entries.
            mIter = mCurrLeft.get(mJoinKey) == 0
                    ? mHashtable.iteration()
                    : mHashtable.compatibleWith(empty(mCurrLeft.size()));
            if(mIter != null && mIter.hasNext()) {
                return true;
            }
        }
        while((mIter != null && mIter.hasNext()) || !mIsOuter);

        if(mIter != null) {
            mIter.close();
        }
        // Outer join with no match: the left row becomes its own single candidate.
        mIter = Iterations.singletonIteration(mCurrLeft);
        return true;
    }

    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        if (mHashtable == null) {
            buildHashTable();
        }
        // Skip the left side only when there is no current row or it sorts before the target;
        // otherwise keep the current position.
        if (mCurrLeft == null || comparator().compare(mCurrLeft, theSoln) < 0) {
            mCurrLeft = mLeft.skipTo(theSoln);
            if (mCurrLeft == null) return endOfData();
            mLeftWasAdded = false;
            if (mIter != null) mIter.close();
            mIter = mHashtable.compatibleWith(mCurrLeft);
            if (mIter == null || !mIter.hasNext()) {
                if (mIter != null) mIter.close();
                mIter = mCurrLeft.get(mJoinKey) == 0
                        ? mHashtable.iteration()
                        : mHashtable.compatibleWith(empty(mCurrLeft.size()));
                // As in _next, an outer join with no candidates falls back to the left row alone.
                if (mIsOuter && (mIter == null || !mIter.hasNext())) {
                    if (mIter != null) mIter.close();
                    mIter = Iterations.singletonIteration(mCurrLeft);
                }
            }
        }
        // mIter now has rows, so computeNext consumes them before calling _next.
        return computeNext();
    }
}
