package com.selrobex.drasator.index;

import org.openrdf.model.Value;

/**
 * <p>
 * A variable used in the system.  Note that this can either be a value assignable (referenced by name) or it can be a value that is
 * just assumed to be.
 * </p>
 */
public final class Variable {

	/**
	 * This is -1 for value-bound variables built by of(Value, long); isAddressableName accepts
	 * only names of 0 or more.
	 */
	private final int mName;

	private final Value mValue;

	private final long mIndex;

	public Variable(final int theName) {
		mName = theName;
		mValue = null;
		// An unbound variable always has index 0.
		mIndex = 0L;
	}

	public Variable(final int theName, final Value theValue, final long theIndex) {
		mName = theName;
		mIndex = theIndex;
		mValue = theValue;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (this == theObj) {
			return true;
		}
		else if (theObj instanceof Variable) {
			final Variable aVar = (Variable) theObj;
			// Two unbound variables are equal when their names match. A bound variable equals any
			// variable with an equal value, whatever its name, and mIndex is never compared.
			return (mName == aVar.mName && mValue == null && aVar.mValue == null) || (mValue != null && mValue.equals(aVar.mValue));
		}

		return false;
	}

	public static Variable of(final Value theValue, final long theIndex) {
		return new Variable(-1, theValue, theIndex);
	}

	public static Variable of(final int theName) {
		return new Variable(theName);
	}

	public static boolean isAddressableName(final int theName) {
		return theName >= 0;
	}

	@Override
	public int hashCode() {
		return mValue != null ? mValue.hashCode() : mName;
	}

	@Override
	public String toString() {
		return "Var(name=" + mName + (mValue != null ? ", value=" + mValue : "") + ")";
	}

	public final int getName() {
		return mName;
	}

	public Value getValue() {
		return mValue;
	}

	public long getIndex() {
		return mIndex;
	}

	public boolean hasValue() {
		return mValue != null;
	}
}
