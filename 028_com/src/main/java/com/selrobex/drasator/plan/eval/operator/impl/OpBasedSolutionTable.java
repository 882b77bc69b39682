/*
 * Presents an operator's sorted output as a solution table, supporting full scans, membership
 * tests and lookups of solutions that share a sort-key value. Every iterator and lookup drives the
 * one shared operator, and mAdvanced with mCurrentKey record how far it has read, so resetIfNeeded
 * can rewind it before a request that needs earlier rows. compatibleWith skips forward when the
 * target key lies ahead of the current position and otherwise resets first, so lookups in
 * ascending key order avoid rereading. getBuilderFactory yields builders that only wrap the
 * operator and reject added solutions.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.google.common.collect.Iterators;

import java.util.function.Predicate;

/**
 * A {@link SolutionTable} backed by an {@link Operator} instance. This table is by nature read-only;
 * its builder does not accept manually added solutions and {@link #size()} reports {@link Long#MAX_VALUE}.
 */
public final class OpBasedSolutionTable implements SolutionTable {
    /**
     * The backing operator
     */
    private final Operator mOp;
    /**
     * The sort key for our operator
     */
    private final int mSortKey;
    /**
     * Have we advanced?
     */
    private boolean mAdvanced = false;
    /**
     * The highest key we have currently read to. -1 if none.
     */
    private long mCurrentKey = -1L;

    /**
     * The operator must be sorted on a single variable; that variable's index becomes the key read
     * from each solution, and the assertion requires it to be non-negative.
     */
    public OpBasedSolutionTable(final Operator theOp) {
        mOp = theOp;
        mSortKey = theOp.getSortType().getSingleSortKey();
        assert mSortKey >= 0;
    }

    @Override
    public boolean contains(final Solution theSolution) throws OperatorException {
        // Reuses the keyed lookup so that only solutions sharing the sort-key value are scanned
        // for an exact equal; the iterator is closed in finally even when the operator throws.
        final CloseableIterator<Solution> aCompatible = compatibleWith(theSolution);
        try {
            return Iterators.filter(aCompatible,
                    theNext -> theNext.equals(theSolution)
            ).hasNext();
        }
        finally {
            aCompatible.close();
        }
    }

    @Override
    public boolean isEmpty() {
        // Passing null forces a reset whenever anything has been read, so hasNext reports on the
        // operator's first row rather than on whatever remains.
        resetIfNeeded(null);
        return !mOp.hasNext();
    }

    @Override
    public long size() {
        // TODO - we can't know this until we have read all the data from the operator
        // maybe we should iterate and cache
        return Long.MAX_VALUE;
    }

    @Override
    public void close() throws OperatorException {
        mOp.close();
    }

    @Override
    public CloseableIterator<Solution> iterator() throws OperatorException {
        // Rewinds first so the scan starts from the beginning; the returned iterator reads the
        // shared operator directly, so interleaving it with another iterator or lookup moves both.
        resetIfNeeded(null);
        return Disposables.markCreated(
                new CloseableIterator<Solution>() {
                    @Override
                    public void close() {
                        Disposables.markReleased(this);
                    }

                    @Override
                    public boolean hasNext() throws OperatorException {
                        return mOp.hasNext();
                    }

                    @Override
                    public Solution next() throws OperatorException {
                        final Solution aNext = mOp.next();
                        // Recording the key of each solution handed out lets a later lookup decide
                        // whether it can skip forward or must reset.
                        mAdvanced = true;
                        mCurrentKey = aNext.get(mSortKey);
                        return aNext;
                    }
                }
        );
    }

    @Override
    public CloseableIterator<Solution> compatibleWith(final Solution theSoln) throws OperatorException {
        final long aTargetKeyValue = theSoln.get(mSortKey);
        // A key of zero cannot be used with skipTo, so the lookup falls back to a full scan
        // filtered by compatibility.
        if (aTargetKeyValue == 0L) {
            // an OPTIONAL without binding
            // this is a nullable value
            return CloseableIterator.filter(iterator(),
                    isCompatibleWith(theSoln));
        }
        if (aTargetKeyValue < 0L) {
            // we are null
            return CloseableIterator.empty();
        }
        // Example: with mCurrentKey at 10, a target key of 7 or 10 resets the operator, while a
        // target of 12 skips ahead from the current position.
        resetIfNeeded(theSoln);
        final Solution aSkippedTo = mOp.skipTo(theSoln);
        mAdvanced = true;
        if (aSkippedTo == null) {
            // Marking the position as past every key guarantees that the next keyed lookup resets
            // before reading.
            mCurrentKey = Long.MAX_VALUE;
            return CloseableIterator.empty();
        }
        mCurrentKey = aSkippedTo.get(mSortKey);
        if (mCurrentKey == aTargetKeyValue) {
            // The skipped-to solution matches the target key, so iteration is pinned to that value
            // and stops when the key changes; notifyEnd then records the key of the first solution
            // after the run as the current position.
            final SimpleEquiJoinKeyIterator aFixedKeyIteration = new SimpleEquiJoinKeyIterator(mOp,
                    new SolutionEquiJoinKeyIterator.IterationListener() {
                        @Override
                        public void notifyNext(final Solution theNext) {
                        }

                        @Override
                        public void notifyEnd(final Solution theNextAfterLast) {
                            if (theNextAfterLast != null) {
                                mCurrentKey = theNextAfterLast.get(mSortKey);
                            }
                        }
                    }
            );
            aFixedKeyIteration.fixValue(mSortKey, aSkippedTo);
            return CloseableIterator.filter(aFixedKeyIteration,
                    isCompatibleWith(theSoln)
            );
        }
        else {
            // skipTo landed on a larger key, meaning no solution carries the target value.
            return CloseableIterator.empty();
        }
    }

    private Predicate<Solution> isCompatibleWith(final Solution theSoln) {
        return theSoln::compatibleWith;
    }


    /**
     * If we have previously advanced passed the given solution, we should reset
     */
    private void resetIfNeeded(final Solution theSolution) throws OperatorException {
        // A null solution means any earlier reading forces a reset; otherwise the reset happens
        // only when the current position is at or beyond the wanted key.
        if (mAdvanced && (theSolution == null || mCurrentKey >= theSolution.get(mSortKey))) {
            // we need to reset
            mOp.reset();
            mAdvanced = false;
            mCurrentKey = -1L;
        }
    }

    static SolutionTableBuilderFactory getBuilderFactory(final Operator theOp) {
        // Each build wraps the same operator in a new table, so tables from one builder share its
        // read position; size reports the operator's estimate rather than a count.
        return theHook -> new SolutionTableBuilder() {
            @Override
            public void close() throws OperatorException {

            }

            @Override
            public SolutionTable build() throws OperatorException {
                return new OpBasedSolutionTable(theOp);
            }

            @Override
            public void reset() {
                theOp.reset();
            }

            @Override
            public SolutionTable buildFlyweight() {
                return build();
            }

            @Override
            public boolean add(final Solution theSolution) throws OperatorException {
                throw new UnsupportedOperationException("This builder does not support manual addition of solutions");
            }

            @Override
            public long size() {
                return theOp.estimatedSize();
            }
        };
    }
}
