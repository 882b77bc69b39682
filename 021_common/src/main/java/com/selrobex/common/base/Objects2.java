package com.selrobex.common.base;

/**
 * Object utilities beyond {@link java.util.Objects}.
 */
public final class Objects2 {

	private Objects2() {
		throw new AssertionError();
	}

	/**
	 * The object cast to the class
	 *
	 * @throws IllegalArgumentException with the formatted message if it is not an instance of it
	 */
	public static <T> T castTo(final Object theObj, final Class<T> theClass, final String theMessage, final Object... theArgs) {
		if (!theClass.isInstance(theObj)) {
			throw new IllegalArgumentException(String.format(theMessage, theArgs));
		}
		return theClass.cast(theObj);
	}
}
