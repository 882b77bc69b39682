package com.selrobex.common.collect;

import java.util.Comparator;

/**
 * Factories of {@link SkippingIteration}s.
 */
public final class SkippingIterations {

	private SkippingIterations() {
		throw new AssertionError();
	}

	/**
	 * The iteration with no element
	 */
	public static <T, E extends Exception> PeekingSkippingIteration<T, E> empty() {
		return fromIterator(SkippingIterators.<T>emptyIterator());
	}

	/**
	 * The iteration over the single element
	 */
	public static <T, E extends Exception> PeekingSkippingIteration<T, E> singleton(final T theElement, final Comparator<T> theComparator) {
		return fromIterator(SkippingIterators.singletonIterator(theElement, theComparator));
	}

	/**
	 * The iteration over the elements of the array, which must be sorted by the comparator
	 */
	public static <T, E extends Exception> PeekingSkippingIteration<T, E> forArray(final T[] theArray, final Comparator<T> theComparator) {
		return fromIterator(SkippingIterators.forArray(theArray, theComparator));
	}

	/**
	 * The elements of the skipping iterator as an iteration; closing the iteration closes the
	 * iterator
	 */
	public static <T, E extends Exception> PeekingSkippingIteration<T, E> fromIterator(final SkippingIterator<T> theIterator) {
		final PeekingSkippingIterator<T> aIterator = SkippingIterators.peekingIterator(theIterator);
		return new PeekingSkippingIteration<T, E>() {
			@Override
			public T skipTo(final T theElement) {
				return aIterator.skipTo(theElement);
			}

			@Override
			public void reset() {
				aIterator.reset();
			}

			@Override
			public Comparator<T> comparator() {
				return aIterator.comparator();
			}

			@Override
			public T peek() {
				return aIterator.peek();
			}

			@Override
			public T next() {
				return aIterator.next();
			}

			@Override
			public boolean hasNext() {
				return aIterator.hasNext();
			}

			@Override
			public void close() {
				aIterator.close();
			}
		};
	}
}
