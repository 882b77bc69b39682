/*
 * Computes AVG by feeding each value to an internal Sum and an internal Count, then dividing the
 * sum by the count when the result is requested. An empty input yields zero rather than a division
 * by zero. Errors from the sum are passed back so that the base class puts this aggregate into its
 * failed state.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;

/**
 * Computes the average of the values
 *
 */
final class Avg extends AbstractAggregate {

    /**
     * Receives every value through aggregate directly, so its own failed flag is not used; errors
     * are reported through this Avg instead.
     */
    private Sum mSum;

    /**
     * Called through aggregate rather than evaluate, so it adds the multiplicity of every value it
     * is given, whichever counter it chose.
     */
    private Count mCount;

    private final Divide mDivide = new Divide();

    /*
     * FIXME this is super inefficient since it computes the count on each result and then does division each result --
     * this is just bad...
     */

    protected Avg(final boolean theDistinct, Expression theValueProvider) {
        super(theDistinct, Lists.newArrayList(theValueProvider), "AVG");
        mSum = new Sum(theDistinct, theValueProvider);
        mCount = new Count(theDistinct, theValueProvider);
    }

    protected Avg(Avg theAvg) {
        super(theAvg);
        mSum = new Sum(theAvg.isDistinct(), theAvg.getArg());
        mCount = theAvg.mCount.copy();
    }

    @Override
    public void reset() {
        super.reset();
        mSum.reset();
        mCount.reset();
    }

    @Override
    protected ValueOrError _getValue() {
        // A raw count of zero means no solution reached aggregate, so Zero is returned instead of
        // dividing.
        if (mCount.getRawValue() == 0) {
            return ValueOrError.Zero;
        }

        return mDivide.evaluate(mSum.get(), mCount.get());
    }

    @Override
    protected ValueOrError aggregate(long theMultiplicity, final Value theValue, Value... theOtherValues) {
        // A null result means no error; a non-null error makes the base class mark this Avg as
        // failed.
        ValueOrError aResult = mSum.aggregate(theMultiplicity, theValue);

        if(aResult != null && aResult.isError()){
            return aResult;
        }

        mCount.aggregate(theMultiplicity, theValue);

        if(aResult != null && aResult.isError()){
            return aResult;
        }

        // FIXME this is rather awkward...
        return null;
    }

    @Override
    public Avg copy() {
        return new Avg(this);
    }

}
