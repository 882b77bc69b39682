package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.SortType;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

/**
 * <p>
 * An interface for {@link Iterator} producing {@link Solution}s. Additionally to the base
 * <code>Iterator</code> this interface has a {@link #getSortType()} method. This enables
 * optimizations in the operator tree evaluation based on the assumption that there is a certain
 * ordering in the iterator.
 * </p>
 */
public interface SolutionIterator<S extends Solution> extends Iterator<S>, CloseableIterator<S> {

	/**
	 * Every instance is registered with Disposables when it is created, so close() must call
	 * Disposables.markReleased to balance it.
	 */
	static abstract class AbstractSolutionIterator<S extends Solution> implements SolutionIterator<S> {

		AbstractSolutionIterator() {
			Disposables.markCreated(this);
		}
	}

	/**
	 * A single shared instance, so its close() can be reached by every caller of empty().
	 */
	SolutionIterator<Solution> EMPTY = new AbstractSolutionIterator<Solution>() {


		@Override
		public SortType getSortType() {
			return SortType.UNSORTED;
		}

		@Override
		public void close() {
			Disposables.markReleased(this);
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public Solution next() {
			throw new NoSuchElementException();
		}
	};


	/**
	 * Returns the {@link SortType} of this iterator
	 * 
	 * @return the sort
	 */
	SortType getSortType();

	static <S extends Solution> SolutionIterator<S> empty() {
		// The unchecked cast holds because EMPTY never returns an element.
		return (SolutionIterator<S>) EMPTY;
	}

	static <T extends Solution> SolutionIterator<T> of(final Iterator<T> theSource, final SortType theSortType, final Runnable theOnClose) {
		return new AbstractSolutionIterator<T>() {
			@Override
			public boolean hasNext() {
				return theSource.hasNext();
			}

			@Override
			public T next() {
				return theSource.next();
			}

			@Override
			public void close() throws RuntimeException {
				// The release is recorded before the callback runs, so it is recorded even if
				// theOnClose throws.
				Disposables.markReleased(this);
				theOnClose.run();
			}

			@Override
			public SortType getSortType() {
				return theSortType;
			}
		};
	}

	static <T extends Solution> SolutionIterator<T> of(final Stream<T> theStream) {
		// Closing the iterator closes the stream and runs its onClose handlers.
		return of(theStream.iterator(), SortType.UNSORTED, theStream::close);
	}

	@SafeVarargs
	static <T extends Solution> SolutionIterator<T> of(final T... theElements) {
		// Element order is kept, but the sort type is UNSORTED. An empty array gives a new empty
		// iterator, not EMPTY.
		return of(Arrays.stream(theElements));
	}

	static <T extends Solution> SolutionIterator<T> flatten(final Stream<Stream<T>> theStream) {
		final CloseableIterator<T> aFlatIterator = Streams.flatIterator(theStream);
		// Close is forwarded to the iterator built by Streams.flatIterator; results are always
		// reported as UNSORTED.
		return of(aFlatIterator, SortType.UNSORTED, aFlatIterator::close);
	}
}
