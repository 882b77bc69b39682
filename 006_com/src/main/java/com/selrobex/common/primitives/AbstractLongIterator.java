package com.selrobex.common.primitives;

import java.util.NoSuchElementException;

import com.selrobex.common.collect.PeekingLongIterator;

/**
 * Base class of long iterators that compute their values one at a time, in the manner of Guava's
 * {@code AbstractIterator}: {@link #computeNext()} returns the next value or {@link #endOfData()}.
 */
public abstract class AbstractLongIterator implements CloseableLongIterator, ResettableLongIterator, PeekingLongIterator {

	/**
	 * The value returned by {@link #endOfData()}, and by skipping when no value is left
	 */
	public static final long NO_NEXT_ELEMENT = Long.MIN_VALUE;

	private enum State {
		READY, NOT_READY, DONE, FAILED
	}

	private State mState;

	private long mNext;

	protected AbstractLongIterator() {
		mState = State.NOT_READY;
	}

	/**
	 * An iterator whose first value is already known: the given one, then those of
	 * {@link #computeNext()}
	 */
	protected AbstractLongIterator(final long theFirst) {
		mState = State.READY;
		mNext = theFirst;
	}

	/**
	 * Compute the next value, or return {@link #endOfData()} if there is none
	 */
	protected abstract long computeNext();

	/**
	 * Go back to the first value. Iterators that can be reset override this.
	 */
	protected void performReset() {
		throw new UnsupportedOperationException(getClass().getName() + " cannot be reset");
	}

	/**
	 * Marks the end of the values
	 */
	protected final long endOfData() {
		mState = State.DONE;
		return NO_NEXT_ELEMENT;
	}

	/**
	 * Whether the end was reached
	 */
	protected final boolean isDone() {
		return mState == State.DONE;
	}

	/**
	 * Whether the next value has been computed and not returned yet
	 */
	protected final boolean isReady() {
		return mState == State.READY;
	}

	/**
	 * Set the next value to be returned, as computed outside {@link #computeNext()}
	 */
	protected final void setNext(final long theNext) {
		mNext = theNext;
		mState = State.READY;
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
				mState = State.FAILED;
				final long aNext = computeNext();
				if (mState != State.DONE) {
					mNext = aNext;
					mState = State.READY;
				}
				return mState == State.READY;
		}
	}

	@Override
	public long next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		mState = State.NOT_READY;
		return mNext;
	}

	@Override
	public long peek() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mNext;
	}

	/**
	 * The state as it is before any value is read
	 */
	protected final void clearState() {
		mState = State.NOT_READY;
	}

	@Override
	public void reset() {
		performReset();
		clearState();
	}

	/**
	 * Does nothing; iterators that hold resources override it
	 */
	@Override
	public void close() {
	}
}
