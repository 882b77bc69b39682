/*
 * Gives mutable n-ary indexes a common base that forwards comparison, membership, range iteration,
 * clearing and persisting to one backing IndexedCollection, with the index order kept beside it.
 * Construction and dispose bracket each instance's lifetime through Disposables.markCreated and
 * markReleased.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * {@link com.selrobex.drasator.index.AbstractNaryIndex} provides some common method implementations for
 * {@link com.selrobex.drasator.index.MutableNaryIndex} implementations.
 * </p>
 * 
 * 
 */
@SuppressWarnings("deprecation")
abstract class AbstractNaryIndex<T extends SupportsContext> implements MutableNaryIndex<T> {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractNaryIndex.class);

	protected final IndexedCollection<T> mData;
	protected final IndexOrder mOrder;

	AbstractNaryIndex(final IndexedCollection<T> theData, final IndexOrder theOrder) {
		mData = theData;
		mOrder = theOrder;

		// Registers the instance as created; dispose marks it released again.
		Disposables.markCreated(this);
	}

	@Override
	public IndexedCollection<T> getBaseCollection() {
		return mData;
	}

	/** {@inheritDoc} */
	@Override
	public Comparator<T> comparator() {
		return mData.comparator();
	}

	/** {@inheritDoc} */
	@Override
	public void clear() throws IndexException {
		mData.clear();
	}

	/** {@inheritDoc} */
	@Override
	public void dispose() {
		Disposables.markReleased(this);
		// The backing collection is disposed only when it implements Disposable; otherwise only
		// the release mark is recorded.
		if (mData instanceof Disposable) {
			((Disposable)mData).dispose();
		}
	}

	/** {@inheritDoc} */
	@Override
	public SkippingIterator<T> iterator(BackendCache theCache) {		
		// The whole collection is read through iterator_2 of the backing data.
		return mData.iterator_2();
	}

	/** {@inheritDoc} */
	@Override
	public SkippingIterator<T> iterator(T theBegin) {
		return mData.iterator(theBegin);
	}

	/** {@inheritDoc} */
	@Override
	public SkippingIterator<T> iterator(T theBegin, T theEnd) {
		return mData.iterator(theBegin, theEnd);
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(final T theElement) {
		return mData.contains(theElement);
	}

	/** {@inheritDoc} */
	@Override
	public IndexOrder order() {
		return mOrder;
	}

	/** {@inheritDoc} */
	@Override
	public void persist() throws IndexException {
		mData.persist();
	}

	@Override
	public String toString() {
		// Uses the identity hash rather than hashCode, so the text tells instances apart without
		// relying on how elements define equality.
		return order() + "Index(" + System.identityHashCode(this) + ")";
	}
}
