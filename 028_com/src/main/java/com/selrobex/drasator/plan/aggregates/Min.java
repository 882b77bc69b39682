/*
 * MIN aggregate over one expression, mirroring MAX with the comparison reversed. On the row path
 * it keeps the smallest Value seen so far and returns it from _getValue. aggregateInlined picks
 * between two raw values on the inlined path. reset must clear mMin between groups.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

final class Min extends FixedSizeValueAggregate {

	/**
	 * Null until the first value arrives, which is taken without comparison; an empty group leaves
	 * it null for _getValue.
	 */
	private Value mMin = null;
	private ValueComparator mComparator = ValueComparator.EXTENDED;

	Min(boolean theDistinct, Expression theValueProvider) {
		super(theDistinct, Lists.newArrayList(theValueProvider), "MIN");
	}

	private Min(Min theMin) {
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
	public boolean isAppropriateDataType(Datatype theDataType) {
		// BOOLEAN, DATE and DATETIME are accepted on top of the superclass types, since MIN only
		// orders values.
		switch (theDataType) {
			case BOOLEAN:
			case DATE:
			case DATETIME:
				return true;
			default:
				return super.isAppropriateDataType(theDataType);
		}
	}

	@Override
	protected ValueOrError aggregate(long theMultiplicity, Value theValue, Value... theOtherValues) {
		if (mMin == null) {
			mMin = theValue;
		} else {
			// Only a positive result, where mMin orders after the new value, replaces it, so ties
			// keep the earlier value. A comparison error is returned and leaves mMin unchanged.
			ValueOrError.Int aResult = mComparator.compare(mMin, theValue);
			if (aResult.isError()) {
				return aResult;
			} else {
				if (aResult.intValue() > 0) {
					mMin = theValue;
				}
			}
		}
		return null;
	}

	@Override
	public Min copy() {
		return new Min(this);
	}

	@Override
	public boolean requireCount() {
		return false;
	}

	@Override
	public boolean ignoreOnError() {
		return true;
	}

	@Override
	protected ValueOrError finalizeAggregation(long theValue, long theMultiplicity, Datatype theDataType) {
		// Rebuilds a literal from the inlined winner; the multiplicity does not change a minimum.
		return ValueOrError.General.of(Values.literal(theValue, theDataType));
	}

	@Override
	protected ValueOrError finalizeAggregation(double theValue, long theMultiplicity) {
		return ValueOrError.General.of(Values.literal(theValue));
	}

	@Override
	protected ValueOrError finalizeAggregation(float theValue, long theMultiplicity) {
		return ValueOrError.General.of(Values.literal(theValue));
	}

	/**
	 * On a tie the next value is taken. On a comparison error the current value is kept. The
	 * datatype is that of the operand whose value is kept.
	 */
	@Override
	public PartialResult aggregateInlined(long theCurrentValue, int theCurrentDataType, long theNextValue, int theNextDataType) {
		final ValueOrError.Int aResult = mComparator.compareInlined(theCurrentValue, theCurrentDataType, theNextValue, theNextDataType);
		mResult.mDatatype = theCurrentDataType;
		if (aResult.isError()) {
			mResult.mValue = theCurrentValue;
		} else {
			mResult.mValue = aResult.intValue() < 0 ? theCurrentValue : theNextValue;
			mResult.mDatatype = aResult.intValue() < 0 ? theCurrentDataType : theNextDataType;
		}
		return mResult;
	}
}
