package com.selrobex.common.pool;

/**
 * An object that a pool hands out again and again: activated when obtained, deactivated when
 * released, closed when the pool drops it.
 */
public interface Poolable<E extends Exception> extends AutoCloseable {

	/**
	 * Prepare the object for a user
	 */
	default void activate() throws E {
	}

	/**
	 * Reset the object after a user
	 */
	default void deactivate() throws E {
	}

	@Override
	void close() throws E;
}
