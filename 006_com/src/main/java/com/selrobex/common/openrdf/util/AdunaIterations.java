package com.selrobex.common.openrdf.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import com.google.common.base.Predicate;

import info.aduna.iteration.CloseableIteration;
import info.aduna.iteration.Iteration;
import info.aduna.iteration.Iterations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for Aduna/Sesame {@link Iteration}s. The methods that read an iteration to its end close it
 * when done, even when reading fails.
 */
public final class AdunaIterations {

	private static final Logger LOGGER = LoggerFactory.getLogger(AdunaIterations.class);

	private AdunaIterations() {
	}

	/**
	 * Close the iteration if it can be closed, logging instead of throwing a failure. Null is ignored.
	 */
	public static void closeQuietly(final Iteration<?, ?> theIteration) {
		if (theIteration instanceof CloseableIteration) {
			try {
				((CloseableIteration<?, ?>) theIteration).close();
			}
			catch (Exception e) {
				LOGGER.warn("Error while closing iteration", e);
			}
		}
	}

	/**
	 * Read the iteration to its end, dropping the elements, and close it.
	 */
	public static <E extends Exception> void consume(final Iteration<?, E> theIteration) throws E {
		try {
			while (theIteration.hasNext()) {
				theIteration.next();
			}
		}
		finally {
			Iterations.closeCloseable(theIteration);
		}
	}

	/**
	 * Hand each element to the predicate, in order, until it returns false or the iteration ends;
	 * the iteration is closed then.
	 */
	public static <T, E extends Exception> void each(final Iteration<? extends T, E> theIteration, final Predicate<? super T> thePredicate) throws E {
		try {
			while (theIteration.hasNext()) {
				if (!thePredicate.apply(theIteration.next())) {
					break;
				}
			}
		}
		finally {
			Iterations.closeCloseable(theIteration);
		}
	}

	/**
	 * The first element of the iteration, if any, closing the iteration. More elements are ignored.
	 */
	public static <T, E extends Exception> Optional<T> singleResult(final Iteration<? extends T, E> theIteration) throws E {
		try {
			return theIteration.hasNext() ? Optional.ofNullable(theIteration.next()) : Optional.empty();
		}
		finally {
			Iterations.closeCloseable(theIteration);
		}
	}

	/**
	 * The number of elements the iteration has left; reads it to its end and closes it.
	 */
	public static <E extends Exception> long size(final Iteration<?, E> theIteration) throws E {
		long aCount = 0;
		try {
			while (theIteration.hasNext()) {
				theIteration.next();
				aCount++;
			}
		}
		finally {
			Iterations.closeCloseable(theIteration);
		}
		return aCount;
	}

	/**
	 * The elements the iteration has left, in order; reads it to its end and closes it.
	 */
	public static <T, E extends Exception> List<T> toList(final Iteration<? extends T, E> theIteration) throws E {
		final List<T> aList = new ArrayList<>();
		try {
			while (theIteration.hasNext()) {
				aList.add(theIteration.next());
			}
		}
		finally {
			Iterations.closeCloseable(theIteration);
		}
		return aList;
	}

	/**
	 * The iteration as an Iterable that can be iterated once; a failure of the iteration is rethrown
	 * unchecked. The iteration is closed when its end is reached.
	 */
	public static <T> Iterable<T> iterable(final Iteration<? extends T, ? extends Exception> theIteration) {
		return () -> new Iterator<T>() {
			private boolean mClosed = false;

			@Override
			public boolean hasNext() {
				if (mClosed) {
					return false;
				}
				try {
					final boolean aHasNext = theIteration.hasNext();
					if (!aHasNext) {
						mClosed = true;
						closeQuietly(theIteration);
					}
					return aHasNext;
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				try {
					return theIteration.next();
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}
}
