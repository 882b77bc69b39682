package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.collect.SkippingIterable;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;

/**
 * <p>Generic contract for a n-ary index, that provides an iterable interface for access to a sorted iteration.
 * <p>
 * This is generic for things that may not be indexed (e.g. unary indexes), or use {@link SkippingIterator}s.
 * </p>
 *
 */
public interface NaryIndex<T extends SupportsContext> extends Disposable, SkippingIterable<T> {

	/**
	 * <p>Returns true only if the given tuple exists in the index.</p>
	 *
	 * @param theT the value to check existence of
	 * @return true if the value exists
	 */
	boolean contains(T theT);

	/**
	 * <p>Returns the {@link Comparator} used by this index to sort its contents</p>
	 *
	 * @return the {@link Comparator} for this index
	 */
	@Override
	Comparator<T> comparator();

	/**
	 * Iterates the whole index in the order given by comparator(). The overloads below narrow this
	 * to a range in that same order, with the upper bound exclusive.
	 */
	@Override
	SkippingIterator<T> iterator();

	/**
	 * <p>Returns a subset of this index starting from the tuple {@code from} in this index.</p>
	 *
	 * @param from   the starting point in the index
	 * @return the iterator for this sub-index
	 */
	SkippingIterator<T> iterator(T from);

	/**
	 * <p>Returns a subset of this index between the tuple {@code from} and exclusively the {@code to}.</p>
	 *
	 * @param from   the starting point in the index
	 * @param to      the end point in the index
	 * @return the iterator for this sub-index
	 */
	SkippingIterator<T> iterator(T from, T to);

	/**
	 * Return the order of this index
	 *
	 * @return the {@link com.selrobex.drasator.index.IndexOrder} for this index
	 */
	IndexOrder order();

	/**
	 * <p>Returns the number of "rows" in this index.</p>
	 *
	 * @return the size of the index
	 */
	long size();

}
