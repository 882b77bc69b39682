package com.selrobex.common.iterations;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Factories of and operations on {@link Iteration}s. Those that read an iteration to its end close
 * it; those that wrap one close it when the wrapper is closed.
 */
public final class Iterations {

	private Iterations() {
		throw new AssertionError();
	}

	/**
	 * The iteration with no element
	 */
	public static <T, E extends Exception> Iteration<T, E> emptyIteration() {
		return toIteration(Collections.<T>emptyIterator());
	}

	/**
	 * Same as {@link #emptyIteration()}
	 */
	public static <T, E extends Exception> Iteration<T, E> empty() {
		return emptyIteration();
	}

	/**
	 * The iteration over the single element
	 */
	public static <T, E extends Exception> Iteration<T, E> singletonIteration(final T theElement) {
		return toIteration(Iterators.singletonIterator(theElement));
	}

	/**
	 * The elements of the iterator as an iteration
	 */
	public static <T, E extends Exception> Iteration<T, E> toIteration(final Iterator<? extends T> theIterator) {
		return new Iteration<T, E>() {
			@Override
			public T next() {
				return theIterator.next();
			}

			@Override
			public boolean hasNext() {
				return theIterator.hasNext();
			}

			@Override
			public void close() {
				if (theIterator instanceof AutoCloseable) {
					try {
						((AutoCloseable) theIterator).close();
					}
					catch (RuntimeException e) {
						throw e;
					}
					catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}
		};
	}

	/**
	 * The elements of the iterable as an iteration
	 */
	public static <T, E extends Exception> Iteration<T, E> toIteration(final Iterable<? extends T> theIterable) {
		return toIteration(theIterable.iterator());
	}

	/**
	 * The elements of the iteration as an iterator; a failure of the iteration is thrown unchecked
	 * (wrapped in a {@link RuntimeException} if it is checked). The iteration is closed once read to
	 * its end.
	 */
	public static <T, E extends Exception> Iterator<T> toIterator(final Iteration<T, E> theIteration) {
		return new Iterator<T>() {
			private boolean mClosed = false;

			@Override
			public boolean hasNext() {
				if (mClosed) {
					return false;
				}
				try {
					if (theIteration.hasNext()) {
						return true;
					}
					mClosed = true;
					theIteration.close();
					return false;
				}
				catch (Exception e) {
					throw unchecked(e);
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
					throw unchecked(e);
				}
			}
		};
	}

	private static RuntimeException unchecked(final Exception theError) {
		return theError instanceof RuntimeException ? (RuntimeException) theError : new RuntimeException(theError);
	}

	/**
	 * Close the iteration, ignoring failures; null is allowed
	 */
	public static void closeQuietly(final Iteration<?, ?> theIteration) {
		if (theIteration != null) {
			try {
				theIteration.close();
			}
			catch (Throwable e) {
				// ignored, as the name says
			}
		}
	}

	/**
	 * All the elements, in a list; the iteration is closed
	 */
	public static <T, E extends Exception> List<T> list(final Iteration<T, E> theIteration) throws E {
		final List<T> aList = new ArrayList<>();
		try {
			while (theIteration.hasNext()) {
				aList.add(theIteration.next());
			}
		}
		finally {
			theIteration.close();
		}
		return aList;
	}

	/**
	 * All the elements, in a set (in their order); the iteration is closed
	 */
	public static <T, E extends Exception> Set<T> set(final Iteration<T, E> theIteration) throws E {
		return new LinkedHashSet<>(list(theIteration));
	}

	/**
	 * The number of elements; the iteration is read and closed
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
			theIteration.close();
		}
		return aCount;
	}

	/**
	 * Read the iteration to its end and close it
	 *
	 * @return the number of elements read
	 */
	public static <E extends Exception> long consume(final Iteration<?, E> theIteration) throws E {
		return size(theIteration);
	}

	/**
	 * The function's results on the elements
	 */
	public static <I, O, E extends Exception> Iteration<O, E> transform(final Iteration<I, E> theIteration, final Function<? super I, ? extends O> theFunction) {
		return new Iteration<O, E>() {
			@Override
			public O next() throws E {
				return theFunction.apply(theIteration.next());
			}

			@Override
			public boolean hasNext() throws E {
				return theIteration.hasNext();
			}

			@Override
			public void close() throws E {
				theIteration.close();
			}
		};
	}

	/**
	 * The elements that pass the predicate
	 */
	public static <T, E extends Exception> Iteration<T, E> filter(final Iteration<T, E> theIteration, final Predicate<? super T> thePredicate) {
		return new AbstractIteration<T, E>() {
			@Override
			protected T computeNext() throws E {
				while (theIteration.hasNext()) {
					final T aNext = theIteration.next();
					if (thePredicate.test(aNext)) {
						return aNext;
					}
				}
				return endOfData();
			}

			@Override
			public void close() throws E {
				super.close();
				theIteration.close();
			}
		};
	}

	/**
	 * The elements without repeats (the first of equal ones is kept)
	 */
	public static <T, E extends Exception> Iteration<T, E> unique(final Iteration<T, E> theIteration) {
		final Set<T> aSeen = new HashSet<>();
		return filter(theIteration, aSeen::add);
	}

	/**
	 * The elements of the iterations one after the other
	 */
	public static <T, E extends Exception> Iteration<T, E> concat(final Iterable<? extends Iteration<T, E>> theIterations) {
		try {
			return new MultiIteration<>(theIterations);
		}
		catch (Exception e) {
			// the constructor only copies the list
			throw unchecked(e);
		}
	}

	/**
	 * The elements of the iterations one after the other
	 */
	@SafeVarargs
	public static <T, E extends Exception> Iteration<T, E> concat(final Iteration<T, E>... theIterations) {
		return concat(Arrays.asList(theIterations));
	}

	/**
	 * The iteration with its failures turned by the function into failures of another type
	 */
	public static <T, IE extends Throwable, OE extends Throwable> Iteration<T, OE> transformException(final Iteration<T, IE> theIteration,
	                                                                                                final com.google.common.base.Function<IE, OE> theFunction) {
		return new TransformException<>(theFunction, theIteration);
	}
}
