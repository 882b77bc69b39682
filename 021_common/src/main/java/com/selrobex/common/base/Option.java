package com.selrobex.common.base;

import java.util.Objects;

/**
 * A named, typed key of an {@link Options} map, with the value used when the map holds none.
 * An option's identity is its name: two options with the same name are equal whatever their type.
 *
 * @param <T> the type of the option's value
 */
public final class Option<T> {

	private final String mName;

	private final T mDefaultValue;

	private Option(final String theName, final T theDefaultValue) {
		mName = Objects.requireNonNull(theName, "option name");
		mDefaultValue = theDefaultValue;
	}

	/**
	 * Create an option with no default value
	 */
	public static <T> Option<T> create(final String theName) {
		return new Option<>(theName, null);
	}

	/**
	 * Create an option with the given default value
	 */
	public static <T> Option<T> create(final String theName, final T theDefaultValue) {
		return new Option<>(theName, theDefaultValue);
	}

	public String getName() {
		return mName;
	}

	/**
	 * The value used when an {@link Options} holds no value for this option, may be null.
	 */
	public T getDefaultValue() {
		return mDefaultValue;
	}

	@Override
	public boolean equals(final Object theObj) {
		return this == theObj || (theObj instanceof Option && mName.equals(((Option<?>) theObj).mName));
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
