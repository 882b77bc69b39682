/*
 * Base class for N-ary indexes that forwards clear, persist, contains, comparator and every
 * iteration variant to one wrapped IndexedCollection, and keeps only the index order itself.
 * Subclasses supply the rest of the MutableNaryIndex contract. Construction registers the instance
 * with Disposables, and dispose releases it and then disposes the collection if it is Disposable.
 * Ordering and range bounds therefore come entirely from the collection's own comparator.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to provide support methods for N-Ary indexes.
 *
 */
abstract class AbstractNaryIndex<T extends SupportsContext> implements MutableNaryIndex<T> {
	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractNaryIndex.class);

	protected final IndexedCollection<T> mData;
	protected final IndexOrder mOrder;

	AbstractNaryIndex(IndexedCollection<T> theData, IndexOrder theOrder) {
		mData = theData;
		mOrder = theOrder;
		// Paired with Disposables.markReleased in dispose, so each instance is tracked from
		// construction until it is disposed.
		Disposables.markCreated(this);
	}

	@Override
	public IndexedCollection<T> getBaseCollection() {
		return mData;
	}

	@Override
	public Comparator<T> comparator() {
		return mData.comparator();
	}

	@Override
	public void clear() throws IndexException {
		mData.clear();
	}

	@Override
	public void dispose() {
		Disposables.markReleased(this);
		if (mData instanceof Disposable) {
			((Disposable) mData).dispose();
		}
	}

	@Override
	public SkippingIterator<T> iterator(T theBegin) {
		return mData.iterator(theBegin);
	}

	@Override
	public SkippingIterator<T> iterator(T theBegin, T theEnd) {
		return mData.iterator(theBegin, theEnd);
	}

	@Override
	public SkippingIterator<T> iterator(BackendCache theCache, CancellationPoint theCancellationPoint) {
		// The cache argument is not used here; the collection is iterated with only the
		// cancellation point.
		return mData.iterator(theCancellationPoint);
	}

	@Override
	public SkippingIterator<T> iterator(T theBegin, CancellationPoint theCancellationPoint) {
		return mData.iterator(theBegin, theCancellationPoint);
	}

	@Override
	public SkippingIterator<T> iterator(T theBegin, T theEnd, CancellationPoint theCancellationPoint) {
		return mData.iterator(theBegin, theEnd, theCancellationPoint);
	}

	@Override
	public boolean contains(T theElement) {
		return mData.contains(theElement);
	}

	@Override
	public IndexOrder order() {
		return mOrder;
	}

	@Override
	public void persist() throws IndexException {
		mData.persist();
	}

	@Override
	public String toString() {
		// The identity hash code tells apart distinct instances that share the same order in log
		// output.
		return order() + "Index(" + System.identityHashCode(this) + ")";
	}
}
