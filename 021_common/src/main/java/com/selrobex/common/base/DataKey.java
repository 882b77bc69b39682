package com.selrobex.common.base;

/**
 * A typed key for data attached to an object; keys are equal when their names are.
 *
 * @param <T> the type of the data
 */
public final class DataKey<T> {

	private final String mName;

	private DataKey(final String theName) {
		mName = theName;
	}

	public static <T> DataKey<T> create(final String theName) {
		return new DataKey<>(theName);
	}

	public String getName() {
		return mName;
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof DataKey && mName.equals(((DataKey<?>) theObj).mName);
	}

	@Override
	public int hashCode() {
		return mName.hashCode();
	}

	@Override
	public String toString() {
		return mName;
	}
}
