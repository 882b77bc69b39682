/*
 * Picks one value uniformly at random from those fed to an aggregate over one expression, using
 * single-slot reservoir sampling so only the current pick and a count are kept.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;

import java.util.concurrent.ThreadLocalRandom;

final class Sample extends AbstractAggregate {

    private Value mSample = null;

    /**
     * Counts values fed since the last reset; each value counts once whatever its multiplicity.
     */
    private int mSeen = 0;

    protected Sample(final boolean theDistinct, final Expression theValueProvider) {
        super(theDistinct, Lists.newArrayList(theValueProvider), "SAMPLE");
    }

    protected Sample(Sample theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError _getValue() {
        return ValueOrError.General.of(mSample);
    }

    @Override
    protected ValueOrError aggregate(final long theMultiplicity, final Value theValue, final Value... theOtherValues) {
        if (mSeen == 0) {
            mSample = theValue;
        } else {
            // reservoir sampling: replace the sample with probability 1 / (seen + 1)
            int aRand = ThreadLocalRandom.current().nextInt(mSeen + 1);
            // With three values, the third is drawn from 0, 1 or 2 and replaces the pick one time
            // in three, leaving each value an equal chance.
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

        mSample = null;
        mSeen = 0;
    }

    @Override
    public Sample copy() {
        return new Sample(this);
    }
}
