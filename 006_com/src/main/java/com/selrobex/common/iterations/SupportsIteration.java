package com.selrobex.common.iterations;

/**
 * <p>Basic interface for providing the ability to access an {@link Iteration}.</p>
 *
 */
public interface SupportsIteration<T, E extends Throwable> {

	/**
	 * <p>Returns the iteration.</p>
	 *
	 * @return the {@link Iteration}.
	 */
	public Iteration<T, E> iteration() throws E;
}
