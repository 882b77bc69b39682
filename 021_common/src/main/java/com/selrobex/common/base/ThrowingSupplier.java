package com.selrobex.common.base;

/**
 * A supplier whose {@link #get()} may fail with E.
 */
@FunctionalInterface
public interface ThrowingSupplier<T, E extends Throwable> {

	T get() throws E;
}
