package com.selrobex.common.iterations;

import java.util.NoSuchElementException;

/**
 * Base class of iterations that compute their elements one at a time, in the manner of Guava's
 * {@code AbstractIteration}: {@link #computeNext()} returns the next element or
 * {@link #endOfData()}. {@link #close()} marks the end; subclasses holding resources override it.
 */
public abstract class AbstractIteration<T, E extends Exception> implements PeekingIteration<T, E> {

	private enum State {
		READY, NOT_READY, DONE, FAILED
	}

	private State mState = State.NOT_READY;

	private T mNext;

	/**
	 * Compute the next element; return {@link #endOfData()} when there is none
	 */
	protected abstract T computeNext() throws E;

	/**
	 * Marks the end of the elements
	 */
	protected final T endOfData() {
		mState = State.DONE;
		return null;
	}

	@Override
	public boolean hasNext() throws E {
		switch (mState) {
			case READY:
				return true;
			case DONE:
				return false;
			case FAILED:
				throw new IllegalStateException("Iteration failed before");
			default:
				mState = State.FAILED;
				final T aNext = computeNext();
				if (mState != State.DONE) {
					mNext = aNext;
					mState = State.READY;
				}
				return mState == State.READY;
		}
	}

	@Override
	public T next() throws E {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		mState = State.NOT_READY;
		final T aResult = mNext;
		mNext = null;
		return aResult;
	}

	@Override
	public T peek() throws E {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mNext;
	}

	@Override
	public void close() throws E {
		mState = State.DONE;
		mNext = null;
	}
}
