package com.selrobex.common.collect;

import com.selrobex.common.base.CloseableIterator;

import java.util.Comparator;

/**
 * A closeable iterator over elements sorted by its {@link #comparator()}, which can skip ahead to the
 * first element at or after a given one.
 */
public interface SkippingIterator<T> extends CloseableIterator<T>, ResettableIterator<T> {

	/**
	 * Move to the first remaining element that is not before the given one, and return it (as
	 * {@link #next()} would), or null if no such element remains. Never moves backwards.
	 */
	T skipTo(T theElement);

	/**
	 * Skip to the target given the element read last: that element itself if it is not before the
	 * target, else as {@link #skipTo(Object)}
	 */
	default T skipTo(final T theCurrent, final T theTarget) {
		return theCurrent != null && comparator().compare(theCurrent, theTarget) >= 0 ? theCurrent : skipTo(theTarget);
	}

	/**
	 * Does nothing: iterators over data in memory hold nothing to give back; others override it
	 */
	@Override
	default void close() {
	}

	/**
	 * The order of the elements
	 */
	Comparator<T> comparator();

	/**
	 * An estimate of the number of elements, or -1 if unknown
	 */
	long estimatedSize();
}
