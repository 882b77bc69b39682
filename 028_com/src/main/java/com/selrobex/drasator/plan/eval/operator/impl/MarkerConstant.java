package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.util.Objects;

/**
 * A constant put in a plan or an operator in place of a variable: it holds the index of the value that
 * the variable currently stands for, and the name of that variable, so that a later replacement can find
 * it and put the next value in. The value is looked up in the dictionary only when asked for.
 */
public class MarkerConstant implements Constant {

	private final int mVarName;

	private final long mIndex;

	private final MappingDictionary mDictionary;

	private ValueOrError mValue;

	public MarkerConstant(final int theVarName, final long theIndex, final MappingDictionary theDictionary) {
		mVarName = theVarName;
		mIndex = theIndex;
		mDictionary = theDictionary;
	}

	/**
	 * The variable this constant stands in for.
	 */
	public int getVarName() {
		return mVarName;
	}

	@Override
	public long getIndex() {
		return mIndex;
	}

	@Override
	public long longValue(final ValueSolution theSolution) {
		return mIndex;
	}

	@Override
	public ValueOrError getValue() {
		if (mValue == null) {
			mValue = ValueOrError.General.of(mDictionary.getValue(mIndex));
		}
		return mValue;
	}

	@Override
	public Constant copy() {
		return new MarkerConstant(mVarName, mIndex, mDictionary);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		if (!(theObj instanceof MarkerConstant)) {
			return false;
		}
		final MarkerConstant aThat = (MarkerConstant) theObj;
		return mVarName == aThat.mVarName && mIndex == aThat.mIndex;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mVarName, mIndex);
	}

	@Override
	public String toString() {
		return "marker(" + mVarName + ")=" + mIndex;
	}
}
