package com.selrobex.barc.message;

import com.selrobex.common.iterations.Iteration;

import java.util.Collections;
import java.util.NoSuchElementException;

import org.openrdf.model.Namespace;

/**
 * An iteration over the elements (statements, solutions) that the messages of a {@link MessageStream} hold:
 * subclasses compute the next element from the stream and call {@link #endOfData()} when there is none.
 */
public abstract class StreamIteration<T, E extends Exception> implements Iteration<T, E> {

	protected final MessageStream mStream;

	private T mNext = null;

	private boolean mEnded = false;

	private boolean mClosed = false;

	protected StreamIteration(final MessageStream theStream) {
		mStream = theStream;
	}

	/**
	 * The next element, or the result of {@link #endOfData()}.
	 */
	protected abstract T computeNext() throws E;

	/**
	 * Marks the end of the elements; returns null for {@code computeNext} to return.
	 */
	protected final T endOfData() {
		mEnded = true;
		return null;
	}

	@Override
	public boolean hasNext() throws E {
		if (mClosed || mEnded) {
			return false;
		}
		if (mNext == null) {
			mNext = computeNext();
		}
		return mNext != null && !mEnded;
	}

	@Override
	public T next() throws E {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		final T aNext = mNext;
		mNext = null;
		return aNext;
	}

	/**
	 * The namespaces of the elements: the encoding carries none.
	 */
	public Iterable<Namespace> namespaces() throws E {
		return Collections.emptyList();
	}

	/**
	 * Closes the stream, dropping what has not been read.
	 */
	@Override
	public void close() throws E {
		mClosed = true;
		mNext = null;
		mStream.close();
	}
}
