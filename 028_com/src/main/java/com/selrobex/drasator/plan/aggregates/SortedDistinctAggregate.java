package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * Wrapper for an aggregate that passes on only values whose id is greater
 * than the last one seen, relying on solutions arriving sorted.
 */
public final class SortedDistinctAggregate extends DelegatingAggregate {

    /**
     * Starts below every id, so the first non-zero id always passes.
     */
    private long mPrevious = Long.MIN_VALUE;

    public SortedDistinctAggregate(final Aggregate theAggregate) {
        super(theAggregate);
    }

    @Override
    public ValueOrError evaluate(final ValueSolution theValueSolution) {

        long aValueID = computeAggregateValueID(theValueSolution);

        // Ids 3, 3, 5 pass 3 and 5. On unsorted input any id not above the last one passed is
        // dropped, e.g. 5 then 4 drops 4. Id 0 never passes.
        if (aValueID != 0 && aValueID > mPrevious) {
            mPrevious = aValueID;
            return DistinctAggregate.evaluateOnSingleSolution(mAggregate, theValueSolution);
        }

        return null;
    }

    @Override
    public void reset() {
        // Both must reset so the next group can pass ids lower than those of the previous group.
        mPrevious = Long.MIN_VALUE;
        mAggregate.reset();
    }

    @Override
    public SortedDistinctAggregate copy() {
        // The copy wraps a copy of the delegate and starts again from Long.MIN_VALUE.
        return new SortedDistinctAggregate(mAggregate.copy());
    }
}
