package com.selrobex.common.collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Factories of {@link ResettableIterator}s.
 */
public final class ResettableIterators {

	private ResettableIterators() {
		throw new AssertionError();
	}

	/**
	 * An iterator over the elements of the iterable; resetting it starts a new iteration of the
	 * iterable
	 */
	public static <T> ResettableIterator<T> fromIterable(final Iterable<T> theIterable) {
		return fromIterable(theIterable, () -> {});
	}

	/**
	 * An iterator over the elements of the iterable; resetting it starts a new iteration of the
	 * iterable, and closing it runs the given action once
	 */
	public static <T> ResettableIterator<T> fromIterable(final Iterable<T> theIterable, final Runnable theOnClose) {
		return new ResettableIterator<T>() {
			private Iterator<T> mIterator = theIterable.iterator();

			private boolean mClosed = false;

			@Override
			public void reset() {
				mIterator = theIterable.iterator();
			}

			@Override
			public boolean hasNext() {
				return !mClosed && mIterator.hasNext();
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return mIterator.next();
			}

			@Override
			public void close() {
				if (!mClosed) {
					mClosed = true;
					theOnClose.run();
				}
			}
		};
	}
}
