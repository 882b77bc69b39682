/*
 * Tracks the largest value fed to an aggregate over one expression, comparing each value against
 * the running maximum with the extended comparator and passing on any comparison error.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;

final class Max extends AbstractAggregate {

    /**
     * Null until the first value, so an empty group yields a wrapped null.
     */
    private Value mMax = null;

    private ValueComparator mComparator = ValueComparator.EXTENDED;

    protected Max(final boolean theDistinct, final Expression theValueProvider) {
        super(theDistinct, Lists.newArrayList(theValueProvider), "MAX");
    }

    protected Max(Max theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError _getValue() {
        return ValueOrError.General.of(mMax);
    }

    @Override
    public void reset() {
        super.reset();

        mMax = null;
    }

    @Override
    protected ValueOrError aggregate(final long theMultiplicity, final Value theValue, Value... theOtherValues) {
        if (mMax == null) {
            mMax = theValue;
        }
        else {
            ValueOrError.Int aResult = mComparator.compare(mMax, theValue);
            if (aResult.isError()) {
                return aResult;
            }
            else if (aResult.intValue() < 0) {
                // A negative result means the running maximum is smaller, e.g. 3 against 5 keeps
                // 5; ties keep the earlier value, and multiplicity is ignored since repeats cannot
                // change a maximum.
                mMax = theValue;
            }
        }

        return null;
    }

    @Override
    public Max copy() {
        return new Max(this);
    }
}
