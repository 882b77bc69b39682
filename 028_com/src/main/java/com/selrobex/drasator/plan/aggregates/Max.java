/*
 * MAX aggregate over one expression. On the row path, aggregate keeps the largest Value seen so
 * far using the EXTENDED comparator, and _getValue returns it. aggregateInlined serves the inlined
 * path, choosing between two raw values without building Value objects. reset must clear mMax
 * between groups.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

final class Max extends FixedSizeValueAggregate {

	/**
	 * Null until the first value arrives, so that value is taken without comparison; an empty
	 * group leaves it null for _getValue.
	 */
	private Value mMax = null;
	private final ValueComparator mComparator = ValueComparator.EXTENDED;

	Max(boolean theDistinct, Expression theValueProvider) {
		super(theDistinct, Lists.newArrayList(theValueProvider), "MAX");
	}

	private Max(Max theExpr) {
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
	protected ValueOrError aggregate(long theMultiplicity, Value theValue, Value... theOtherValues) {
		if (mMax == null) {
			mMax = theValue;
		} else {
			// A negative result means mMax orders before the new value, which then replaces it;
			// ties keep the earlier value. A comparison error is returned to the caller and leaves
			// mMax unchanged.
			ValueOrError.Int aResult = mComparator.compare(mMax, theValue);
			if (aResult.isError()) {
				return aResult;
			} else if (aResult.intValue() < 0) {
				mMax = theValue;
			}
		}
		return null;
	}

	@Override
	public Max copy() {
		return new Max(this);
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
	public boolean isAppropriateDataType(Datatype theDataType) {
		// BOOLEAN, DATE, DATETIME and GYEAR are accepted on top of the types the superclass
		// allows, because MAX needs ordering, not arithmetic.
		switch (theDataType) {
			case BOOLEAN:
			case DATE:
			case DATETIME:
			case GYEAR:
				return true;
			default:
				return super.isAppropriateDataType(theDataType);
		}
	}

	@Override
	protected ValueOrError finalizeAggregation(long theValue, long theMultiplicity, Datatype theDataType) {
		// Turns the inlined winner back into a literal; the multiplicity does not change a
		// maximum.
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
	 * Combines two inlined values without decoding them. A failed comparison keeps the current
	 * value, so incomparable inputs are skipped. The same mResult object is returned on every
	 * call, and its datatype is that of the operand whose value it holds.
	 */
	@Override
	public PartialResult aggregateInlined(long theCurrentValue, int theCurrentDataType, long theNextValue, int theNextDataType) {
		final ValueOrError.Int aResult = mComparator.compareInlined(theCurrentValue, theCurrentDataType, theNextValue, theNextDataType);
		mResult.mDatatype = theCurrentDataType;
		if (aResult.isError()) {
			mResult.mValue = theCurrentValue;
		} else {
			mResult.mValue = aResult.intValue() < 0 ? theNextValue : theCurrentValue;
			mResult.mDatatype = aResult.intValue() < 0 ? theNextDataType : theCurrentDataType;
		}
		return mResult;
	}
}
