package com.selrobex.drasator.index;

import com.selrobex.common.collect.PartitionedSkippingIterable;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;

/**
 * <i>Does not check preconditions</i>
 */
public interface ImmutableIndexedCollection<T> extends PartitionedSkippingIterable<T> {

	/**
	 * <p>
	 * Find and return the first instance of the element from the index that <b>exactly</b> matches the
	 * given {@code theElement}.
	 * </p>
	 *
	 * @param theElement the element to find, should not be {@code null}
	 * @return the actual element in the index.
	 * @throws IndexException      if there was a problem interacting with the index.
	 */
	T get(final T theElement) throws IndexException;

	/**
	 * <p>
	 * Create a {@link SkippingIterator} for all elements within the given range.
	 * </p>
	 * <p/>
	 * <p/>
	 * <p>
	 * Note: The iterator that is returned is open on the range <code>[from, to)</code>;
	 * </p>
	 * <p/>
	 * <p/>
	 * <p>
	 * If no endpoints are given, create an iterator which iterates over the entire index in the order defined by the
	 * {@link #comparator() comparator} for this index.
	 * </p>
	 *
	 * @param theBegin the start range
	 * @param theEnd the ending range (exclusive)
	 *
	 * @return an iterator for all elements in the index according to the binding pattern defined by the {@code from}
	 *         and {@code to} elements.
	 */
	SkippingIterator<T> iterator(final T theBegin, final T theEnd);


	/**
	 * <p>
	 * Create a {@link SkippingIterator} on the range <code>[from, INF]</code>
	 * </p>
	 * <p>
	 *
	 * If no endpoint is given, create an iterator which iterates over the entire index in the order defined by the
	 * {@link #comparator() comparator} for this index.
	 * </p>
	 * <p/>
	 * <p>
	 * Note: The iterator that is returned is open on the range <code>[from, INF)</code>;
	 * </p>
	 *
	 * @param theBegin the start range
	 * @see {@link #iterator(Object, Object)}
	 */
	SkippingIterator<T> iterator(final T theBegin);

	/**
	 * The total {@link #size}(number of elements) in the index.
	 *
	 * @return the number of elements in the index;
	 */
	long size();

	/**
	 * Return the comparator for this index.
	 *
	 * @return the comparator for this index.
	 */
	@Override
	Comparator<T> comparator();

	/**
	 * Check whether the element exists within the index.
	 *
	 * @param theElement the element to check for; should not be {@code null}
	 * @return return {@code true} iff the element exists in the index.
	 */
	boolean contains(final T theElement);
}
