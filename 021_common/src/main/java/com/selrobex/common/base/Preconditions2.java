package com.selrobex.common.base;

import java.lang.reflect.Constructor;

/**
 * Checks that throw an exception of a given class.
 */
public final class Preconditions2 {

	private Preconditions2() {
		throw new AssertionError();
	}

	/**
	 * Throw an exception of the class, made with the formatted message, if the condition is false.
	 * The class needs a public constructor taking a String.
	 */
	public static <E extends Exception> void check(final boolean theCondition, final Class<E> theException, final String theMessage,
	                                               final Object... theArgs) throws E {
		if (!theCondition) {
			final String aMessage = theArgs.length == 0 ? theMessage : String.format(theMessage, theArgs);
			final E aException;
			try {
				final Constructor<E> aConstructor = theException.getConstructor(String.class);
				aException = aConstructor.newInstance(aMessage);
			}
			catch (ReflectiveOperationException e) {
				throw new IllegalStateException(aMessage, e);
			}
			throw aException;
		}
	}
}
