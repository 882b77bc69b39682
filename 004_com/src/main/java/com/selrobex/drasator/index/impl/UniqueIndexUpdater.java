/*
 * Wraps another index updater and drops an element when it equals the one passed just before, so
 * runs of equal values in sorted input reach the delegate once. The last forwarded element is
 * state shared by both value paths and values; finish, size, listener and the update function go
 * straight to the delegate.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.google.common.base.Preconditions;

/**
 * <p>A delegating update which guarantees uniqueness in the updates that are performed.  It is assumed that the
 * elements received by this updater are sorted.</p>
 */
public class UniqueIndexUpdater<E> implements IndexUpdater<E> {

	private final IndexUpdater<E> mUpdater;

	/**
	 * Holds the last forwarded element; only adjacent duplicates are caught, so unsorted input
	 * such as a, b, a forwards a twice.
	 */
	private E mPrev;

	public UniqueIndexUpdater(IndexUpdater<E> theBuilder) {
		Preconditions.checkNotNull(theBuilder);
		mUpdater = theBuilder;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexUpdateFunction<E> getUpdateFunction() {
		return mUpdater.getUpdateFunction();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexUpdater.Result value(final E theValue) throws IndexException {
		return value(theValue, mUpdater.getUpdateFunction());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexUpdater.Result value(final E theElement, final IndexUpdateFunction<E> theUpdateFunction) throws IndexException {
		if (theElement.equals(mPrev)) {
			return IndexUpdater.Result.IGNORED;
		}

		mPrev = theElement;
		return mUpdater.value(theElement, theUpdateFunction);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void values(final BufferList<E> theElements) throws IndexException {
		// Unlike value, this path uses the delegate's default update function and discards its
		// result; for example a, a, b forwards a and b.
		for (final E aElement : theElements) {
			if (!aElement.equals(mPrev)) {
				mPrev = aElement;
				mUpdater.value(aElement);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finish() throws IndexException {
		mUpdater.finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size() {
		return mUpdater.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexUpdater<E> listener(final IndexListener<E> theListener) {
		mUpdater.listener(theListener);
		return this;
	}
}
