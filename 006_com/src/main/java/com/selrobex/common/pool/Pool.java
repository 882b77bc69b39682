package com.selrobex.common.pool;

/**
 * A pool of reusable objects.
 *
 * @param <T> the objects
 * @param <E> the failure of the pool's operations
 */
public interface Pool<T, E extends Exception> {

	/**
	 * An object of the pool, made if need be
	 */
	T obtain() throws E;

	/**
	 * Give the object back to the pool
	 */
	void release(T theObj) throws E;

	/**
	 * Close the pool and the objects it holds
	 */
	void shutdown() throws E;
}
