/*
 * Computes an average from an internal Sum and Count built over the same expression and DISTINCT
 * flag. Each row's value goes to both, and _getValue divides the sum by the count with Divide, or
 * returns ValueOrError.Zero when nothing was counted. A second path works on inlined values:
 * aggregateInlined adds raw values with MathUtils.safeSum, and finalizeAggregation divides the
 * total by the multiplicity.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.dictionary.ValueInlinerFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

final class Avg extends FixedSizeValueAggregate {

    /**
     * Running total and running count; they are accumulated here and never through their own
     * evaluate.
     */
    private final Sum mSum;
    private final Count mCount;
    private final Divide mDivide = new Divide();
    private final ValueInliner mValueInliner = ValueInlinerFactory.create();


    Avg(final boolean theDistinct, final Expression theValueProvider) {
        super(theDistinct, Lists.newArrayList(theValueProvider), "AVG");

        mSum = new Sum(theDistinct, theValueProvider);
        mCount = new Count(theDistinct, theValueProvider);
    }

    private Avg(final Avg theAvg) {
        super(theAvg);

        mSum = new Sum(theAvg.isDistinct(), theAvg.getArg());
        // The new Sum starts empty, while the count comes from Count's copy.
        mCount = theAvg.mCount.copy();
    }

    @Override
    public void reset() {
        // The nested aggregates are cleared too, or a reused Avg would carry over the previous
        // group's totals.
        super.reset();
        mSum.reset();
        mCount.reset();
    }

    @Override
    public FixedSizeValueAggregate.PartialResult aggregateInlined(long theCurrentValue, int theCurrentDataType, long theNextValue, int theNextDataType) {
        // Writes into the inherited shared mResult and returns that same object.
        MathUtils.safeSum(theCurrentValue, theCurrentDataType, theNextValue, theNextDataType, mValueInliner, mResult);
        return mResult;
    }

    @Override
    public ValueOrError finalizeAggregation(long theValue, long theMultiplicity, Datatype theDataType) {
        // The value is cast to double before dividing, so 7 over multiplicity 2 gives 3.5 rather
        // than 3.
        return ValueOrError.General.of(Values.literal(java.math.BigDecimal.valueOf((double) theValue / theMultiplicity)));
    }

    @Override
    public ValueOrError finalizeAggregation(double theValue, long theMultiplicity) {
        return ValueOrError.General.of(Values.literal(theValue / theMultiplicity));
    }

    @Override
    public ValueOrError finalizeAggregation(float theValue, long theMultiplicity) {
        return ValueOrError.General.of(Values.literal(theValue / theMultiplicity));
    }

    @Override
    protected ValueOrError _getValue() {
        // An empty group yields Zero instead of a division by zero.
        if (mCount.getRawValue() == 0) {
            return ValueOrError.Zero;
        } else {
            return mDivide.evaluate(mSum.get(), mCount.get());
        }
    }

    @Override
    protected ValueOrError aggregate(long theMultiplicity, Value theValue, Value... theOtherValues) {
        // The multiplicity is passed on, so a row seen three times adds three times its value to
        // the sum.
        ValueOrError aResult = mSum.aggregate(theMultiplicity, theValue);
        if ( aResult != null && aResult.isError() ) {
            return aResult;
        }
        // Count's aggregate always returns null, so its result is not checked.
        mCount.aggregate(theMultiplicity, theValue);
        if ( aResult != null && aResult.isError() ) {
            return aResult;
        }
        // Null tells compute the row was accepted.
        return null;
    }

    @Override
    public Avg copy() {
        return new Avg(this);
    }
}
