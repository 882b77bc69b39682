/*
 * Same wrapping as DistinctAggregate, but the filter is keyed on the whole bindings of each
 * solution instead of a single value id. The filter is created on the first evaluate, and only
 * solutions it accepts reach the wrapped aggregate, once each and with multiplicity 1. A rejected
 * solution yields null.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * represents a DISTINCT aggregator as an aggregator wrapper
 */
public final class DistinctSolutionsAggregate extends DelegatingAggregate {

	private final DistinctSolutionsFilterFactory mFilterFactory;
	private DistinctSolutionsFilter mFilter = null;

	public DistinctSolutionsAggregate(Aggregate theAggregate, DistinctSolutionsFilterFactory theFilterFactory) {
		super(theAggregate);
		mFilterFactory = theFilterFactory;
	}
	public ValueOrError evaluate(ValueSolution theValueSolution) {
		if (mFilter == null) {
			mFilter = mFilterFactory.create();
		}
		if (mFilter.add(theValueSolution.getBindings())) {
			return DistinctAggregate.evaluateOnSingleSolution(mAggregate, theValueSolution);
		}
		return null;
	}

	@Override
	public DistinctSolutionsAggregate copy() {
		// The new wrapper shares the factory but starts with no filter, so it does not inherit the
		// seen solutions.
		return new DistinctSolutionsAggregate(mAggregate.copy(), mFilterFactory);
	}
	public void reset() {
		if (mFilter != null) {
			mFilter.reset();
			mAggregate.reset();
		}
	}
	@Override
	public void close() {
		if (mFilter != null) {
			mFilter.dispose();
			super.close();
		}
	}
}
