/*
 * Picks one value at random from those aggregated, each with equal chance, keeping a single
 * candidate and reporting unbound when no value arrived.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviders;

import java.util.Random;

import org.openrdf.model.Value;

final class Sample
	extends AbstractAggregateFunction {

	private Value mSample = ValueProviders.VALUE_NOT_BOUND;

	private int mSeen = 0;

	/**
	 * One Random shared by every instance.
	 */
	private static final Random RAND = new Random();

	Sample(final boolean theDistinct, final ValueProvider theValueProvider) {
		super(theDistinct, theValueProvider);
	}

	Sample(final Sample theAggregate) {
		super(theAggregate);
	}

	@Override
	protected Value _getValue() {
		return mSample;
	}

	@Override
	protected void aggregate(final Value theValue, final long theMultiplicity) throws ValueProviderException {
		// The nth value replaces the candidate with probability 1/n: for the third value,
		// nextInt(3) returns 0 one time in three. Multiplicity is ignored.
		if (mSeen == 0) {
			mSample = theValue;
		}
		else {
			final int aRand = RAND.nextInt(mSeen + 1);
			if (aRand == 0) {
				mSample = theValue;
			}
		}
		mSeen++;
	}

	@Override
	public Sample copy() {
		// The copy starts with no sample and a seen count of zero.
		return new Sample(this);
	}
}
