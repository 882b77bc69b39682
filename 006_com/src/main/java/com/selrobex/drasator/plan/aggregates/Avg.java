/*
 * Computes an average by feeding each value and multiplicity to an inner Sum and an inner Count
 * and dividing their results when the value is read.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;

import org.openrdf.model.Value;

final class Avg
	extends AbstractAggregateFunction {

	/**
	 * Both inner functions get the same DISTINCT flag and expression as this one, so they see the
	 * same input.
	 */
	private final Sum mSum;
	private final Count mCount;

	protected Avg(final boolean theDistinct, final ValueProvider theValueProvider) {
		super(theDistinct, theValueProvider);
		mSum = new Sum(theDistinct, theValueProvider);
		mCount = new Count(theDistinct, theValueProvider);
	}

	protected Avg(final Avg theAvg) {
		super(theAvg);
		// The copy gets new, empty inner functions, so its totals start again from zero.
		mSum = new Sum(theAvg.isDistinct(), theAvg.getExpression());
		mCount = new Count(theAvg.isDistinct(), theAvg.getExpression());
	}

	@Override
	protected Value _getValue() {
		try {
			// For example, values 2 and 4, each with multiplicity 1, leave a sum of 6 and a count
			// of 2, and Divide of 6 by 2 gives the average; an evaluation failure yields null.
			return new Divide().evaluate(mSum.getValue(), mCount.getValue());
		}
		catch (FunctionEvaluationException e) {
			return null;
		}
	}

	@Override
	protected void aggregate(final Value theValue, final long theMultiplicity) throws ValueProviderException {
		mSum.aggregate(theValue, theMultiplicity);
		mCount.aggregate(theValue, theMultiplicity);
	}

	@Override
	public AggregateFunction copy() {
		return new Avg(this);
	}
}
