/*
 * SAMPLE aggregate: picks one value of the group uniformly at random with single-slot reservoir
 * sampling, so the group is never stored.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;

import java.util.concurrent.ThreadLocalRandom;

final class Sample extends AbstractAggregate {

	private Value mSample = null;
	private int mSeen = 0;

	Sample(boolean theDistinct, Expression theValueProvider) {
		super(theDistinct, Lists.newArrayList(theValueProvider), "SAMPLE");
	}

	private Sample(Sample theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError _getValue() {
		return ValueOrError.General.of(mSample);
	}

	@Override
	protected ValueOrError aggregate(long theMultiplicity, Value theValue, Value... theOtherValues) {
		if (mSeen == 0) {
			mSample = theValue;
		} else {
			// The k-th value (mSeen = k − 1) replaces the sample with probability 1/k. For
			// example, the third wins when nextInt(3) returns 0, leaving each value equally
			// likely.
			final int aRand = ThreadLocalRandom.current().nextInt(mSeen + 1);
			if (aRand == 0) {
				mSample = theValue;
			}
		}
		mSeen++;
		return null;
	}

	@Override
	public void reset() {
		super.reset();
		// Both fields are cleared, or the next group would start with a stale count and skewed
		// odds.
		mSample = null;
		mSeen = 0;
	}

	@Override
	public Sample copy() {
		return new Sample(this);
	}
}
