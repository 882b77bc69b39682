package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * Geometric mean of the numeric values of a group: the n-th root of their product, computed as the
 * exponent of the mean of their logarithms. A value that is not a positive number is an error.
 */
public final class GMean extends AbstractAggregate {

	private double mLogSum = 0;

	private long mCount = 0;

	public GMean() {
		super("tag:drasator:api:gmean", "GMEAN");
	}

	/**
	 * The copy starts empty; accumulated values are not carried over.
	 */
	public GMean(final GMean theAgg) {
		super(theAgg);
	}

	@Override
	public void reset() {
		super.reset();
		mLogSum = 0;
		mCount = 0;
	}

	@Override
	protected ValueOrError _getValue() {
		// An empty group yields Zero, like AVG.
		if (mCount == 0) {
			return ValueOrError.Zero;
		}
		return ValueOrError.Double.of(Math.exp(mLogSum / mCount));
	}

	@Override
	protected ValueOrError aggregate(final long theMultiplicity, final Value theValue, final Value... theOtherValues) {
		if (!(theValue instanceof Literal) || !EvalUtil.isNumericDatatype(((Literal) theValue).datatype())) {
			return ValueOrError.Error;
		}
		final double aValue = Literal.doubleValue((Literal) theValue);
		if (!(aValue > 0)) {
			return ValueOrError.Error;
		}
		mLogSum += theMultiplicity * Math.log(aValue);
		mCount += theMultiplicity;
		return null;
	}

	@Override
	public GMean copy() {
		return new GMean(this);
	}
}
