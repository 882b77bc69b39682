package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.base.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A left hash join operator, which also supports left outer joins, but not anything else.
 */
final class LeftHashedOuterJoinOp extends AbstractHashJoinOp {

    private static final Logger LOGGER = LoggerFactory.getLogger(LeftHashedOuterJoinOp.class);

    /**
     * The join variables.
     */
    private int mJoinKey;

    /**
     * The hash table.
     */
    private SolutionTable hash = null;

    /**
     * An iterator over the rows of the hash table that match the current right hand row.
     */
    private CloseableIterator<Solution> iter;
    private CloseableIterator<Solution> outerIter;

    /**
     * True if there are more rows to return.
     */
    private boolean hasNext = true;

    /**
     * The operator that will be sequenced into the hash table.
     */
    private Operator hashOp;

    /**
     * The operator that will be used to iterate over the hash table.
     */
    private Operator iterOp;

    /**
     * The current solution being iterated over.
     */
    private Solution iterOpSoln;

    // Used for optional joins
    private final SolutionTable.SolutionTableBuilder mJoined;

    private SolutionTable mSequence;

    /**
     * Create a new {@link LeftHashedOuterJoinOp} that will use a hash table to perform a left-outer-join-like operation.
     *
     * @param theContext              The context for the operation, stats, parameters, etc.
     * @param theLeft                 The left input operator.
     * @param theRight                The right input operator.
     * @param theOuter                Whether or not this is an outer join.
     * @param theCondition            The filter condition.
     * @param theJoinKey              The variables to join between the two solution sequences.
     * @param theCommonVars           The common variables.
     * @param theBuilderFactory       The factory for hash tables.
     * @param theDistinctBuilderFactory Factory for creating a builder to be used to help identify rows in the left which don't join to the right.
     */
    LeftHashedOuterJoinOp(final ExecutionContext theContext,
                          final Operator theLeft,
                          final Operator theRight,
                          final boolean theOuter,
                          final Expression theCondition,
                          final int theJoinKey,
                          final int[] theCommonVars,
                          final SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory,
                          final SolutionTable.SolutionTableBuilderFactory<?> theDistinctBuilderFactory) {
        super(theContext, theLeft, theRight, theOuter, theCondition, theCommonVars, theBuilderFactory, SortType.UNSORTED);

        mJoinKey = theJoinKey;
        mJoined = theDistinctBuilderFactory.get();

        hashOp = mLeft;
        iterOp = mRight;
    }

    @Override
    public void close() throws OperatorException {
        try {
            cleanup();
        } finally {
            super.close();
        }
    }

    /**
     * Perform the necessary cleanup, freeing up resources to allow the data to be garbage collected.
     *
     * @throws OperatorException if closing a resource fails
     */
    private void cleanup() throws OperatorException {
        try (@SuppressWarnings("unused") SolutionTable h = hash;
             @SuppressWarnings("unused") SolutionSequence sequence = mSequence;
             @SuppressWarnings("unused") SolutionSequence.Builder _b = mJoined;
             @SuppressWarnings("unused") CloseableIterator<?> i = outerIter;
             @SuppressWarnings("unused") CloseableIterator<?> ii = iter;) {

        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        } finally {
            hash = null;
            mSequence = null;
            iter = null;
            outerIter = null;
        }
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "RightOuterHashJoin(keys=" + mJoinKey
                + (isOuter() ? " outer" : "")
                + (mCondition == null ? "" : ", " + mCondition)
                + ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        if (!hasNext) {
            return endOfData();
        }

        if (hash == null) {
            buildHashTable();
        }

        if ((iter == null || !iter.hasNext()) && outerIter == null) {
            hasNext = _next();
        }

        while (iter != null && iter.hasNext()) {
            final Solution aEntry = iter.next();
            final Solution aJoined = join(aEntry, iterOpSoln);

            if (aJoined != null) {
                if (mIsOuter) {
                    mJoined.add(aEntry);
                }
                return aJoined;
            }
            else if (iter == null || !iter.hasNext()) {
                hasNext = _next();
            }
        }

        // If this is an outer join, and we reached the end but we haven't iterated the outer yet, let's do that now.
        if (mIsOuter && !hasNext && outerIter == null) {
            outerIter = hash.iterator();
            hasNext = true;

            mSequence = mJoined.build();
        }

        if (mIsOuter && outerIter != null) {
            hasNext = true;
            while (outerIter.hasNext()) {
                final Solution aSoln = outerIter.next();

                if (!mSequence.contains(aSoln)) {
                    return aSoln;
                }
            }
            hasNext = false;
        }

        cleanup();

        return endOfData();
    }

    /**
     * Sequence the parts of the hash operator into a hash table.
     */
    private void buildHashTable() throws OperatorException {
        final SolutionTable.SolutionTableBuilder aBuilder = mTableBuilderFactory.get();
        try {
            while (hashOp.hasNext()) {
                final Solution aSoln = hashOp.next().copy();
                aBuilder.add(aSoln);
            }

            hash = aBuilder.build();
        } finally {
            try {
                aBuilder.close();
            } catch (Exception e) {
                LOGGER.debug("There was an unexpected error closing the builder", e);
            }
        }
        hasNext = hash.size() > 0;
    }

    /**
     * Return true until we run out of rows in the input to return.
     *
     * @return True until we run out of rows to process.
     * @throws OperatorException If there is an error processing the rows.
     */
    private boolean _next() throws OperatorException {

        Solution aSoln;

        while (iterOp.hasNext()) {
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

    @Override
    protected Solution computeSkipTo(final Solution theSolution) throws OperatorException {
        return super.computeSkipTo(theSolution);
    }

    @Override
    protected void performReset() throws OperatorException {
        hasNext = true;
        if (iter != null) {
            iter.close();
        }
        iter = null;
        if (outerIter != null) {
            outerIter.close();
        }
        outerIter = null;
    }
}
