package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.common.base.Preconditions;

import java.util.Collections;

/**
 * Basic implementation of the {@link SortedGroupifyAlgorithm}, which is based on the simplifying assumption of the
 * input being sorted by a variable whose values will not have multiple entries are across the columns. This implies
 * that {@link SkippingIterator#skipTo(Object)} has the following characteristics:
 * <p>
 * Let input data be a tuple where the first number is sort key and the second is the data key, s.t.
 * <p>
 * input: (1,10), (1, 12), (1, 13), (2,10), (2, 15), (3, 18)
 * <p>
 * iter.skipTo((2, Long.MIN_VALUE)) will return (2, 10)
 * iter.skipTo((2, Long.MAX_VALUE)) will return (3, 18)
 * <p>
 * That is, skipTo will not skip to the next value (position 1) but will skip to the next group (position 4)
 */
class LazySingleSortedGroupify<I extends SkippingIterator<Solution>> extends TrackableAlgorithm<I> implements SortedGroupifyAlgorithm<I> {

    private final int mSortKey;

    private final Solution mSkipTarget;

    LazySingleSortedGroupify(int theSortKey, SolutionFactory theSolutionFactory, OperationTracker theTracker) {
        super(theTracker);
        mSortKey = theSortKey;
        // One skip target holding only the sort key is overwritten on every skip and shared by
        // every iterator this instance creates.
        mSkipTarget = theSolutionFactory.variables(Collections.singleton(theSortKey)).newSolution();
    }

    @Override
    public SkippingIterator<Solution> groupify(final I theIteration) throws OperatorException {
        return new AbstractSkippingIterator<Solution>(theIteration.comparator()) {
            /**
             * The smallest valid value for the sort key.
             */
            private static final long MIN_SORT_VALUE = Long.MIN_VALUE;
            /**
             * The current value of the sort key for this groupify instance
             */
            private long mCurrentSortValue = MIN_SORT_VALUE;

            private Solution next(Solution theNext) {
                long aNextValue = theNext.get(mSortKey);

                // Sort values must be nondecreasing; a smaller value fails with
                // IllegalArgumentException.
                Preconditions.checkArgument(mCurrentSortValue <= aNextValue, "Invalid argument order detected, this is a bug in the query optimizer");

                mCurrentSortValue = aNextValue;

                return theNext;
            }

            @Override
            protected Solution computeNext() {
                // MIN_SORT_VALUE also marks that nothing has been read yet, so while the current
                // value equals it, the next row is read sequentially instead of skipped to.
                if (mCurrentSortValue == MIN_SORT_VALUE) {
                    return theIteration.hasNext() ? next(theIteration.next()) : endOfData();
                }
                else {
                    // we can skip to the next value which should be greater than the current, because there may
                    // be multiple rows associated with the same sort value.
                    mSkipTarget.set(mSortKey, mCurrentSortValue + 1);
                    // Skipping to current + 1 lands on the first row of the next group, so only
                    // one row per sort value comes out: keys 1,1,1,2,2,3 yield the first rows for
                    // 1, 2 and 3.
                    Solution aNext = theIteration.skipTo(mSkipTarget);

                    return aNext != null ? next(aNext) : endOfData();
                }
            }

            @Override
            protected Solution computeSkipTo(final Solution theTarget) {
                // A target at or below the current group cannot move backwards, so this just
                // advances to the next group.
                if (theTarget.get(mSortKey) <= mCurrentSortValue) {
                    return computeNext();
                }

                Solution aNext = theIteration.skipTo(theTarget);

                // TODO : optimization possible here by skipping to the next value instead
                return aNext != null ? next(aNext) : endOfData();
            }

            protected void performReset() {
                // Restoring the sentinel makes the next call read the first row sequentially
                // again.
                mCurrentSortValue = MIN_SORT_VALUE;
                theIteration.reset();
            }
        };
    }
}
