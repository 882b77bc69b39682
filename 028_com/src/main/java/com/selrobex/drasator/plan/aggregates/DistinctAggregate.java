/*
 * Wraps another aggregate so that a solution reaches it only when its value id passes a lazily
 * created long-id filter, which is how duplicate values are kept out. The evaluate method computes
 * the id, skips an id of 0, creates the filter from the factory on first use, and hands accepted
 * solutions on with their multiplicity treated as 1. reset clears both the filter and the wrapped
 * aggregate, while close disposes the filter.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

public final class DistinctAggregate extends DelegatingAggregate {

	private final DistinctLongsFilterFactory mFilterFactory;
	private DistinctLongsFilter mFilter = null;

	public DistinctAggregate(Aggregate theAggregate, DistinctLongsFilterFactory theFilterFactory) {
		super(theAggregate);
		mFilterFactory = theFilterFactory;
	}
	public ValueOrError evaluate(ValueSolution theValueSolution) {
		// A solution whose id is 0 returns null before any filter is created, so it never reaches
		// the wrapped aggregate.
		long aValueID = computeAggregateValueID(theValueSolution);
		if (aValueID != 0L) {
			if (mFilter == null) {
				mFilter = mFilterFactory.create();
			}
			if (mFilter.add(aValueID)) {
				return evaluateOnSingleSolution(mAggregate, theValueSolution);
			}
		}
		return null;
	}
	/**
	 * Shared with DistinctSolutionsAggregate. For a solution with multiplicity 3, the bindings
	 * multiplicity is set to 1 for the call and then set back to 3, so the caller sees the
	 * solution unchanged.
	 */
	static ValueOrError evaluateOnSingleSolution(final Aggregate theAgg, ValueSolution theValueSolution) {
		if (theValueSolution.getMultiplicity() == 1L) {
			return theAgg.evaluate(theValueSolution);
		} else {
			//get the aggregate of a single value
			long aMult = theValueSolution.getBindings().getMultiplicity();
			theValueSolution.getBindings().setMultiplicity(1);
			ValueOrError aResult = theAgg.evaluate(theValueSolution);
			theValueSolution.getBindings().setMultiplicity(aMult);
			return aResult;
		}
	}

	public void reset() {
		if (mFilter != null) {
			mFilter.reset();
		}
		mAggregate.reset();
	}

	public boolean isDistinct() {
		return true;
	}

	@Override
	public DistinctAggregate copy() {
		return new DistinctAggregate(mAggregate.copy(), mFilterFactory);
	}

	@Override
	public void close() {
		if (mFilter != null) {
			mFilter.dispose();
			super.close();
		}
	}
}
