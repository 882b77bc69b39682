package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * An index iterator that is kept open across several ranges: {@link #setRange} moves it to a new range
 * [lower, upper] of the underlying sorted iterator, which is reset and skipped to the lower bound instead
 * of being opened again. The bounds are read when the iteration of a range starts, so a caller may
 * change the bound objects in place and call {@link #setRange} again.
 */
final class ReusableRangeIterator<T> implements SkippingIterator<T> {

	private final SkippingIterator<T> mDelegate;

	private T mLower;

	private T mUpper;

	/**
	 * The next element of the range, read ahead; null if not read yet or if the range is done.
	 */
	private T mNext;

	/**
	 * Whether the delegate must be reset and moved to the lower bound before the next read.
	 */
	private boolean mSeek = true;

	private boolean mDone = false;

	ReusableRangeIterator(final SkippingIterator<T> theDelegate) {
		mDelegate = theDelegate;
	}

	/**
	 * Restrict the iteration to the elements between the two bounds (both included), starting over.
	 */
	void setRange(final T theLower, final T theUpper) {
		mLower = theLower;
		mUpper = theUpper;
		reset();
	}

	@Override
	public void reset() {
		mSeek = true;
		mDone = false;
		mNext = null;
	}

	private boolean inRange(final T theElement) {
		return theElement != null && (mUpper == null || comparator().compare(theElement, mUpper) <= 0);
	}

	@Override
	public boolean hasNext() {
		if (mDone) {
			return false;
		}
		if (mNext == null) {
			if (mSeek) {
				mSeek = false;
				mDelegate.reset();
				mNext = mLower == null
				        ? (mDelegate.hasNext() ? mDelegate.next() : null)
				        : mDelegate.skipTo(mLower);
			}
			else if (mDelegate.hasNext()) {
				mNext = mDelegate.next();
			}
			if (!inRange(mNext)) {
				mNext = null;
				mDone = true;
			}
		}
		return mNext != null;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		final T aNext = mNext;
		mNext = null;
		return aNext;
	}

	@Override
	public T skipTo(final T theElement) {
		if (mSeek) {
			hasNext();
		}
		if (mDone) {
			return null;
		}
		if (mNext != null && comparator().compare(mNext, theElement) >= 0) {
			final T aNext = mNext;
			mNext = null;
			return aNext;
		}
		mNext = null;
		final T aNext = mDelegate.skipTo(theElement);
		if (!inRange(aNext)) {
			mDone = true;
			return null;
		}
		return aNext;
	}

	@Override
	public Comparator<T> comparator() {
		return mDelegate.comparator();
	}

	@Override
	public long estimatedSize() {
		return mDelegate.estimatedSize();
	}

	@Override
	public void close() {
		mDelegate.close();
	}
}
