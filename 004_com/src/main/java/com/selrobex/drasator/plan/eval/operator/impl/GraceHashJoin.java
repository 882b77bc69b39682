/*
 * Joins two operators while bounding memory by building a hash table from at most one chunk of
 * right-side solutions at a time, then scanning the whole left side against that table. Each chunk
 * stops growing once the builder reports the threshold size. When the left side runs out, it is
 * rewound and the next chunk is built, so the left operator must be resettable and is scanned once
 * per chunk. computeNext drives a state machine: building a partition, moving to a left solution
 * with matches, and crossing that solution with its matches. The steps share mHashtable,
 * mTableSolutions and mLeftHead between calls.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A variant of {@link HashJoin} which limits the memory consumption of the join process.
 */
final class GraceHashJoin extends AbstractHashJoinOp {

    private static final Logger LOGGER = LoggerFactory.getLogger(GraceHashJoin.class);

    /**
     * Builder size at which a partition stops taking right solutions; the shorter constructor uses
     * 2000000.
     */
    private final long mTableSizeThreshold;

    /**
     * NEXT_PARTITION builds the table from the next right chunk, MOVE finds the next left solution
     * with matches, CROSS emits joins for that solution, and DONE ends output.
     */
    enum State {
        NEXT_PARTITION,
        MOVE,
        CROSS,
        DONE
    }

    private State mState;
    private SolutionTable mHashtable = null;
    /**
     * Matches in mHashtable for mLeftHead; it is closed when drained, or at once in move when it
     * is empty.
     */
    private CloseableIterator<Solution> mTableSolutions;
    private Solution mLeftHead = null;

    GraceHashJoin(ExecutionContext theContext, Operator theLeft, Operator theRight, int[] theCommonVars, SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory) {
        this(theContext, theLeft, theRight, theCommonVars, theBuilderFactory, 2000000);
    }

    GraceHashJoin(ExecutionContext theContext, Operator theLeft, Operator theRight, int[] theCommonVars, SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory, long theTableThreshold) {
        // Output is declared unsorted, because one left solution is emitted once per matching
        // partition, in chunk order.
        super(theContext, theLeft, theRight, false, null, theCommonVars, theBuilderFactory, SortType.UNSORTED);
        mLeftHead = null;
        mTableSolutions = null;
        mState = State.NEXT_PARTITION;
        mTableSizeThreshold = theTableThreshold;
    }

    @Override
    public void close() throws OperatorException {
        try {
            // The table is closed in the finally block, so it is released even if closing the
            // inputs throws.
            super.close();
        }
        finally {
            if (mHashtable != null) {
                mHashtable.close();
            }
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        Solution aResult = null;
        // Only CROSS yields a solution; the other states just change mState, so the loop runs
        // until a join is produced or DONE ends output.
        do {
            switch (mState) {
                case NEXT_PARTITION: {
                    nextPartition();
                    break;
                }
                case CROSS: {
                    aResult = nextCross();
                    break;
                }
                case MOVE:
                    move();
                    break;
                case DONE: {
                    return endOfData();
                }
            }
        }
        while (aResult == null);

        return aResult;
    }

    /**
     * Walks the current left solution's matches and skips entries for which join returns null; on
     * exhaustion it returns null and switches to MOVE, so computeNext keeps looping.
     */
    private Solution nextCross() {
        Solution aJoined;
        do {
            if (!mTableSolutions.hasNext()) {
                AutoCloser.close(mTableSolutions);
                mLeftHead = null;
                mState = State.MOVE;
                return null;
            }

            Solution aEntry = mTableSolutions.next();

            aJoined = join(mLeftHead, aEntry);
        }
        while (aJoined == null);
        return aJoined;
    }

    private void nextPartition() throws OperatorException {
        SolutionTable.SolutionTableBuilder aTableBuilder = mTableBuilderFactory.get();
        while (mRight.hasNext()) {
            Solution aNext = mRight.next();

            // The table stores a copy of each right solution, not the instance handed out by the
            // operator.
            aTableBuilder.add(aNext.copy());
            // Example: with threshold 3 and seven right solutions, partitions of 3, 3 and 1 are
            // built, then an empty builder leads to DONE, and the left side is scanned three
            // times.
            if (aTableBuilder.size() >= mTableSizeThreshold) {
                break;
            }
        }

        // An empty builder means the right side is exhausted, or was empty from the start, in
        // which case the left side is never read.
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
        // Left solutions with no match are skipped and their empty lookup iterators closed; the
        // first solution with a match switches to CROSS.
        while (mLeft.hasNext()) {
            mLeftHead = mLeft.next();
            mTableSolutions = mHashtable.lookup(mLeftHead);

            if (mTableSolutions.hasNext()) {
                mState = State.CROSS;
                return;
            }

            AutoCloser.close(mTableSolutions);
        }

        // Exhausted left side, so reset
        resetLeft();
        mState = State.NEXT_PARTITION;

        if (mHashtable != null) {
            mHashtable.close();
            mHashtable = null;
        }
    }

    @Override
    protected void performReset() {
        // Restarts from the first partition: the left side is rewound and any built table is
        // released.
        super.performReset();
        mState = State.NEXT_PARTITION;
        resetLeft();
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
