package com.selrobex.common.base;

import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * Helpers for {@link Optional}s.
 */
public final class Optionals {

	private Optionals() {
		throw new AssertionError();
	}

	/**
	 * The value of the optional
	 *
	 * @throws NoSuchElementException if it is empty
	 */
	public static <T> T require(final Optional<T> theOptional) {
		return require(theOptional, "Value is not present");
	}

	/**
	 * The value of the optional
	 *
	 * @throws NoSuchElementException with the message if it is empty
	 */
	public static <T> T require(final Optional<T> theOptional, final String theMessage) {
		return theOptional.orElseThrow(() -> new NoSuchElementException(theMessage));
	}

	/**
	 * The value of the optional
	 *
	 * @throws NoSuchElementException if it is absent
	 */
	public static <T> T require(final com.google.common.base.Optional<T> theOptional) {
		return require(theOptional, "Value is not present");
	}

	/**
	 * The value of the optional
	 *
	 * @throws NoSuchElementException with the message if it is absent
	 */
	public static <T> T require(final com.google.common.base.Optional<T> theOptional, final String theMessage) {
		if (!theOptional.isPresent()) {
			throw new NoSuchElementException(theMessage);
		}
		return theOptional.get();
	}
}
