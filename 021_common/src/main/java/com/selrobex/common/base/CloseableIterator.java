package com.selrobex.common.base;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * An {@link Iterator} over resources that must be given back by calling {@link #close()}. The static
 * methods that consume an iterator close it when they are done; the ones that wrap it close it when
 * the wrapper is closed.
 */
public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {

	/**
	 * Give back the resources of this iterator. Closing twice does nothing more.
	 */
	@Override
	void close();

	/**
	 * Base class of closeable iterators that compute their elements one by one, as Guava's
	 * {@link AbstractIterator}: {@link #computeNext()} returns the next element or
	 * {@link #endOfData()}. {@link #close()} does nothing unless overridden.
	 */
	abstract class AbstractCloseableIterator<T> extends AbstractIterator<T> implements CloseableIterator<T> {
		@Override
		public void close() {
		}
	}

	/**
	 * An empty iterator
	 */
	static <T> CloseableIterator<T> empty() {
		return toCloseable(Collections.<T>emptyIterator());
	}

	/**
	 * An iterator over the single element
	 */
	static <T> CloseableIterator<T> singleton(final T theElement) {
		return toCloseable(Iterators.singletonIterator(theElement));
	}

	/**
	 * The iterator as a closeable iterator; closing it closes the given one if it is
	 * {@link AutoCloseable}.
	 */
	static <T> CloseableIterator<T> toCloseable(final Iterator<T> theIterator) {
		if (theIterator instanceof CloseableIterator) {
			return (CloseableIterator<T>) theIterator;
		}
		return toCloseable(theIterator, () -> {
			if (theIterator instanceof AutoCloseable) {
				closeQuietly((AutoCloseable) theIterator);
			}
		});
	}

	/**
	 * The iterator as a closeable iterator whose {@link #close()} runs the given action, once.
	 */
	static <T> CloseableIterator<T> toCloseable(final Iterator<T> theIterator, final Runnable theOnClose) {
		return new CloseableIterator<T>() {
			private boolean mClosed = false;

			@Override
			public boolean hasNext() {
				return !mClosed && theIterator.hasNext();
			}

			@Override
			public T next() {
				if (mClosed) {
					throw new NoSuchElementException("Iterator is closed");
				}
				return theIterator.next();
			}

			@Override
			public void remove() {
				theIterator.remove();
			}

			@Override
			public void close() {
				if (!mClosed) {
					mClosed = true;
					theOnClose.run();
				}
			}
		};
	}

	/**
	 * An iterator that closes the given one, and runs the given action, as soon as its last element
	 * has been read (or when it is closed, whichever comes first).
	 */
	static <T> CloseableIterator<T> closeAfterLast(final CloseableIterator<T> theIterator, final Runnable theOnEnd) {
		return new CloseableIterator<T>() {
			private boolean mClosed = false;

			@Override
			public boolean hasNext() {
				if (mClosed) {
					return false;
				}
				if (theIterator.hasNext()) {
					return true;
				}
				close();
				return false;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return theIterator.next();
			}

			@Override
			public void close() {
				if (!mClosed) {
					mClosed = true;
					try {
						theIterator.close();
					}
					finally {
						if (theOnEnd != null) {
							theOnEnd.run();
						}
					}
				}
			}
		};
	}

	/**
	 * The iterator of the function's results on the elements of the given one; closing it closes the
	 * given one.
	 */
	static <F, T> CloseableIterator<T> transform(final CloseableIterator<F> theIterator, final Function<? super F, ? extends T> theFunction) {
		return toCloseable(Iterators.transform(theIterator, theFunction::apply), theIterator::close);
	}

	/**
	 * Same as {@link #transform}
	 */
	static <F, T> CloseableIterator<T> map(final CloseableIterator<F> theIterator, final Function<? super F, ? extends T> theFunction) {
		return transform(theIterator, theFunction);
	}

	/**
	 * The iterator of the elements of the given one that pass the predicate; closing it closes the
	 * given one.
	 */
	static <T> CloseableIterator<T> filter(final CloseableIterator<T> theIterator, final Predicate<? super T> thePredicate) {
		return toCloseable(Iterators.filter(theIterator, thePredicate::test), theIterator::close);
	}

	/**
	 * The elements of the given iterators one after the other. Each is closed once read to its end;
	 * closing the result closes all that are left.
	 */
	@SafeVarargs
	static <T> CloseableIterator<T> concat(final CloseableIterator<? extends T>... theIterators) {
		return concat(Arrays.asList(theIterators));
	}

	/**
	 * The elements of the given iterators one after the other. Each is closed once read to its end;
	 * closing the result closes all that are left.
	 */
	static <T> CloseableIterator<T> concat(final Iterable<? extends CloseableIterator<? extends T>> theIterators) {
		final List<CloseableIterator<? extends T>> aIterators = ImmutableList.copyOf(theIterators);
		return new CloseableIterator<T>() {
			private int mIndex = 0;

			@Override
			public boolean hasNext() {
				while (mIndex < aIterators.size()) {
					if (aIterators.get(mIndex).hasNext()) {
						return true;
					}
					aIterators.get(mIndex++).close();
				}
				return false;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return aIterators.get(mIndex).next();
			}

			@Override
			public void close() {
				RuntimeException aError = null;
				for (; mIndex < aIterators.size(); mIndex++) {
					try {
						aIterators.get(mIndex).close();
					}
					catch (RuntimeException e) {
						if (aError == null) {
							aError = e;
						}
						else {
							aError.addSuppressed(e);
						}
					}
				}
				if (aError != null) {
					throw aError;
				}
			}
		};
	}

	/**
	 * The elements of the iterators the given iterator gives, one after the other; each is taken when
	 * the one before it is read to its end (and closed). Closing the result closes the current one and
	 * those not taken yet.
	 */
	static <T> CloseableIterator<T> concat(final Iterator<? extends CloseableIterator<? extends T>> theIterators) {
		return new CloseableIterator<T>() {
			private CloseableIterator<? extends T> mCurrent;

			@Override
			public boolean hasNext() {
				while (true) {
					if (mCurrent != null) {
						if (mCurrent.hasNext()) {
							return true;
						}
						mCurrent.close();
						mCurrent = null;
					}
					if (!theIterators.hasNext()) {
						return false;
					}
					mCurrent = theIterators.next();
				}
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return mCurrent.next();
			}

			@Override
			public void close() {
				final List<AutoCloseable> aRest = new ArrayList<>();
				if (mCurrent != null) {
					aRest.add(mCurrent);
					mCurrent = null;
				}
				theIterators.forEachRemaining(aRest::add);
				AutoCloser.close(aRest);
			}
		};
	}

	/**
	 * Read all the elements into a list and close the iterator
	 */
	static <T> List<T> toList(final CloseableIterator<T> theIterator) {
		try (CloseableIterator<T> aIter = theIterator) {
			final List<T> aList = new ArrayList<>();
			aIter.forEachRemaining(aList::add);
			return aList;
		}
	}

	/**
	 * Read all the elements into a set (in their order) and close the iterator
	 */
	static <T> Set<T> toSet(final CloseableIterator<T> theIterator) {
		try (CloseableIterator<T> aIter = theIterator) {
			final Set<T> aSet = new LinkedHashSet<>();
			aIter.forEachRemaining(aSet::add);
			return aSet;
		}
	}

	/**
	 * Count the elements and close the iterator
	 */
	static long size(final CloseableIterator<?> theIterator) {
		try (CloseableIterator<?> aIter = theIterator) {
			long aCount = 0;
			while (aIter.hasNext()) {
				aIter.next();
				aCount++;
			}
			return aCount;
		}
	}

	/**
	 * Whether the iterator has no element; it is closed
	 */
	static boolean isEmpty(final CloseableIterator<?> theIterator) {
		try (CloseableIterator<?> aIter = theIterator) {
			return !aIter.hasNext();
		}
	}

	/**
	 * The first element, if any (it must not be null); the iterator is closed
	 */
	static <T> Optional<T> first(final CloseableIterator<T> theIterator) {
		try (CloseableIterator<T> aIter = theIterator) {
			return aIter.hasNext() ? Optional.of(aIter.next()) : Optional.empty();
		}
	}

	/**
	 * Close, logging nothing and throwing nothing; null is allowed
	 */
	static void closeQuietly(final AutoCloseable theCloseable) {
		if (theCloseable != null) {
			try {
				theCloseable.close();
			}
			catch (Exception e) {
				// ignored, as the name says
			}
		}
	}
}
