package com.selrobex.common.base;

/**
 * Something holding resources that {@link #close()} gives back, whose closing may throw E.
 *
 * @param <E> the failure closing may throw
 */
public interface Closeable<E extends Throwable> {

	/**
	 * Give back the resources
	 */
	void close() throws E;
}
