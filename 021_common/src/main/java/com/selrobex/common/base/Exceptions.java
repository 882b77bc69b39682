package com.selrobex.common.base;

/**
 * Exception helpers.
 */
public final class Exceptions {

	private Exceptions() {
		throw new AssertionError();
	}

	/**
	 * Throw the exception as it is, checked or not, without declaring it; the return type lets
	 * callers write {@code throw rethrowChecked(e)}
	 */
	public static RuntimeException rethrowChecked(final Throwable theError) {
		throw Exceptions.<RuntimeException>sneaky(theError);
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E sneaky(final Throwable theError) throws E {
		throw (E) theError;
	}
}
