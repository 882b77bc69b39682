package com.selrobex.drasator.index;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.UpdatablePriorityQueue;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.impl.MonitoringIndexUpdater;
import com.selrobex.drasator.index.impl.SortingIndexUpdater;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * <p>Utility method
 * </p>
 *
 */
public class IndexUpdaters {

	/**
	 * Cancellation is polled once every 10000 values. For example, cancelling after 5 values is
	 * noticed only at the 10000th.
	 */
	private static final int CANCEL_INTERVAL = 10000;
	private static final int BUFFER_SIZE = 1000;

	private IndexUpdaters() {
		// Throwing here also blocks instantiation through reflection.
		throw new AssertionError();
	}

	/**
	 * Wraps the provided {@link IndexUpdater} with a {@link MonitoringIndexUpdater}
	 *
	 * @param theBuilder
	 * @param theMonitor
	 * @param <E>
	 * @return
	 */
	public static <E> IndexUpdater<E> monitoring(IndexUpdater<E> theBuilder,
	                                             ProgressMonitor theMonitor) {
		return new MonitoringIndexUpdater<>(theBuilder, theMonitor);
	}

	/**
	 * Wraps the provided {@link IndexUpdater} with a {@link SortingIndexUpdater}
	 *
	 * @param theBuilder
	 * @param theSorter
	 * @param <E>
	 * @return
	 */
	public static <E> IndexUpdater<E> sorting(final IndexUpdater<E> theBuilder,
	                                          final ExternalSorter<E> theSorter) {
		return new SortingIndexUpdater<>(theBuilder, theSorter);
	}

	/**
	 * Appends each value at the current end of the array and ignores the update function. Every
	 * call reports ADDED.
	 */
	static <T> IndexUpdater<T> sortedArrayBuilder(final SortedArray<T> theArray) {
		return new IndexUpdaterBase<T>() {
			@Override
			public IndexUpdater.Result value(final T theValue, final IndexUpdateFunction<T> theUpdateFunction) {
				mSize.incrementAndGet();
				theArray.insertAt(theArray.sizeAsInt(), theValue);
				return IndexUpdater.Result.ADDED;
			}
		};
	}

	/**
	 * Apply the updates to the provided updater in an efficient order.
	 *
	 * @param theUpdater
	 * @param theUpdates
	 * @param theComparator
	 * @param <T>
	 * @throws IndexException
	 */
	public static <T> void update(final IndexUpdater<T> theUpdater,
	                              final IndexUpdates<T> theUpdates,
	                              final Comparator<T> theComparator) throws IndexException {

		List<IndexUpdate<T>> aUpdateList = theUpdates.getUpdates();

		// A single update list is streamed directly without a heap. Duplicates are not removed on
		// this path.
		if (aUpdateList.size() == 1) {
			IndexUpdate<T> aEntry = aUpdateList.get(0);
			IndexUpdaters.update(theUpdater,
			                     aEntry.getUpdateFunction(),
			                     aEntry.getElements(),
			                     theUpdates::areCancelled);
			return;
		}

		// This is a k-way merge: the heap always exposes the iterator with the smallest head.
		Comparator<IndexDataIterator<T>> aItComparator = iteratorComparator(theComparator);

		UpdatablePriorityQueue<IndexDataIterator<T>> aHeap = new UpdatablePriorityQueue<>(aUpdateList.size(), aItComparator);

		for (int i = 0, n = aUpdateList.size(); i < n; i++) {
			IndexUpdate<T> aEntry = aUpdateList.get(i);
			// Empty iterators are left out because the comparator peeks at both heads.
			if (aEntry.getElements().hasNext()) {
				aHeap.add(new IndexDataIterator<>(aEntry.getElements(), aEntry.getUpdateFunction(), i));
			}
		}

		int aCounter = 0;
		T aPrev = null;

		while (!aHeap.isEmpty()) {
			// take the next statement
			IndexDataIterator<T> aIt = aHeap.peek();
			// Taking the value changes this iterator's head. The heap must then be reordered, or
			// the iterator removed once exhausted, before the next peek.
			T aQuad = aIt.next();

			// advance
			if (aIt.hasNext()) {
				aHeap.update();
			}
			else {
				aHeap.remove();
			}

			// check for duplicates
			if (!aQuad.equals(aPrev)) {
				// Only values that are not duplicates count toward the cancellation interval.
				if (++aCounter >= CANCEL_INTERVAL) {
					if (theUpdates.areCancelled()) {
						throw new CancellationException("Indexing cancelled");
					}
					aCounter = 0;
				}
				theUpdater.value(aQuad, aIt.getUpdateFunction());
				aPrev = aQuad;
			}


		}

		theUpdater.finish();
	}


	/**
	 * Peeks both iterators, so it needs both to be non-empty, which the heap guarantees.
	 */
	private static <T> Comparator<IndexDataIterator<T>> iteratorComparator(final Comparator<T> theComparator) {
		return (i1, i2) -> {
			int aCmp = theComparator.compare(i1.peek(), i2.peek());

			if (aCmp == 0) {
				// on equal values the iterator with the higher index comes first
				aCmp = Ints.compare(i2.getIndex(), i1.getIndex());
			}

			return aCmp;
		};
	}

	/**
	 * A peeking wrapper that carries its update function and its position in the update list,
	 * which is used to break ties.
	 */
	private static class IndexDataIterator<T> extends AbstractIterator<T> implements PeekingIterator<T> {

		private final Iterator<T> mIterator;
		private final IndexUpdateFunction<T> mUpdateFunction;
		private final int mIndex;

		private IndexDataIterator(final Iterator<T> theIterator, final IndexUpdateFunction<T> theUpdateFunction, final int theIndex) {
			mIterator = theIterator;
			mUpdateFunction = theUpdateFunction;
			mIndex = theIndex;
		}

		/**
		 * Return the provided {@link IndexUpdateFunction}
		 */
		public IndexUpdateFunction<T> getUpdateFunction() {
			return mUpdateFunction;
		}

		/**
		 * Return the provided index of this iterator
		 */
		public int getIndex() {
			return mIndex;
		}

		/**
		 * Compute the next element in the iterator.
		 */
		@Override
		protected T computeNext() {
			return mIterator.hasNext() ? mIterator.next() : endOfData();
		}
	}

	/**
	 * Perform an update on the provided {@link IndexUpdater} using the values and specifying the provided {@link IndexUpdateFunction}
	 *
	 * @param theUpdater
	 * @param theFunc
	 * @param theValues
	 * @param theCancelFlag
	 */
	public static <T> void update(final IndexUpdater<T> theUpdater,
	                              final IndexUpdateFunction<T> theFunc,
	                              final Iterator<T> theValues,
	                              final BooleanSupplier theCancelFlag) throws IndexException {


		int aCounter = 0;
		boolean aChanged = false;
		while (theValues.hasNext()) {

			// Cancellation is checked before a value is consumed. The first check happens at the
			// 10000th value.
			if (++aCounter >= CANCEL_INTERVAL) {
				if (theCancelFlag.getAsBoolean()) {
					throw new CancellationException("Indexing cancelled");
				}
				aCounter = 0;
			}

			IndexUpdater.Result aResult = theUpdater.value(theValues.next(), theFunc);

			aChanged = aChanged || aResult != IndexUpdater.Result.IGNORED;
		}

		theUpdater.finish();
	}

    /**
     * Perform an update on the provided {@link IndexUpdater} using the values
     *
     * @param theUpdater
     * @param theValues
     */
    public static <T> void update(final IndexUpdater<T> theUpdater, final Iterator<T> theValues) throws IndexException {

        // add() returning true means a batch of up to 1000 values is ready to send.
        final BufferList<T> aBuffer= BufferLists.fixed(BUFFER_SIZE);

        while (theValues.hasNext()) {
            final T aValue = theValues.next();
            if (aBuffer.add(aValue)) {
                theUpdater.values(aBuffer);
                aBuffer.clear();
            }
        }

        // Sends the final partial batch before finish().
        if (!aBuffer.isEmpty()) {
            theUpdater.values(aBuffer);
        }

        theUpdater.finish();
    }

    public static <T> void update(final IndexUpdater<T> theUpdater, final Iterable<T> theValues) throws IndexException {
        // buffer if we need to
        if (theValues instanceof BufferList) {
            // An existing BufferList is passed in one values() call instead of being copied into
            // 1000-value batches.
            theUpdater.values(((BufferList<T>) theValues));
            theUpdater.finish();
        }
        else {
            update(theUpdater, theValues.iterator());
        }
    }

	/**
	 * Perform the update on the provided {@link IndexUpdater} using the values
	 *
	 * @param theUpdater
	 * @param theValues
	 */
	public static <T> void update(final IndexUpdater<T> theUpdater, final T... theValues) throws IndexException {
		update(theUpdater, ArrayUtil.iterator(theValues));
	}

	/**
	 * Perform the update on the provided {@link IndexUpdater} using the value
	 *
	 * @param theUpdater
	 * @param theValue
	 * @param <T>
	 * @return true if successfully added (may be different if this is deletion)
	 */
	public static <T> boolean update(final IndexUpdater<T> theUpdater, final T theValue) throws IndexException {
		// Applies the value without an update function. finish() still follows, even for one
		// value.
		IndexUpdater.Result result = theUpdater.value(theValue);
		theUpdater.finish();
		return result != IndexUpdater.Result.IGNORED;
	}

	/**
	 * Update the provided {@link IndexedCollection}
	 *
	 * @param theColl
	 * @param theFunc
	 * @param theValues
	 * @param <T>
	 */
	public static <T> void update(final IndexedCollection<T> theColl,
	                              final IndexUpdateFunction<T> theFunc,
	                              final Iterable<T> theValues) throws IndexException {

		// A null size hint means the size is unknown.
		Integer theSize = null;
		if (theValues instanceof Collection) {
			theSize = ((Collection<T>) theValues).size();
		}
		else if (theValues instanceof IndexedCollection) {
			// saturatedCast clamps a long size to the int range. For example, 3,000,000,000
			// becomes 2,147,483,647.
			theSize = Ints.saturatedCast(((IndexedCollection) theValues).size());
		}

		update(theColl, theFunc, theSize, theValues.iterator());
	}

	/**
	 * Update the provided {@link IndexedCollection}
	 *
	 * @param theColl
	 * @param theFunc
	 * @param theValues
	 * @param <T>
	 */
	public static <T> void update(final IndexedCollection<T> theColl,
	                              final IndexUpdateFunction<T> theFunc,
	                              final Iterator<T> theValues) throws IndexException {
		update(theColl, theFunc, null, theValues);
	}

	/**
	 * Update the provided {@link IndexedCollection}
	 *
	 * @param theColl
	 * @param theFunc
	 * @param theValues
	 * @param <T>
	 */
	public static <T> void update(final IndexedCollection<T> theColl,
	                              final IndexUpdateFunction<T> theFunc,
	                              final T... theValues) throws IndexException {
		update(theColl, theFunc, theValues.length, ArrayUtil.iterator(theValues));
	}

	/**
	 * Update the provided {@link IndexedCollection}
	 *
	 * @param theColl
	 * @param theFunc
	 * @param theValue
	 * @param <T>
	 */
	public static <T> void update(final IndexedCollection<T> theColl,
	                              final IndexUpdateFunction<T> theFunc,
	                              final T theValue) throws IndexException {
		update(theColl, theFunc, 1, Iterators.singletonIterator(theValue));
	}


	private static <T> void update(final IndexedCollection<T> theColl,
	                               final IndexUpdateFunction<T> theFunc,
	                               final Integer theSize,
	                               final Iterator<T> theValues) throws IndexException {
		try {
			// IOException from opening the updater is wrapped as IndexException. The buffered
			// update then calls finish().
			update(theColl.update(IndexUpdateOptions.create(theFunc)
			                                        .set(IndexUpdateOptions.ESTIMATED_SIZE, theSize)),
			       theValues);
		} catch (IOException theE) {
			throw new IndexException(theE);
		}
	}
}
