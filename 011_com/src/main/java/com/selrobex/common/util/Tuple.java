package com.selrobex.common.util;

import java.util.Arrays;
import java.util.List;

/**
 * An immutable list of values of any types, read by position.
 */
public final class Tuple {

	private final Object[] mValues;

	public Tuple(final Object... theValues) {
		mValues = theValues.clone();
	}

	/**
	 * The value at the position
	 */
	public Object get(final int theIndex) {
		return mValues[theIndex];
	}

	public int size() {
		return mValues.length;
	}

	public List<Object> asList() {
		return Arrays.asList(mValues.clone());
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof Tuple && Arrays.equals(mValues, ((Tuple) theObj).mValues);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(mValues);
	}

	@Override
	public String toString() {
		return Arrays.toString(mValues);
	}
}
