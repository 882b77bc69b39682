package com.selrobex.common.base;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts a range of an array.
 */
public interface Sorter<T> {

	/**
	 * Sort the array from the start (included) to the end (excluded)
	 */
	void sort(T[] theArray, int theStart, int theEnd);

	/**
	 * A sorter for arrays of about the given length: a stable merge sort
	 */
	static <T> Sorter<T> create(final int theLength, final Comparator<? super T> theComparator) {
		return (theArray, theStart, theEnd) -> Arrays.sort(theArray, theStart, theEnd, theComparator);
	}

	/**
	 * An in-place quick sort (not stable), which needs no extra memory
	 */
	class QuickSorter<T> implements Sorter<T> {
		private final Comparator<? super T> mComparator;

		public QuickSorter(final Comparator<? super T> theComparator) {
			mComparator = theComparator;
		}

		@Override
		public void sort(final T[] theArray, final int theStart, final int theEnd) {
			quickSort(theArray, theStart, theEnd - 1);
		}

		private void quickSort(final T[] theArray, int theLow, int theHigh) {
			while (theLow < theHigh) {
				if (theHigh - theLow < 16) {
					insertionSort(theArray, theLow, theHigh);
					return;
				}
				final T aPivot = medianOfThree(theArray, theLow, theLow + (theHigh - theLow) / 2, theHigh);
				int i = theLow, j = theHigh;
				while (i <= j) {
					while (mComparator.compare(theArray[i], aPivot) < 0) {
						i++;
					}
					while (mComparator.compare(theArray[j], aPivot) > 0) {
						j--;
					}
					if (i <= j) {
						swap(theArray, i++, j--);
					}
				}
				// recurse into the smaller part, loop on the larger one
				if (j - theLow < theHigh - i) {
					quickSort(theArray, theLow, j);
					theLow = i;
				}
				else {
					quickSort(theArray, i, theHigh);
					theHigh = j;
				}
			}
		}

		private T medianOfThree(final T[] theArray, final int a, final int b, final int c) {
			final T x = theArray[a], y = theArray[b], z = theArray[c];
			if (mComparator.compare(x, y) < 0) {
				return mComparator.compare(y, z) < 0 ? y : mComparator.compare(x, z) < 0 ? z : x;
			}
			return mComparator.compare(x, z) < 0 ? x : mComparator.compare(y, z) < 0 ? z : y;
		}

		private void insertionSort(final T[] theArray, final int theLow, final int theHigh) {
			for (int i = theLow + 1; i <= theHigh; i++) {
				final T aValue = theArray[i];
				int j = i - 1;
				while (j >= theLow && mComparator.compare(theArray[j], aValue) > 0) {
					theArray[j + 1] = theArray[j];
					j--;
				}
				theArray[j + 1] = aValue;
			}
		}

		private static <T> void swap(final T[] theArray, final int i, final int j) {
			final T aTemp = theArray[i];
			theArray[i] = theArray[j];
			theArray[j] = aTemp;
		}
	}
}
