package com.selrobex.common.collect;

import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * Base class of {@link SkippingIterator}s that compute their elements one at a time, in the manner of
 * Guava's {@code AbstractIterator}: {@link #computeNext()} returns the next element, or
 * {@link #endOfData()} when there is none. {@link #computeSkipTo} reads forward by default;
 * subclasses that can seek override it. Elements must not be null.
 */
public abstract class AbstractSkippingIterator<T> implements PeekingSkippingIterator<T> {

	private enum State {
		/** the next element has been computed and not returned */
		READY,
		/** the next element is not computed yet */
		NOT_READY,
		/** no element is left */
		DONE,
		/** computing the next element failed */
		FAILED
	}

	private final Comparator<T> mComparator;

	private State mState = State.NOT_READY;

	private T mNext;

	private boolean mClosed = false;

	protected AbstractSkippingIterator(final Comparator<T> theComparator) {
		mComparator = theComparator;
	}

	/**
	 * Compute the next element; return {@link #endOfData()} when there is none
	 */
	protected abstract T computeNext();

	/**
	 * Compute the first element not before the given one; return {@link #endOfData()} when there is
	 * none. By default reads forward with {@link #computeNext()}.
	 */
	protected T computeSkipTo(final T theElement) {
		T aNext;
		while ((aNext = computeNext()) != null && mState != State.DONE) {
			if (mComparator.compare(aNext, theElement) >= 0) {
				return aNext;
			}
		}
		return endOfData();
	}

	/**
	 * Go back to the first element. Iterators that can be reset override this.
	 */
	protected void performReset() {
		throw new UnsupportedOperationException(getClass().getName() + " cannot be reset");
	}

	/**
	 * Marks the end of the elements; to be returned by {@link #computeNext()} and
	 * {@link #computeSkipTo}
	 */
	protected final T endOfData() {
		mState = State.DONE;
		return null;
	}

	@Override
	public boolean hasNext() {
		switch (mState) {
			case READY:
				return true;
			case DONE:
				return false;
			case FAILED:
				throw new IllegalStateException("Iterator failed before");
			default:
				if (mClosed) {
					return false;
				}
				mState = State.FAILED;
				final T aNext = computeNext();
				if (mState != State.DONE) {
					mNext = aNext;
					mState = aNext == null ? State.DONE : State.READY;
				}
				return mState == State.READY;
		}
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		mState = State.NOT_READY;
		final T aResult = mNext;
		mNext = null;
		return aResult;
	}

	@Override
	public T peek() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mNext;
	}

	@Override
	public T skipTo(final T theElement) {
		return skip(null, theElement);
	}

	/**
	 * Skip to the target given the element read last: that element itself if it is not before the
	 * target, else the result of {@link #computeSkipTo(Object, Object)}
	 */
	@Override
	public T skipTo(final T theCurrent, final T theTarget) {
		if (theCurrent != null && mComparator.compare(theCurrent, theTarget) >= 0) {
			return theCurrent;
		}
		return skip(theCurrent, theTarget);
	}

	/**
	 * Compute the first element not before the target, given the element read last (may be null);
	 * by default {@link #computeSkipTo(Object)}
	 */
	protected T computeSkipTo(final T theCurrent, final T theTarget) {
		return computeSkipTo(theTarget);
	}

	private T skip(final T theCurrent, final T theElement) {
		if (mState == State.READY) {
			if (mComparator.compare(mNext, theElement) >= 0) {
				return next();
			}
			mState = State.NOT_READY;
			mNext = null;
		}
		else if (mState == State.DONE || mClosed) {
			return null;
		}
		else if (mState == State.FAILED) {
			throw new IllegalStateException("Iterator failed before");
		}

		mState = State.FAILED;
		final T aResult = theCurrent == null ? computeSkipTo(theElement) : computeSkipTo(theCurrent, theElement);
		if (mState == State.DONE) {
			return null;
		}
		if (aResult == null) {
			mState = State.DONE;
			return null;
		}
		mState = State.NOT_READY;
		return aResult;
	}

	/**
	 * Like {@link #skipTo}, but the element found stays the next one
	 */
	void skipToWithoutConsuming(final T theElement) {
		final T aResult = skipTo(theElement);
		if (aResult != null) {
			mNext = aResult;
			mState = State.READY;
		}
	}

	@Override
	public void reset() {
		performReset();
		mNext = null;
		mState = State.NOT_READY;
	}

	@Override
	public Comparator<T> comparator() {
		return mComparator;
	}

	/**
	 * -1: the size is not known
	 */
	@Override
	public long estimatedSize() {
		return -1;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	public boolean isClosed() {
		return mClosed;
	}

	/**
	 * Marks the iterator closed: no more elements are returned. Subclasses that hold resources give
	 * them back and call this.
	 */
	@Override
	public void close() {
		mClosed = true;
		mNext = null;
		mState = State.DONE;
	}
}
