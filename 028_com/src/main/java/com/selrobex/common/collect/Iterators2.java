package com.selrobex.common.collect;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * Iterator helpers beyond Guava's {@code Iterators}.
 */
public final class Iterators2 {

	private Iterators2() {
		throw new AssertionError();
	}

	/**
	 * An iterator over the elements of the array
	 */
	@SafeVarargs
	public static <T> PeekingIterator<T> forArray(final T... theElements) {
		return new ArrayIterator<>(theElements);
	}

	/**
	 * A peeking iterator with no element
	 */
	public static <T> PeekingIterator<T> emptyPeekingIterator() {
		return Iterators.peekingIterator(java.util.Collections.<T>emptyIterator());
	}

	/**
	 * The iterator as a peeking one
	 */
	public static <T> PeekingIterator<T> peekingIterator(final Iterator<? extends T> theIterator) {
		return Iterators.peekingIterator(theIterator);
	}

	/**
	 * The function's results on the elements
	 */
	public static <F, T> Iterator<T> transform(final Iterator<F> theIterator, final Function<? super F, ? extends T> theFunction) {
		return Iterators.transform(theIterator, theFunction::apply);
	}

	/**
	 * An iterator returning the element the given number of times
	 */
	public static <T> Iterator<T> repeat(final T theElement, final long theTimes) {
		return new Iterator<T>() {
			private long mLeft = theTimes;

			@Override
			public boolean hasNext() {
				return mLeft > 0;
			}

			@Override
			public T next() {
				if (mLeft <= 0) {
					throw new NoSuchElementException();
				}
				mLeft--;
				return theElement;
			}
		};
	}
}
