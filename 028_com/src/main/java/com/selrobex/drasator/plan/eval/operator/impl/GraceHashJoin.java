package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A hash join of two {@link Operator}s that maintains a limit on the size of the in-memory
 * hash table.  Rather than building and holding the entire right hand solutions in memory, the
 * hashtable is built up in separate batches.
 */
final class GraceHashJoin extends AbstractHashJoinOp {

    private static final Logger LOGGER = LoggerFactory.getLogger(GraceHashJoin.class);

    /**
     * The threshold for tables
     */
    private final long mTableSizeThreshold;

    /**
     * The current state of the execution.
     */
    private State mState;

    /**
     * The enum for the different states during execution
     */
    enum State {
        NEXT_PARTITION, MOVE, CROSS, DONE
    }

    /**
     * The current hash table to use for evaluation.  This should be built each time the right side
     * is iterated, and only when the size is less than {@link #mTableSizeThreshold}
     */
    private SolutionTable mHashtable = null;

    /**
     * When entering a cross product in the state machine, this will be set to the current solutions that we're
     * looking to extend
     */
    private CloseableIterator<Solution> mTableSolutions;

    /**
     * The current head of the left iteration.
     */
    private Solution mLeftHead = null;

    GraceHashJoin(ExecutionContext theContext,
                  Operator theLeft,
                  Operator theRight,
            int[] theCommonVars,
            final SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory) {
        // With the default threshold, each partition holds up to 2,000,000 right solutions.
        this(theContext, theLeft, theRight, theCommonVars, theBuilderFactory, 2000000L);
    }

    GraceHashJoin(ExecutionContext theContext,
                  Operator theLeft,
                  Operator theRight,
                  int[] theCommonVars,
                  final SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory,
                  long theTableThreshold) {
        // Left solutions are rescanned once per partition, so results come out grouped by
        // partition, not in any sort order.
        super(theContext, theLeft, theRight, false, null, theCommonVars, theBuilderFactory, SortType.UNSORTED);

        mLeftHead = null;
        mTableSolutions = null;

        mState = State.NEXT_PARTITION;

        mTableSizeThreshold = theTableThreshold;
    }

    @Override
    public BinaryOperator copyForArguments(Operator theLeft, Operator theRight) {
        return new GraceHashJoin(mExecutionContext, theLeft, theRight, mHashIndexes, mTableBuilderFactory, mTableSizeThreshold);
    }

    @Override
    public void close() throws OperatorException {
        try {
            super.close();
        }
        finally {
            // A table built for a partition that was not finished is closed here.
            AutoCloser.close(mTableSolutions);
            mTableSolutions = null;
            if (mHashtable != null) {
                mHashtable.close();
                mHashtable = null;
            }
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        Solution aResult = null;

        // The states advance until a joined solution is found or the right side is exhausted.
        do {
            switch (mState) {
                case NEXT_PARTITION:
                    nextPartition();
                    break;
                case CROSS:
                    aResult = nextCross();
                    break;
                case MOVE:
                    move();
                    break;
                case DONE:
                    return endOfData();
            }
        } while (aResult == null);

        return aResult;
    }

    private Solution nextCross() {
        Solution aJoined;
        do {
            if (!mTableSolutions.hasNext()) {
                // Once all table matches for this left head are used, the next left solution is
                // taken.
                AutoCloser.close(mTableSolutions);
                mTableSolutions = null;
                mLeftHead = null;
                mState = State.MOVE;
                return null;
            }

            final Solution aEntry = mTableSolutions.next();

            // join returns null for incompatible pairs, and these are skipped.
            aJoined = join(mLeftHead, aEntry);
        } while (aJoined == null);

        return aJoined;
    }

    private void nextPartition() throws OperatorException {
        final SolutionTable.SolutionTableBuilder aTableBuilder = mTableBuilderFactory.get();

        while (mRight.hasNext()) {
            Solution aNext = mRight.next();
            // The table stores copies of the solutions, not the objects returned by next().
            aTableBuilder.add(aNext.copy());

            // The partition stops at the threshold, and later right solutions go into later
            // partitions. For example, 5,000,000 right solutions with the default threshold give 3
            // partitions and 3 full left scans.
            if (aTableBuilder.size() >= mTableSizeThreshold) {
                break;
            }
        }

        // Do it this way in case we accidentally build an empty table,
        if (aTableBuilder.size() > 0) {
            mHashtable = aTableBuilder.build();
            mState = State.MOVE;
            LOGGER.debug("Hashtable: {} solutions", aTableBuilder.size());
        }
        else {
            mState = State.DONE;
            mHashtable = null;
        }
    }

    private void move() throws OperatorException {
        while (mLeft.hasNext()) {
            mLeftHead = mLeft.next();

            // A left solution with no matching table entries is skipped.
            mTableSolutions = mHashtable.lookup(mLeftHead);

            if (mTableSolutions.hasNext()) {
                mState = State.CROSS;
                return;
            }

            AutoCloser.close(mTableSolutions);
            mTableSolutions = null;
        }

        // Left is exhausted for this partition, so it is rewound and this table released before
        // the next partition is built.
        resetLeft();

        mState = State.NEXT_PARTITION;

        if (mHashtable != null) {
            mHashtable.close();
            mHashtable = null;
        }
    }

    @Override
    protected void performReset() {
        super.performReset();

        mState = State.NEXT_PARTITION;
        resetLeft();

        AutoCloser.close(mTableSolutions);
        mTableSolutions = null;

        if (mHashtable != null) {
            mHashtable.close();
            mHashtable = null;
        }
    }

    private void resetLeft() {
        mLeftHead = null;
        mLeft.reset();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
