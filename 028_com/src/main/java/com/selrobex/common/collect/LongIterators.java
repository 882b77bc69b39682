package com.selrobex.common.collect;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.primitives.AbstractLongIterator;
import com.selrobex.common.primitives.AbstractSkippingLongIterator;
import com.selrobex.common.primitives.CloseableLongIterator;

import java.util.Arrays;
import java.util.function.LongFunction;
import java.util.function.ToLongFunction;

/**
 * Factories of long iterators.
 */
public final class LongIterators {

	private LongIterators() {
		throw new AssertionError();
	}

	/**
	 * The iterator with no value
	 */
	public static SkippingLongIterator emptyIterator() {
		return forArray(new long[0]);
	}

	/**
	 * The iterator over the single value
	 */
	public static SkippingLongIterator singleton(final long theValue) {
		return forArray(new long[] { theValue });
	}

	/**
	 * The iterator over the values of the array, which must be sorted for {@code skipTo} to work
	 */
	public static SkippingLongIterator forArray(final long... theValues) {
		return forArray(theValues, 0, theValues.length);
	}

	/**
	 * The iterator over the values of the array from the start (included) to the end (excluded),
	 * which must be sorted for {@code skipTo} to work
	 */
	public static SkippingLongIterator forArray(final long[] theValues, final int theStart, final int theEnd) {
		return new AbstractSkippingLongIterator() {
			private int mPos = theStart;

			@Override
			protected long computeNext() {
				return mPos < theEnd ? theValues[mPos++] : endOfData();
			}

			@Override
			protected long computeSkipTo(final long theValue) {
				if (mPos >= theEnd) {
					return endOfData();
				}
				int aIndex = Arrays.binarySearch(theValues, mPos, theEnd, theValue);
				if (aIndex < 0) {
					aIndex = -aIndex - 1;
				}
				else {
					// the first of equal values
					while (aIndex > mPos && theValues[aIndex - 1] == theValue) {
						aIndex--;
					}
				}
				mPos = aIndex;
				return computeNext();
			}

			@Override
			protected void performReset() {
				mPos = theStart;
			}
		};
	}

	/**
	 * The iterator over the values from the first to the last, both included
	 */
	public static SkippingLongIterator forRange(final long theFirst, final long theLast) {
		return new AbstractSkippingLongIterator() {
			private long mNext = theFirst;

			private boolean mEnd = theFirst > theLast;

			@Override
			protected long computeNext() {
				if (mEnd) {
					return endOfData();
				}
				final long aValue = mNext;
				if (aValue == theLast) {
					mEnd = true;
				}
				else {
					mNext++;
				}
				return aValue;
			}

			@Override
			protected long computeSkipTo(final long theValue) {
				if (!mEnd && theValue > mNext) {
					if (theValue > theLast) {
						mEnd = true;
					}
					else {
						mNext = theValue;
					}
				}
				return computeNext();
			}

			@Override
			protected void performReset() {
				mNext = theFirst;
				mEnd = theFirst > theLast;
			}
		};
	}

	/**
	 * The iterator over the values from the given one up to {@link Long#MAX_VALUE}
	 */
	public static SkippingLongIterator forUnboundedRange(final long theFirst) {
		return forRange(theFirst, Long.MAX_VALUE);
	}

	/**
	 * The longs the function takes from the elements of the iterator; closing the result closes the
	 * iterator
	 */
	public static <T> CloseableLongIterator fromIterator(final CloseableIterator<T> theIterator, final ToLongFunction<? super T> theFunction) {
		return new AbstractLongIterator() {
			@Override
			protected long computeNext() {
				return theIterator.hasNext() ? theFunction.applyAsLong(theIterator.next()) : endOfData();
			}

			@Override
			public void close() {
				theIterator.close();
			}
		};
	}

	/**
	 * The longs the function takes from the elements of the skipping iterator; skipping to a value
	 * skips the iterator to the element the inverse function makes of it. The function must keep the
	 * order of the elements.
	 */
	public static <T> SkippingLongIterator forSkippingIterator(final SkippingIterator<T> theIterator, final ToLongFunction<? super T> theFunction,
	                                                           final LongFunction<? extends T> theInverse) {
		return new AbstractSkippingLongIterator() {
			@Override
			protected long computeNext() {
				return theIterator.hasNext() ? theFunction.applyAsLong(theIterator.next()) : endOfData();
			}

			@Override
			protected long computeSkipTo(final long theValue) {
				final T aElement = theIterator.skipTo(theInverse.apply(theValue));
				return aElement == null ? endOfData() : theFunction.applyAsLong(aElement);
			}

			@Override
			protected void performReset() {
				theIterator.reset();
			}

			@Override
			public void close() {
				theIterator.close();
			}
		};
	}
}
