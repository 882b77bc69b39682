package com.selrobex.common.collect;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Factories and operations on {@link SkippingIterator}s. The operations that take iterators close
 * them when the result is closed, and reset them when it is reset.
 */
public final class SkippingIterators {

	private SkippingIterators() {
		throw new AssertionError();
	}

	/**
	 * The iterator with no element
	 */
	public static <T> PeekingSkippingIterator<T> emptyIterator() {
		return new AbstractSkippingIterator<T>((a, b) -> 0) {
			@Override
			protected T computeNext() {
				return endOfData();
			}

			@Override
			protected T computeSkipTo(final T theElement) {
				return endOfData();
			}

			@Override
			protected void performReset() {
			}
		};
	}

	/**
	 * The iterator over the single element
	 */
	@SuppressWarnings("unchecked")
	public static <T> PeekingSkippingIterator<T> singletonIterator(final T theElement, final Comparator<T> theComparator) {
		return forArray((T[]) new Object[] { theElement }, theComparator);
	}

	/**
	 * The iterator over the elements of the array, which must be sorted by the comparator
	 */
	public static <T> PeekingSkippingIterator<T> forArray(final T[] theArray, final Comparator<T> theComparator) {
		return forArray(theArray, 0, theArray.length, theComparator);
	}

	/**
	 * The iterator over the elements of the array from the start (included) to the end (excluded),
	 * which must be sorted by the comparator
	 */
	public static <T> PeekingSkippingIterator<T> forArray(final T[] theArray, final int theStart, final int theEnd, final Comparator<T> theComparator) {
		return new AbstractSkippingIterator<T>(theComparator) {
			private int mPos = theStart;

			@Override
			protected T computeNext() {
				return mPos < theEnd ? theArray[mPos++] : endOfData();
			}

			@Override
			protected T computeSkipTo(final T theElement) {
				// the first position not before the element
				int aLow = mPos, aHigh = theEnd;
				while (aLow < aHigh) {
					final int aMid = (aLow + aHigh) >>> 1;
					if (theComparator.compare(theArray[aMid], theElement) < 0) {
						aLow = aMid + 1;
					}
					else {
						aHigh = aMid;
					}
				}
				mPos = aLow;
				return computeNext();
			}

			@Override
			protected void performReset() {
				mPos = theStart;
			}

			@Override
			public long estimatedSize() {
				return theEnd - theStart;
			}
		};
	}

	/**
	 * The iterator as a peeking one
	 */
	public static <T> PeekingSkippingIterator<T> peekingIterator(final SkippingIterator<T> theIterator) {
		if (theIterator instanceof AbstractSkippingIterator) {
			return (AbstractSkippingIterator<T>) theIterator;
		}
		return new DelegatingIterator<T, T>(theIterator, theIterator.comparator()) {
			@Override
			protected T computeNext() {
				return theIterator.hasNext() ? theIterator.next() : endOfData();
			}

			@Override
			protected T computeSkipTo(final T theElement) {
				final T aResult = theIterator.skipTo(theElement);
				return aResult != null ? aResult : endOfData();
			}
		};
	}

	/**
	 * A sorted iterator over the elements (which must be sorted by the comparator) of a plain
	 * iterator; skipping reads forward. It cannot be reset.
	 */
	public static <T> PeekingSkippingIterator<T> wrap(final Iterator<T> theIterator, final Comparator<T> theComparator) {
		return new AbstractSkippingIterator<T>(theComparator) {
			@Override
			protected T computeNext() {
				return theIterator.hasNext() ? theIterator.next() : endOfData();
			}

			@Override
			public void close() {
				super.close();
				if (theIterator instanceof AutoCloseable) {
					com.selrobex.common.base.CloseableIterator.closeQuietly((AutoCloseable) theIterator);
				}
			}
		};
	}

	/**
	 * The elements of the iterator that pass the predicate
	 */
	public static <T> PeekingSkippingIterator<T> filter(final SkippingIterator<T> theIterator, final Predicate<? super T> thePredicate) {
		return new DelegatingIterator<T, T>(theIterator, theIterator.comparator()) {
			@Override
			protected T computeNext() {
				while (theIterator.hasNext()) {
					final T aNext = theIterator.next();
					if (thePredicate.test(aNext)) {
						return aNext;
					}
				}
				return endOfData();
			}

			@Override
			protected T computeSkipTo(final T theElement) {
				final T aNext = theIterator.skipTo(theElement);
				if (aNext == null) {
					return endOfData();
				}
				return thePredicate.test(aNext) ? aNext : computeNext();
			}
		};
	}

	/**
	 * The function's results on the elements of the iterator, sorted by the given comparator: the
	 * function must keep the order, and the inverse function must turn a result back into an
	 * element to skip to.
	 */
	public static <F, T> PeekingSkippingIterator<T> transform(final SkippingIterator<F> theIterator, final Function<? super F, ? extends T> theFunction,
	                                                          final Function<? super T, ? extends F> theInverse, final Comparator<T> theComparator) {
		return new DelegatingIterator<F, T>(theIterator, theComparator) {
			@Override
			protected T computeNext() {
				return theIterator.hasNext() ? theFunction.apply(theIterator.next()) : endOfData();
			}

			@Override
			protected T computeSkipTo(final T theElement) {
				final F aNext = theIterator.skipTo(theInverse.apply(theElement));
				return aNext == null ? endOfData() : theFunction.apply(aNext);
			}
		};
	}

	/**
	 * The elements of the first iterator followed by those of the second; all the elements of the
	 * first must be before those of the second.
	 */
	public static <T> PeekingSkippingIterator<T> concat(final SkippingIterator<T> theFirst, final SkippingIterator<T> theSecond) {
		return new AbstractSkippingIterator<T>(theFirst.comparator()) {
			@Override
			protected T computeNext() {
				if (theFirst.hasNext()) {
					return theFirst.next();
				}
				return theSecond.hasNext() ? theSecond.next() : endOfData();
			}

			@Override
			protected T computeSkipTo(final T theElement) {
				T aNext = theFirst.skipTo(theElement);
				if (aNext == null) {
					aNext = theSecond.skipTo(theElement);
				}
				return aNext != null ? aNext : endOfData();
			}

			@Override
			protected void performReset() {
				theFirst.reset();
				theSecond.reset();
			}

			@Override
			public long estimatedSize() {
				final long aFirstSize = theFirst.estimatedSize(), aSecondSize = theSecond.estimatedSize();
				return aFirstSize < 0 || aSecondSize < 0 ? -1 : aFirstSize + aSecondSize;
			}

			@Override
			public void close() {
				super.close();
				try {
					theFirst.close();
				}
				finally {
					theSecond.close();
				}
			}
		};
	}

	/**
	 * The elements of the iterators given one after the other; each must hold only elements after
	 * those of the iterators before it. Each iterator is closed when the next one is taken.
	 */
	public static <T> PeekingSkippingIterator<T> concat(final ResettableIterator<SkippingIterator<T>> theIterators, final Comparator<T> theComparator,
	                                                    final long theEstimatedSize) {
		return new AbstractSkippingIterator<T>(theComparator) {
			private SkippingIterator<T> mCurrent;

			private boolean advance() {
				if (mCurrent != null) {
					mCurrent.close();
					mCurrent = null;
				}
				if (theIterators.hasNext()) {
					mCurrent = theIterators.next();
					return true;
				}
				return false;
			}

			@Override
			protected T computeNext() {
				while (mCurrent != null || advance()) {
					if (mCurrent.hasNext()) {
						return mCurrent.next();
					}
					if (!advance()) {
						break;
					}
				}
				return endOfData();
			}

			@Override
			protected T computeSkipTo(final T theElement) {
				while (mCurrent != null || advance()) {
					final T aNext = mCurrent.skipTo(theElement);
					if (aNext != null) {
						return aNext;
					}
					if (!advance()) {
						break;
					}
				}
				return endOfData();
			}

			@Override
			protected void performReset() {
				if (mCurrent != null) {
					mCurrent.close();
					mCurrent = null;
				}
				theIterators.reset();
			}

			@Override
			public long estimatedSize() {
				return theEstimatedSize;
			}

			@Override
			public void close() {
				super.close();
				if (mCurrent != null) {
					mCurrent.close();
					mCurrent = null;
				}
				theIterators.close();
			}
		};
	}

	/**
	 * The element followed by those of the iterator; the element must be before them
	 */
	public static <T> PeekingSkippingIterator<T> prepend(final T theElement, final SkippingIterator<T> theIterator) {
		return concat(singletonIterator(theElement, theIterator.comparator()), theIterator);
	}

	/**
	 * The elements of the iterator before the given end (excluded)
	 */
	public static <T> PeekingSkippingIterator<T> iterateUntil(final SkippingIterator<T> theIterator, final T theEnd) {
		final Comparator<T> aComparator = theIterator.comparator();
		return new DelegatingIterator<T, T>(theIterator, aComparator) {
			@Override
			protected T computeNext() {
				return check(theIterator.hasNext() ? theIterator.next() : null);
			}

			@Override
			protected T computeSkipTo(final T theElement) {
				return check(theIterator.skipTo(theElement));
			}

			private T check(final T theNext) {
				return theNext != null && aComparator.compare(theNext, theEnd) < 0 ? theNext : endOfData();
			}
		};
	}

	/**
	 * The elements of the iterator not before the given beginning
	 */
	public static <T> PeekingSkippingIterator<T> iterateBeginning(final SkippingIterator<T> theIterator, final T theBegin) {
		return new DelegatingIterator<T, T>(theIterator, theIterator.comparator()) {
			private boolean mStarted = false;

			@Override
			protected T computeNext() {
				if (!mStarted) {
					mStarted = true;
					final T aFirst = theIterator.skipTo(theBegin);
					return aFirst != null ? aFirst : endOfData();
				}
				return theIterator.hasNext() ? theIterator.next() : endOfData();
			}

			@Override
			protected T computeSkipTo(final T theElement) {
				mStarted = true;
				final T aTarget = comparator().compare(theElement, theBegin) < 0 ? theBegin : theElement;
				final T aNext = theIterator.skipTo(aTarget);
				return aNext != null ? aNext : endOfData();
			}

			@Override
			protected void performReset() {
				super.performReset();
				mStarted = false;
			}
		};
	}

	/**
	 * The elements of the iterator not before the beginning (included) and before the end (excluded)
	 */
	public static <T> PeekingSkippingIterator<T> iterateRange(final SkippingIterator<T> theIterator, final T theBegin, final T theEnd) {
		return iterateUntil(iterateBeginning(theIterator, theBegin), theEnd);
	}

	/**
	 * The elements of both iterators, in order; an element in both is returned once (the first's)
	 */
	public static <T> PeekingSkippingIterator<T> union(final SkippingIterator<T> theFirst, final SkippingIterator<T> theSecond) {
		return union(theFirst.comparator(), theFirst, theSecond);
	}

	/**
	 * The elements of both iterators, in order; an element in both is returned once (the first's)
	 */
	public static <T> PeekingSkippingIterator<T> union(final Comparator<T> theComparator, final SkippingIterator<T> theFirst, final SkippingIterator<T> theSecond) {
		return union(theComparator, theFirst, theSecond, (theOld, theNew) -> theOld != null ? theOld : theNew);
	}

	/**
	 * The elements of both iterators, in order. An element only in the first is returned as is; for
	 * an element of the second, the result of the merge function on the equal element of the first
	 * (or null if there is none) and it is returned.
	 */
	public static <T> PeekingSkippingIterator<T> union(final SkippingIterator<T> theFirst, final SkippingIterator<T> theSecond,
	                                                   final BiFunction<T, T, T> theMerge) {
		return union(theFirst.comparator(), theFirst, theSecond, theMerge);
	}

	/**
	 * The elements of both iterators, in order. An element only in the first is returned as is; for
	 * an element of the second, the result of the merge function on the equal element of the first
	 * (or null if there is none) and it is returned.
	 */
	public static <T> PeekingSkippingIterator<T> union(final Comparator<T> theComparator, final SkippingIterator<T> theFirst,
	                                                   final SkippingIterator<T> theSecond, final BiFunction<T, T, T> theMerge) {
		final PeekingSkippingIterator<T> aFirst = peekingIterator(theFirst);
		final PeekingSkippingIterator<T> aSecond = peekingIterator(theSecond);
		return new AbstractSkippingIterator<T>(theComparator) {
			@Override
			protected T computeNext() {
				if (!aFirst.hasNext()) {
					return aSecond.hasNext() ? theMerge.apply(null, aSecond.next()) : endOfData();
				}
				if (!aSecond.hasNext()) {
					return aFirst.next();
				}
				final int aCmp = theComparator.compare(aFirst.peek(), aSecond.peek());
				if (aCmp < 0) {
					return aFirst.next();
				}
				if (aCmp > 0) {
					return theMerge.apply(null, aSecond.next());
				}
				return theMerge.apply(aFirst.next(), aSecond.next());
			}

			@Override
			protected T computeSkipTo(final T theElement) {
				if (aFirst.hasNext() && theComparator.compare(aFirst.peek(), theElement) < 0) {
					skipPeeking(aFirst, theElement);
				}
				if (aSecond.hasNext() && theComparator.compare(aSecond.peek(), theElement) < 0) {
					skipPeeking(aSecond, theElement);
				}
				return computeNext();
			}

			@Override
			protected void performReset() {
				aFirst.reset();
				aSecond.reset();
			}

			@Override
			public long estimatedSize() {
				final long aFirstSize = aFirst.estimatedSize(), aSecondSize = aSecond.estimatedSize();
				return aFirstSize < 0 || aSecondSize < 0 ? -1 : aFirstSize + aSecondSize;
			}

			@Override
			public void close() {
				super.close();
				try {
					aFirst.close();
				}
				finally {
					aSecond.close();
				}
			}
		};
	}

	/**
	 * The elements of all the iterators, in order; an element in several is returned once
	 */
	@SafeVarargs
	public static <T> PeekingSkippingIterator<T> union(final Comparator<T> theComparator, final SkippingIterator<T>... theIterators) {
		return union(theComparator, Arrays.asList(theIterators));
	}

	/**
	 * The elements of all the iterators, in order; an element in several is returned once
	 */
	public static <T> PeekingSkippingIterator<T> union(final Comparator<T> theComparator, final List<? extends SkippingIterator<T>> theIterators) {
		final List<PeekingSkippingIterator<T>> aIterators = theIterators.stream().map(SkippingIterators::peekingIterator).collect(ImmutableList.toImmutableList());
		return new AbstractSkippingIterator<T>(theComparator) {
			private final PriorityQueue<PeekingSkippingIterator<T>> mQueue = new PriorityQueue<>(Math.max(1, aIterators.size()),
			                                                                                    (a, b) -> theComparator.compare(a.peek(), b.peek()));

			private boolean mFilled = false;

			private void fill() {
				mQueue.clear();
				for (PeekingSkippingIterator<T> aIter : aIterators) {
					if (aIter.hasNext()) {
						mQueue.add(aIter);
					}
				}
				mFilled = true;
			}

			@Override
			protected T computeNext() {
				if (!mFilled) {
					fill();
				}
				final PeekingSkippingIterator<T> aHead = mQueue.poll();
				if (aHead == null) {
					return endOfData();
				}
				final T aResult = aHead.next();
				if (aHead.hasNext()) {
					mQueue.add(aHead);
				}
				// drop the equal elements of the other iterators
				while (!mQueue.isEmpty() && theComparator.compare(mQueue.peek().peek(), aResult) == 0) {
					final PeekingSkippingIterator<T> aOther = mQueue.poll();
					aOther.next();
					if (aOther.hasNext()) {
						mQueue.add(aOther);
					}
				}
				return aResult;
			}

			@Override
			protected T computeSkipTo(final T theElement) {
				for (PeekingSkippingIterator<T> aIter : aIterators) {
					if (aIter.hasNext() && theComparator.compare(aIter.peek(), theElement) < 0) {
						skipPeeking(aIter, theElement);
					}
				}
				fill();
				return computeNext();
			}

			@Override
			protected void performReset() {
				aIterators.forEach(SkippingIterator::reset);
				mFilled = false;
			}

			@Override
			public void close() {
				super.close();
				RuntimeException aError = null;
				for (PeekingSkippingIterator<T> aIter : aIterators) {
					try {
						aIter.close();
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
	 * The elements of the first iterator that are not in the second
	 */
	public static <T> PeekingSkippingIterator<T> minus(final SkippingIterator<T> theBase, final SkippingIterator<T> theRemovals) {
		final Comparator<T> aComparator = theBase.comparator();
		final PeekingSkippingIterator<T> aRemovals = peekingIterator(theRemovals);
		return new DelegatingIterator<T, T>(theBase, aComparator) {
			@Override
			protected T computeNext() {
				while (theBase.hasNext()) {
					final T aNext = theBase.next();
					if (!isRemoved(aNext)) {
						return aNext;
					}
				}
				return endOfData();
			}

			@Override
			protected T computeSkipTo(final T theElement) {
				final T aNext = theBase.skipTo(theElement);
				if (aNext == null) {
					return endOfData();
				}
				return isRemoved(aNext) ? computeNext() : aNext;
			}

			private boolean isRemoved(final T theElement) {
				if (aRemovals.hasNext() && aComparator.compare(aRemovals.peek(), theElement) < 0) {
					skipPeeking(aRemovals, theElement);
				}
				return aRemovals.hasNext() && aComparator.compare(aRemovals.peek(), theElement) == 0;
			}

			@Override
			protected void performReset() {
				super.performReset();
				aRemovals.reset();
			}

			@Override
			public void close() {
				try {
					super.close();
				}
				finally {
					aRemovals.close();
				}
			}
		};
	}

	/**
	 * A predicate telling whether an element is in the iterator, for elements tested in ascending
	 * order (it moves forward through the iterator)
	 */
	public static <T> ResettablePredicate<T> sortedContains(final SkippingIterator<T> theIterator) {
		final Comparator<T> aComparator = theIterator.comparator();
		return sortedContains(theIterator, (a, b) -> aComparator.compare(a, b) == 0);
	}

	/**
	 * A predicate telling whether the iterator has an element equal, by the given test, to the first
	 * one not before the tested element; for elements tested in ascending order
	 */
	public static <T> ResettablePredicate<T> sortedContains(final SkippingIterator<T> theIterator, final BiPredicate<? super T, ? super T> theEquality) {
		final Comparator<T> aComparator = theIterator.comparator();
		final PeekingSkippingIterator<T> aIterator = peekingIterator(theIterator);
		return new ResettablePredicate<T>() {
			@Override
			public boolean test(final T theElement) {
				if (aIterator.hasNext() && aComparator.compare(aIterator.peek(), theElement) < 0) {
					skipPeeking(aIterator, theElement);
				}
				return aIterator.hasNext() && theEquality.test(aIterator.peek(), theElement);
			}

			@Override
			public void reset() {
				aIterator.reset();
			}
		};
	}

	/**
	 * The negation of {@link #sortedContains(SkippingIterator)}
	 */
	public static <T> ResettablePredicate<T> sortedNotContains(final SkippingIterator<T> theIterator) {
		final ResettablePredicate<T> aContains = sortedContains(theIterator);
		return new ResettablePredicate<T>() {
			@Override
			public boolean test(final T theElement) {
				return !aContains.test(theElement);
			}

			@Override
			public void reset() {
				aContains.reset();
			}
		};
	}

	/**
	 * Skip the peeking iterator so that its next element is the first not before the given one
	 */
	private static <T> void skipPeeking(final PeekingSkippingIterator<T> theIterator, final T theElement) {
		// skipTo consumes the element it returns; the iterators made by peekingIterator can take it
		// back
		if (theIterator instanceof AbstractSkippingIterator) {
			((AbstractSkippingIterator<T>) theIterator).skipToWithoutConsuming(theElement);
		}
		else {
			while (theIterator.hasNext() && theIterator.comparator().compare(theIterator.peek(), theElement) < 0) {
				theIterator.next();
			}
		}
	}

	/**
	 * Base of the iterators here that read another one, which they reset and close with themselves
	 */
	private abstract static class DelegatingIterator<F, T> extends AbstractSkippingIterator<T> {
		private final SkippingIterator<F> mDelegate;

		DelegatingIterator(final SkippingIterator<F> theDelegate, final Comparator<T> theComparator) {
			super(theComparator);
			mDelegate = Preconditions.checkNotNull(theDelegate);
		}

		@Override
		protected void performReset() {
			mDelegate.reset();
		}

		@Override
		public long estimatedSize() {
			return mDelegate.estimatedSize();
		}

		@Override
		public void close() {
			super.close();
			mDelegate.close();
		}
	}
}
