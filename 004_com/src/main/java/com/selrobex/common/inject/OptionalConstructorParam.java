package com.selrobex.common.inject;

import com.google.inject.Inject;

import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * A constructor parameter that Guice fills only when a binding for T exists (e.g. a multibound set
 * that no module contributed to): declare {@code OptionalConstructorParam<T>} in the constructor and
 * read the value with {@link #or}.
 */
public final class OptionalConstructorParam<T> {

	@Inject(optional = true)
	private T mValue;

	@Inject
	OptionalConstructorParam() {
	}

	private OptionalConstructorParam(final T theValue) {
		mValue = theValue;
	}

	/**
	 * A parameter holding the given value (null for none), for use outside injection
	 */
	public static <T> OptionalConstructorParam<T> create(final T theValue) {
		return new OptionalConstructorParam<>(theValue);
	}

	public boolean isPresent() {
		return mValue != null;
	}

	/**
	 * @throws NoSuchElementException if there is no value
	 */
	public T get() {
		if (mValue == null) {
			throw new NoSuchElementException("No value was injected");
		}
		return mValue;
	}

	/**
	 * The value, or the given default if there is none
	 */
	public T or(final T theDefault) {
		return mValue != null ? mValue : theDefault;
	}

	public T orNull() {
		return mValue;
	}

	public Optional<T> asOptional() {
		return Optional.ofNullable(mValue);
	}

	@Override
	public String toString() {
		return "OptionalConstructorParam(" + mValue + ")";
	}
}
