/*
 * A hash join that loads every solution of the left operand into a SolutionTable, then streams the
 * right operand and, for each right solution, joins it into the shared output solution with each
 * left entry the table reports as compatible. In outer mode it records every left entry that
 * produced a row. Once the right side is exhausted, it makes a second pass over the whole table
 * and returns, unjoined, the left entries that were never recorded. The table is built on the
 * first computeNext, and cleanup closes the table, the iterations and the recorded set after the
 * last row.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.HashSetMutableSolutionSequence;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.base.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LeftHashedOuterJoinOp extends AbstractHashJoinOp {

    private static final Logger LOGGER = LoggerFactory.getLogger(LeftHashedOuterJoinOp.class);


    /**
     * Position of the join variable; each left copy has its value set from this binding before it
     * goes into the table.
     */
    private int mJoinKey;

    private SolutionTable hash = null;
    private Iteration<Solution, OperatorException> iter;
    private Iteration<Solution, OperatorException> outerIter;
    private boolean hasNext = true;

    private Operator hashOp;
    private Operator iterOp;

    private Solution iterOpSoln;

    /**
     * Used in outer mode only: collects the left entries emitted in a joined row, in a hash set so
     * that repeated matches are stored once; mSequence is its built form, checked in the unmatched
     * pass.
     */
    private SolutionSequence.Builder mJoined = newJoinedBuilder();

    private static SolutionSequence.Builder newJoinedBuilder() {
        return new SolutionSequence.Builder() {

            private final HashSetMutableSolutionSequence mSequence = new HashSetMutableSolutionSequence();

            public boolean add(Solution theSolution) throws OperatorException {
                return mSequence.add(theSolution);
            }

            public SolutionSequence build() throws OperatorException {
                return mSequence;
            }

            public void close() throws OperatorException {
            }
        };
    }

    private SolutionSequence mSequence;

    LeftHashedOuterJoinOp(ExecutionContext theContext, Operator theLeft, Operator theRight,
                          final boolean theOuter, Expression theCondition, final int theJoinKey, final int [] theCommonVars, SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory) {
        super(theContext, theLeft, theRight, theOuter, theCondition, theCommonVars, theBuilderFactory, SortType.UNSORTED);
        mJoinKey = theJoinKey;

        // hash the left, iterate the right
        hashOp = mLeft;
        iterOp = mRight;
    }

    @Override
    public void close() throws OperatorException {
        try {
            cleanup();
        }
        finally {
            super.close();
        }
    }

    /**
     * Closes the iterations quietly, then the table and both sequences; an OperatorException
     * passes through unchanged, other failures are wrapped, and the fields are nulled either way.
     */
    private void cleanup() throws OperatorException {
        CloseableCloser aCloser = CloseableCloser.create();

        Iterations.closeQuietly(iter);
        Iterations.closeQuietly(outerIter);

        aCloser.register(hash);
        aCloser.register(mSequence);
        aCloser.register(mJoined);

        try {
            aCloser.close();
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
        finally {
            hash = null;
            mSequence = null;
            mJoined = null;
            iter = null;
            outerIter = null;
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "RightOuterHashJoin(keys=" + mJoinKey + (isOuter() ? " outer" : "") + (mCondition == null ? "" : ", " + mCondition) + ")";
    }

    protected Solution computeNext() throws OperatorException {
        if (!hasNext) {
            return endOfData();
        }

        if (hash == null) {
            buildHashTable();
        }

        // Advance to a matching right solution only when the current match iteration is spent and
        // the unmatched-left pass has not begun.
        if ((iter == null || !iter.hasNext()) && outerIter == null) {
            // try to advance
            hasNext = _next();
        }

        while (iter != null && iter.hasNext()) {
            Solution aEntry = iter.next();
            boolean canJoin = mSolution.join(aEntry, iterOpSoln);

            if (canJoin) {

                // The extra condition is checked only in outer mode, so an inner join returns any
                // key-compatible pair; an entry that fails the condition stays unrecorded and can
                // still come out later as unmatched.
                if (!mIsOuter || (mCondition == null || canAdd(mSolution))) {

                    if (mIsOuter) {
                        mJoined.add(aEntry);
                    }

                    return mSolution;
                }
            }

            // When _next finds no further right solution with matches, iter stays exhausted and
            // the loop ends.
            if (iter == null || !iter.hasNext()) {
                // try to advance
                hasNext = _next();
            }
        }
        
        //hasNext here is true if the _next() method found a match
        if (mIsOuter && !hasNext && outerIter == null) {
            // Example: with left entries a, b and c and right rows matching only a, this pass
            // returns b and c as they are.
            outerIter = hash.iteration();
            hasNext = true;
            mSequence = mJoined.build();
        }

        // hasNext stays true so that later calls skip advancing the right side and resume this
        // loop.
        if (mIsOuter && outerIter != null) {
            hasNext = true;
            while (outerIter.hasNext()) {
                Solution aSoln = outerIter.next();
                if (!mSequence.contains(aSoln)) {
                    return aSoln;
                }
            }

            hasNext = false;
        }

        cleanup();

        return endOfData();
    }

    private void buildHashTable() throws OperatorException {

        final SolutionTable.SolutionTableBuilder aBuilder = mTableBuilderFactory.get();

        try {
            while (hashOp.hasNext()) {
                Solution aSoln = hashOp.next().copy();
                // Stores a copy, with its join-key binding set as its value, so the solution
                // returned by the operator is not modified.
                aSoln.setValue(aSoln.get(mJoinKey));
                aBuilder.add(aSoln);
            }

            hash = aBuilder.build();
        } finally {
            // Close errors are only logged, so they never replace the built table or an exception
            // raised while reading.
            try {
                aBuilder.close();
            }
            catch (Exception e) {
                LOGGER.debug("There was an unexpected error closing the builder", e);
            }
        }

        hasNext = hash.size() > 0;
    }

    /**
     * Pulls right solutions until one has at least one compatible table entry, closing the
     * previous match iteration each time; right solutions with no match are skipped and never
     * emitted.
     */
    private boolean _next() throws OperatorException {
        while (iterOp.hasNext()) {
            Solution aSoln = null;

            aSoln = iterOp.next();

            if (iter != null) {
                iter.close();
            }
            iter = hash.compatibleWith(aSoln);
            if (iter != null && iter.hasNext()) {
                iterOpSoln = aSoln;
                return true;
            }
        }
        return false;
    }

    protected Solution computeSkipTo(Solution theSolution) throws OperatorException {
        return super.computeSkipTo(theSolution);
    }

    /**
     * Restarts the match and unmatched-left state with a fresh recorded set; the table is kept, so
     * it is not rebuilt while it is still held.
     */
    protected void performReset() throws OperatorException {
        hasNext = true;
        Iterations.closeQuietly(iter);
        Iterations.closeQuietly(outerIter);
        iter = null;
        outerIter = null;
        mJoined = newJoinedBuilder();
    }
}
