/*
 * Holds a constant's value together with a dictionary index, and looks the index up lazily when
 * only the value was given. The value-only constructor stores the -3 marker. longValue replaces
 * the marker with the dictionary ID the first time it receives a solution with a dictionary, and
 * returns the cached index after that. Copies share the value holder and the current index.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Objects;
import com.drasator.stark.Value;

/**
 * Default implementation of a constant, holding a value and its dictionary index
 */
public class ConstantImpl implements Constant {
	ValueOrError mValue;
	long mIndex;

	public ConstantImpl(final Value theValue, long theIndex) {
		mValue = ValueOrError.General.of(theValue);
		mIndex = theIndex;
	}

	ConstantImpl(final ValueOrError theValue, long theIndex) {
		mValue = theValue;
		mIndex = theIndex;
	}

	/**
	 * The value stays null, so toString gives an empty string and equality can match only on the
	 * index.
	 */
	ConstantImpl(long theIndex) {
		mValue = null;
		mIndex = theIndex;
	}

	/**
	 * Constructor
	 *
	 * @param theValue the value
	 */
	public ConstantImpl(final Value theValue) {
		mValue = ValueOrError.General.of(theValue);
		mIndex = -3L;
	}

	private ConstantImpl(ConstantImpl theConst) {
		mValue = theConst.mValue;
		mIndex = theConst.mIndex;
	}

	@Override
	public ValueOrError getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return mValue == null ? "" : mValue.toString();
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public long longValue(ValueSolution theSolution) {
		// -3 marks an index that has not been looked up yet
		if (mIndex != -3L) {
			return mIndex;
		}
		else if (mValue == null || mValue.isError()) {
			return -3L;
		}
		else {
			// With no solution or no dictionary, the marker is returned unchanged and the lookup
			// is tried again on the next call.
			if (theSolution != null && theSolution.getDictionary() != null) {
				mIndex = theSolution.getDictionary().getID(mValue.value());
			}
			return mIndex;
		}
	}

	@Override
	public long getIndex() {
		return mIndex;
	}

	@Override
	public int hashCode() {
		 return Objects.hashCode(mValue == null ? null : mValue.value());
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == this) {
			return true;
		}
		else if (theObj == null) {
			return false;
		}
		else if (theObj instanceof Constant) {
			Constant aProvider = (Constant) theObj;
			// Two constants are equal when they share the same index and both indexes are greater
			// than 0. They are also equal when both have non-null value holders with equal values.
			return (mIndex == aProvider.getIndex() && mIndex > 0 && aProvider.getIndex() > 0) ||
			       (mValue != null && aProvider.getValue() != null &&
			        Objects.equal(mValue.value(), aProvider.getValue().value()));
		}

		return false;
	}

	@Override
	public Constant copy() {
		return new ConstantImpl(this);
	}
}
