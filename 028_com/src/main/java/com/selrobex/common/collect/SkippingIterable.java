package com.selrobex.common.collect;

import java.util.Comparator;

/**
 * Sorted elements that can be read with {@link SkippingIterator}s, wholly or from a range.
 */
public interface SkippingIterable<T> extends Iterable<T> {

	/**
	 * An iterator over all the elements
	 */
	@Override
	SkippingIterator<T> iterator();

	/**
	 * An iterator over the elements not before the given one
	 */
	SkippingIterator<T> iterator(T theFrom);

	/**
	 * An iterator over the elements not before the first and before the second given one
	 */
	SkippingIterator<T> iterator(T theFrom, T theTo);

	/**
	 * The order of the elements
	 */
	Comparator<T> comparator();
}
