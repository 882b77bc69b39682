package com.selrobex.common.collect;

import com.selrobex.common.iterations.Iteration;

import java.util.Comparator;

/**
 * An {@link Iteration} over elements sorted by its {@link #comparator()}, which can skip ahead to the
 * first element at or after a given one, and start again.
 */
public interface SkippingIteration<T, E extends Exception> extends Iteration<T, E> {

	/**
	 * Move to the first remaining element not before the given one and return it (as
	 * {@link #next()} would), or null if none remains
	 */
	T skipTo(T theElement) throws E;

	/**
	 * Go back to the first element
	 */
	void reset() throws E;

	Comparator<T> comparator();
}
