package com.selrobex.common.iterations;

import com.selrobex.common.base.Closeable;

/**
 * <p>Basic interface providing a simple means to iterate over elements, from which the desired results can be computed lazily.
 */
public interface Iteration<T, E extends Throwable> extends Closeable {
	/**
	 * <p>Retrieves the next element in the iteration.</p>
	 *
	 * @return the next element
	 */
	public T next() throws E;

	/**
	 * Returns <code>true</code> if the iteration has more elements
	 * @return <code>true</code> if the iteration has another element, otherwise <code>false</code>.
	 */
	public boolean hasNext() throws E;

	/**
	 * <p>Release the iterations resources.</p>
	 */
	public void close() throws E;
}
