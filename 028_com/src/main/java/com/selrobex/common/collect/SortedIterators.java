package com.selrobex.common.collect;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.PeekingIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Operations on iterators over sorted elements.
 */
public final class SortedIterators {

	private SortedIterators() {
		throw new AssertionError();
	}

	/**
	 * A builder of the union of sorted iterators
	 */
	public static <T> UnionBuilder<T> unionBuilder(final Comparator<? super T> theComparator, final int theExpectedCount) {
		return new UnionBuilder<>(theComparator, theExpectedCount);
	}

	/**
	 * Builds the union of iterators whose elements are sorted by the comparator: its elements are
	 * sorted, and an element found in several iterators (or repeated) is returned once.
	 */
	public static final class UnionBuilder<T> {
		private final Comparator<? super T> mComparator;

		private final List<PeekingIterator<T>> mIterators;

		private UnionBuilder(final Comparator<? super T> theComparator, final int theExpectedCount) {
			mComparator = theComparator;
			mIterators = new ArrayList<>(Math.max(1, theExpectedCount));
		}

		public UnionBuilder<T> add(final PeekingIterator<T> theIterator) {
			mIterators.add(theIterator);
			return this;
		}

		public Iterator<T> build() {
			final PriorityQueue<PeekingIterator<T>> aQueue = new PriorityQueue<>(Math.max(1, mIterators.size()),
			                                                                      (a, b) -> mComparator.compare(a.peek(), b.peek()));
			for (PeekingIterator<T> aIterator : mIterators) {
				if (aIterator.hasNext()) {
					aQueue.add(aIterator);
				}
			}
			return new AbstractIterator<T>() {
				private T mLast;

				private boolean mHasLast = false;

				@Override
				protected T computeNext() {
					while (!aQueue.isEmpty()) {
						final PeekingIterator<T> aHead = aQueue.poll();
						final T aNext = aHead.next();
						if (aHead.hasNext()) {
							aQueue.add(aHead);
						}
						if (!mHasLast || mComparator.compare(mLast, aNext) != 0) {
							mLast = aNext;
							mHasLast = true;
							return aNext;
						}
					}
					return endOfData();
				}
			};
		}
	}
}
