/*
 * Feeds a wrapped aggregate from solutions ordered by the index at mSortKey, passing each distinct
 * set of bindings once per sort-key value. The distinct filter is created from the factory on the
 * first evaluate and cleared whenever the sort key rises, so it only holds bindings for the
 * current key.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * Same as {@link com.selrobex.drasator.plan.aggregates.DistinctAggregate}, but
 * operates on DISTINCT operations over aggregates. Due to the presorted nature of the solutions,
 * this one doesn't have to compute the entire set of unique values.
 *
 */
public final class SortedDistinctSolutionsAggregate extends DelegatingAggregate {

    private final int mSortKey;

    private final DistinctSolutionsFilterFactory mFilterFactory;

    private DistinctSolutionsFilter mDistinctInput;

    private long mLastSortKey;

    SortedDistinctSolutionsAggregate(final Aggregate theAggregate,
                                     final int theSortkey,
                                     final DistinctSolutionsFilterFactory theFilterFactory) {
        super(theAggregate);
        mDistinctInput = null;
        mLastSortKey = Long.MIN_VALUE;
        mSortKey = theSortkey;
        mFilterFactory = theFilterFactory;
    }

    @Override
    public ValueOrError evaluate(final ValueSolution theValueSolution) {

        if (mDistinctInput == null) {
            mDistinctInput = mFilterFactory.create();
        }
        // A key above the last one starts a new group, so the filter is cleared before these
        // bindings are recorded. With keys 1, 1, 2 and identical bindings, the first and third
        // solutions always feed the aggregate. The second depends on add: if add returns false,
        // evaluate returns null without feeding the aggregate.
        if (theValueSolution.getIndex(mSortKey) > mLastSortKey) {
            mDistinctInput.mayReset();
            mDistinctInput.add(theValueSolution.getBindings());
            mLastSortKey = theValueSolution.getIndex(mSortKey);
            return DistinctAggregate.evaluateOnSingleSolution(mAggregate, theValueSolution);
        } else if (mDistinctInput.add(theValueSolution.getBindings())) {
            return DistinctAggregate.evaluateOnSingleSolution(mAggregate, theValueSolution);
        } else {
            return null;
        }
    }

    @Override
    public void reset() {
        // Long.MIN_VALUE lets the first solution after a reset start a new group whenever its key
        // is above that value.
        mLastSortKey = Long.MIN_VALUE;
        mAggregate.reset();
        if (mDistinctInput != null) {
            mDistinctInput.reset();
        }
    }

    @Override
    public SortedDistinctSolutionsAggregate copy() {
        // The copy gets its own copy of the wrapped aggregate and starts with no filter and the
        // initial key, so no grouping state is shared.
        return new SortedDistinctSolutionsAggregate(mAggregate.copy(), mSortKey, mFilterFactory);
    }

    @Override
    public void close() {
        if (mDistinctInput != null) {
            mDistinctInput.close();
            super.close();
        }
    }
}
