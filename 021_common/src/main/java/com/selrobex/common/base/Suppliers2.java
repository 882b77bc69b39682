package com.selrobex.common.base;

import java.util.function.Supplier;

/**
 * More suppliers.
 */
public final class Suppliers2 {

	private Suppliers2() {
		throw new AssertionError();
	}

	/**
	 * A supplier of new instances of the class, made with its constructor without arguments
	 */
	public static <T> Supplier<T> ofClass(final Class<T> theClass) {
		return () -> {
			try {
				return theClass.getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create an instance of " + theClass.getName(), e);
			}
		};
	}
}
