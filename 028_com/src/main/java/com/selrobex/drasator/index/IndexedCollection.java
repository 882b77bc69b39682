package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;

import java.io.IOException;

public interface IndexedCollection<T> extends ImmutableIndexedCollection<T>, Copyable<IndexedCollection<T>>, AutoCloseable {

	/**
	 * An iterator over the elements from {@code theBegin} (the first element if {@code null}) to before
	 * {@code theEnd} (the last element if {@code null}) that checks the cancellation point before each element.
	 */
	default SkippingIterator<T> iterator(final T theBegin, final T theEnd, final CancellationPoint theCancellationPoint) {
		final SkippingIterator<T> aElements = theBegin == null
		                                      ? theEnd == null ? iterator() : SkippingIterators.iterateUntil(iterator(), theEnd)
		                                      : theEnd == null
		                                        ? iterator(theBegin)
		                                        : iterator(theBegin, theEnd);
		return SkippingIterators.filter(aElements, theElement -> {
			theCancellationPoint.check();
			return true;
		});
	}

	default SkippingIterator<T> iterator(final T theBegin, final CancellationPoint theCancellationPoint) {
		return iterator(theBegin, null, theCancellationPoint);
	}

	default SkippingIterator<T> iterator(final CancellationPoint theCancellationPoint) {
		return iterator(null, null, theCancellationPoint);
	}

	IndexUpdater<T> insert() throws IOException;

	IndexUpdater<T> delete() throws IOException;

	/**
	 * IndexUpdaters builds these options with the update function and an ESTIMATED_SIZE hint. The
	 * hint may be null.
	 */
	IndexUpdater<T> update(Options theOptions) throws IOException;

	ExternalSorter<T> sorter(Options theIndexingOptions);

	/**
	 * Clear the target collection
	 */
	void clear() throws IndexException;

    void persist() throws IndexException;

	@Override
	void close() throws IndexException;
}
