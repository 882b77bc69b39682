package com.selrobex.common.iterations;

import java.util.NoSuchElementException;

/**
 * <p>An {@link Iteration} which provides access to the next element without consuming it,
 * to support lookahead.</p>
 * 
 */
public interface PeekingIteration<T, E extends Exception> extends Iteration<T, E> {
	/**
     * <p>Returns the next element in the iteration, without advancing the iteration.</p>
     *
	 * @return the next element
	 * @throws E if an error occurs while retrieving the next element
	 * @throws NoSuchElementException if the iteration has no more elements
	 */
	public T peek() throws E, NoSuchElementException;
}
