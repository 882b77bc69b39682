/*
 * Chains iterations through one shared cursor, mIndex: hasNext moves it past each exhausted
 * iteration, closing that one, and next reads from the iteration it stops at. close starts from
 * the cursor, so iterations hasNext already closed are not closed again.
 */
package com.selrobex.common.iterations;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * The elements of several iterations, one after the other. Each is closed once read to its end;
 * closing this closes those left.
 */
public class MultiIteration<T, E extends Exception> implements Iteration<T, E> {

	private final List<Iteration<T, E>> mIterations;

	private int mIndex = 0;

	public MultiIteration(final Iterable<? extends Iteration<T, E>> theIterations) throws E {
		mIterations = ImmutableList.copyOf(theIterations);
	}

	@Override
	public boolean hasNext() throws E {
		while (mIndex < mIterations.size()) {
			if (mIterations.get(mIndex).hasNext()) {
				return true;
			}
			mIterations.get(mIndex++).close();
		}
		return false;
	}

	@Override
	public T next() throws E {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mIterations.get(mIndex).next();
	}

	@Override
	public void close() throws E {
		E aError = null;
		// A RuntimeException from one close is thrown at once and ends the loop; checked failures
		// are collected instead, the first thrown at the end with the others added as suppressed.
		for (; mIndex < mIterations.size(); mIndex++) {
			try {
				mIterations.get(mIndex).close();
			}
			catch (Exception e) {
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				@SuppressWarnings("unchecked")
				final E aE = (E) e;
				if (aError == null) {
					aError = aE;
				}
				else {
					aError.addSuppressed(aE);
				}
			}
		}
		if (aError != null) {
			throw aError;
		}
	}
}
