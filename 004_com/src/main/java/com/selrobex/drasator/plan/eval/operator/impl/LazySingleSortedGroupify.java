/*
 * Reduces input that is sorted ascending on one key to the first solution of each key value. After
 * each emitted solution the input is skipped to the current value plus one. A current value of
 * zero means nothing has been emitted yet. For input keys 3, 3, 5, it emits the first 3, and
 * skipTo(4) then lands on 5.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.Collections;

class LazySingleSortedGroupify<I extends SkippingIterator<Solution>> extends CancellableAlgorithm<I> implements SortedGroupifyAlgorithm<I> {

    private final int mSortKey;
    /**
     * A single-variable solution holding only the sort key, reused as the skip target for every
     * skip.
     */
    private final Solution mSkipTarget;

    LazySingleSortedGroupify(int theSortKey, SolutionFactory theSolutionFactory, CancelHook theHook) {
        super(theHook);
        mSortKey = theSortKey;
        mSkipTarget = theSolutionFactory.variables(Collections.singleton(theSortKey)).newSolution();
    }

    @Override
    public SkippingIterator<Solution> groupify(final I theIteration) throws OperatorException {
        return new AbstractSkippingIterator<Solution>(theIteration.comparator()) {

            private long mCurrentSortValue = 0;

            private Solution next(Solution theNext) {
                // Each emitted key must be strictly greater than the one before.
                assert mCurrentSortValue < theNext.get(mSortKey);
                mCurrentSortValue = theNext.get(mSortKey);
                return theNext;
            }

            @Override
            protected Solution computeNext() {
                if (mCurrentSortValue == 0) {
                    return theIteration.hasNext() ? next(theIteration.next()) : endOfData();
                }
                else {
                    mSkipTarget.set(mSortKey, mCurrentSortValue + 1);
                    Solution aNext = theIteration.skipTo(mSkipTarget);
                    return aNext != null ? next(aNext) : endOfData();
                }

            }

            @Override
            protected Solution computeSkipTo(Solution theTarget) {
                // A target at or below the current group can only be met by the next group, so
                // this just moves on to it.
                if (theTarget.get(mSortKey) <= mCurrentSortValue) {
                    return computeNext();
                }
                else {
                    Solution aNext =  theIteration.skipTo(theTarget);
                    return aNext != null ? next(aNext) : endOfData();
                }
            }

            // Clearing the value to zero makes the next computeNext read the input with a plain
            // next again.
            protected void performReset() {
                mCurrentSortValue = 0;
                theIteration.reset();
            }
        };
    }
}
