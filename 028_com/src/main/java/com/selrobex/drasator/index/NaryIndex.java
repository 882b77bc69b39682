package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.SkippingIterable;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.Comparator;

/**
 * An interface for iterating over data elements from an index which can also return the data elements
 * in various orderings
 *
 */
public interface NaryIndex<T extends SupportsContext> extends Disposable, SkippingIterable<T> {

	/**
	 * Used by every overload below that takes no cache setting.
	 */
	BackendCache DEFAULT_CACHE_SETTING = BackendCache.Enabled;

	/**
	 * Indicates if the specified element is contained by this index.
	 *
	 * @param theElement the element to look for
	 * @return {@code true} if this index contains the element
	 */
	boolean contains(T theElement);

	/**
	 * Return the comparator that is used to create this index.
	 *
	 * @return the comparator.
	 */
	@Override
	Comparator<T> comparator();

	/**
	 * Returns the sort order for this index.
	 *
	 * @return the sort order.
	 */
	IndexOrder order();


	/**
	 * Return the base {@link IndexedCollection} of this index
	 *
	 * @return The base collection
	 */
	IndexedCollection<T> getBaseCollection();

	/**
	 * Iterate over the range <code>[theBegin, theEnd)</code> for the cache setting {@link #DEFAULT_CACHE_SETTING}.
	 *
	 * @param theBegin the inclusive lower bound of the iterator's range.
	 * @param theEnd   the exclusive upper bound of the iterator's range.
	 * @return an iterator on the specified range.
	 */
	@Override
	@MustBeClosed
	default SkippingIterator<T> iterator(final T theBegin, final T theEnd) {
		// Returned iterators must be closed by the caller.
		return iterator(theBegin, theEnd, DEFAULT_CACHE_SETTING);
	}

	/**
	 * Iterate over all values that are &ge; <code>theBegin</code> for the cache setting {@link #DEFAULT_CACHE_SETTING}.
	 *
	 * @param theBegin the inclusive lower bound of the iterator's range.
	 * @return an iterator on all values &ge; <code>theBegin</code>.
	 */
	@Override
	@MustBeClosed
	default SkippingIterator<T> iterator(final T theBegin) {
		return iterator(theBegin, DEFAULT_CACHE_SETTING);
	}

	/**
	 * Iterate over the whole collection for the specified cache setting.
	 *
	 * @param theCache the cache setting.
	 * @return an iterator on all elements contained in the current index.
	 */
	@MustBeClosed
	default SkippingIterator<T> iterator(final BackendCache theCache) {
		// Overloads without a cancellation point use a DummyCancellationPoint.
		return iterator(theCache, new DummyCancellationPoint());
	}

	/**
	 * Iterate over the whole collection.
	 *
	 * @return an iterator on all elements contained in the current index.
	 */
	@Override
	@MustBeClosed
	default SkippingIterator<T> iterator() {
		return iterator(DEFAULT_CACHE_SETTING, new DummyCancellationPoint());
	}

	/**
	 * Iterate over the range <code>[theBegin, theEnd)</code>.
	 *
	 * @param theBegin the inclusive lower bound of the iterator's range.
	 * @param theEnd   the exclusive upper bound of the iterator's range.
	 * @return an iterator on the specified range.
	 */
	@MustBeClosed
	default SkippingIterator<T> iterator(final T theBegin, final T theEnd, final BackendCache theCache) {
		// Range iteration is built on the whole-collection iterator and narrowed by
		// SkippingIterators. Implementations can override it to seek directly.
		return SkippingIterators.iterateRange(iterator(theCache), theBegin, theEnd);
	}

	/**
	 * Iterate over <code>[theBegin, ...)</code>.
	 *
	 * @param theBegin the inclusive lower bound of the iterator's range.
	 * @return an iterator on the specified range.
	 */
	@MustBeClosed
	default SkippingIterator<T> iterator(final T theBegin, final BackendCache theCache) {
		return SkippingIterators.iterateBeginning(iterator(theCache), theBegin);
	}

	/**
	 * Iterate over the range <code>[theBegin, theEnd)</code> for the cache setting {@link #DEFAULT_CACHE_SETTING}.
	 *
	 * @param theBegin the inclusive lower bound of the iterator's range.
	 * @param theEnd   the exclusive upper bound of the iterator's range.
	 * @return an iterator on the specified range.
	 */
	@MustBeClosed
	default SkippingIterator<T> iterator(final T theBegin, final T theEnd, final CancellationPoint theCancellationPoint) {
		return iterator(theBegin, theEnd, DEFAULT_CACHE_SETTING, theCancellationPoint);
	}

	/**
	 * Iterate over all values that are &ge; <code>theBegin</code> for the cache setting {@link #DEFAULT_CACHE_SETTING}.
	 *
	 * @param theBegin the inclusive lower bound of the iterator's range.
	 * @return an iterator on all values &ge; <code>theBegin</code>.
	 */
	@MustBeClosed
	default SkippingIterator<T> iterator(final T theBegin, final CancellationPoint theCancellationPoint) {
		return iterator(theBegin, DEFAULT_CACHE_SETTING, theCancellationPoint);
	}

	/**
	 * Iterate over the whole collection for the specified cache setting.
	 *
	 * @param theCache the cache setting.
	 * @return an iterator on all elements contained in the current index.
	 */
	@MustBeClosed
	SkippingIterator<T> iterator(final BackendCache theCache, final CancellationPoint theCancellationPoint);

	/**
	 * Iterate over the whole collection.
	 *
	 * @return an iterator on all elements contained in the current index.
	 */
	@MustBeClosed
	default SkippingIterator<T> iterator(final CancellationPoint theCancellationPoint) {
		// Every default overload ends in iterator(BackendCache, CancellationPoint), the only
		// iteration method an implementation must supply.
		return iterator(DEFAULT_CACHE_SETTING, theCancellationPoint);
	}

	/**
	 * Iterate over the range <code>[theBegin, theEnd)</code>.
	 *
	 * @param theBegin the inclusive lower bound of the iterator's range.
	 * @param theEnd   the exclusive upper bound of the iterator's range.
	 * @return an iterator on the specified range.
	 */
	@MustBeClosed
	default SkippingIterator<T> iterator(final T theBegin, final T theEnd, final BackendCache theCache, final CancellationPoint theCancellationPoint) {
		return SkippingIterators.iterateRange(iterator(theCache, theCancellationPoint), theBegin, theEnd);
	}

	/**
	 * Iterate over <code>[theBegin, ...)</code>.
	 *
	 * @param theBegin the inclusive lower bound of the iterator's range.
	 * @return an iterator on the specified range.
	 */
	@MustBeClosed
	default SkippingIterator<T> iterator(final T theBegin, final BackendCache theCache, final CancellationPoint theCancellationPoint) {
		return SkippingIterators.iterateBeginning(iterator(theCache, theCancellationPoint), theBegin);
	}
}
