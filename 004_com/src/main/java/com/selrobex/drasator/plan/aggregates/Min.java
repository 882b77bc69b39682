/*
 * Tracks the smallest value fed to an aggregate over one expression, comparing each value against
 * the running minimum with the extended comparator and passing on any comparison error.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;

final class Min extends AbstractAggregate {

    /**
     * Null until the first value, so an empty group yields a wrapped null.
     */
    private Value mMin = null;

    private ValueComparator mComparator = ValueComparator.EXTENDED;

    protected Min(final boolean theDistinct, final Expression theValueProvider) {
        super(theDistinct, Lists.newArrayList(theValueProvider), "MIN");
    }

    protected Min(Min theMin) {
        super(theMin);
    }

    @Override
    protected ValueOrError _getValue() {
        return ValueOrError.General.of(mMin);
    }

    @Override
    public void reset() {
        super.reset();

        mMin = null;
    }

    @Override
    protected ValueOrError aggregate(final long theMultiplicity, final Value theValue, Value... theOtherValues) {
        if (mMin == null) {
            mMin = theValue;
        }
        else {
            ValueOrError.Int aResult = mComparator.compare(mMin, theValue);
            if (aResult.isError()) {
                return aResult;
            }
            else if (aResult.intValue() > 0) {
                // A positive result means the running minimum is larger, e.g. 5 against 3 keeps 3;
                // ties keep the earlier value, and multiplicity is ignored since repeats cannot
                // change a minimum.
                mMin = theValue;
            }
        }

        return null;
    }

    @Override
    public Min copy() {
        return new Min(this);
    }
}
