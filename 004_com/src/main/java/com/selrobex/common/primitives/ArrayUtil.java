package com.selrobex.common.primitives;

import com.selrobex.common.collect.ArrayIterator;
import com.google.common.collect.PeekingIterator;

import java.util.Arrays;
import java.util.Comparator;

/** <p>Array Utility methods
 * </p>
 *
 *
 */
public final class ArrayUtil {

	/**
	 * The default size that we add to an array to increase
	 */
	public static final int SIZE_INCREASE = 2;

	/**
	 * An empty base array
	 */
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * Construct a new ArrayUtil
	 */
	private ArrayUtil() {
		// Stops instantiation even through reflection.
		throw new AssertionError();
	}

	/**
	 * Returns an iterator over the part of the array
	 *
	 * @param theArray the full array
	 * @param theStart the starting point of the iterator
	 * @param theEnd the ending point of the iterator
	 * @param <T> the type of the elements
	 * @return an iterator of the part of the array
	 */
	public static <T> PeekingIterator<T> iterator(T[] theArray, int theStart, int theEnd) {
		return new ArrayIterator<T>(theArray, theStart, theEnd);
	}

	/**
	 * Returns an iterator over the array
	 *
	 * @param theArray the array
	 * @param <T> the type of the elements
	 * @return an iterator over the array
	 */
	public static <T> PeekingIterator<T> iterator(T[] theArray) {
		return iterator(theArray, 0, theArray.length);
	}

	/**
	 * Use {@link java.util.Arrays#binarySearch(Object[] , Object , Comparator)} to search the contents for the given element.
	 * If the comparator is {@code null}, will just use the element itself
	 *
	 * @param theArray the array to search
	 * @param theObject the element to search for
	 * @param theStart the starting point (inclusive)
	 * @param theEnd the ending point (exclusive)
	 * @param theComparator the comparator to use
	 * @param <T> the element type
	 * @return the position of the element in the array, or the negative location if it is not found and would
	 *         need to be inserted in the array.
	 */
	public static <T> int search(T[] theArray, T theObject, int theStart, int theEnd, Comparator<T> theComparator) {
		// With a null comparator the elements must be Comparable. The result follows
		// Arrays.binarySearch: an index of some match, or -(insertion point) - 1.
		if (theComparator == null) {
			return Arrays.binarySearch(theArray, theStart, theEnd, theObject);
		}
		else {
			return Arrays.binarySearch(theArray, theStart, theEnd, theObject, theComparator);
		}
	}

	/**
	 * Binary search {@code theObject} in {@code theArray}, using {@code theComparator}.
	 * @param theArray the array to search
	 * @param theObject the object to search for
	 * @param theComparator the comparator to use for searching
	 * @param <T> the generic type of the elements
	 * @return if positive, the position of the object in the array, if negative, the opposite of the position
	 *         where {@code theObject} would be inserted if it currently does not exist in {@code theArray}
	 */
	public static <T> int search(T[] theArray, T theObject, Comparator<T> theComparator) {
		return search(theArray, theObject, 0, theArray.length, theComparator);
	}

	/**
	 * Search using {@code theComparator} and return a positive value, which is the position where {@code
	 * theObject} could be inserted into {@code theArray}.  This is the position of the object in the array,
	 * or the last index of the array plus 1 if the object cannot be found (uses {@link #normalizeAfter(int)}
	 * to translate the result into a positive value).
	 * <p/>
	 * <b>Note:</b> this is different from {@link #search(Object[], Object, Comparator)}, which is only
	 * really valid for checking if the object is in the array, because it returns a negative value, which
	 * can be translated by {@link #normalizeBefore(int)} to a positive value for the location of insertion.
	 * </p>
	 *
	 * @param theArray the array to search
	 * @param theObject the object whose location you wise to search for
	 * @param theComparator the comparator to use for searching
	 * @param <T> the generic type of the elements
	 * @return the position where {@code theObject} either is, or could be inserted in {@code theArray}
	 */
	public static <T> int searchAfter(T[] theArray, T theObject, Comparator<T> theComparator) {
		// For example, searching 25 in [10, 20, 30] gives -3, and normalizeAfter(-3) = 2, the
		// index of 30, which is where 25 would be inserted.
		int aPos = search(theArray, theObject, theComparator);
		if (aPos < 0) {
			aPos = normalizeAfter(aPos);
		}
		return aPos;
	}

	/**
	 * Search using {@code theComparator} and return a positive value, which is the position where {@code
	 * theObject} could be inserted into {@code theArray}.  This is the position of the object in the array,
	 * or the last index of the array plus 1 if the object cannot be found (uses {@link #normalizeAfter(int)}
	 * to translate the result into a positive value).
	 * <p/>
	 * <b>Note:</b> this is different from {@link #search(Object[], Object, Comparator)}, which is only
	 * really valid for checking if the object is in the array, because it returns a negative value, which
	 * can be translated by {@link #normalizeBefore(int)} to a positive value for the location of insertion.
	 * </p>
	 *
	 * @param theArray the array to search
	 * @param theObject the object whose location you wise to search for
	 * @param theComparator the comparator to use for searching
	 * @param <T> the generic type of the elements
	 * @return the position where {@code theObject} either is, or could be inserted in {@code theArray}
	 */
	public static <T> int searchAfter(T[] theArray, T theObject, int theStart, int theEnd, Comparator<T> theComparator) {
		int aPos = search(theArray, theObject, theStart, theEnd, theComparator);
		if (aPos < 0) {
			aPos = normalizeAfter(aPos);
		}
		return aPos;
	}

	/**
	 * Advanced version of binary search for Multi-sets that uses deferred equality check to prevent equality
	 * checking on every comparsion.
	 * The equality check will be performed only once, on the position where the search ends.
	 *
	 * @param theData
	 * @param theElement
	 * @param theStart
	 * @param theEnd
	 * @param theComparator
	 * @param <T>
	 * @return
	 */
	public static <T> int deferredEqualityBinarySearch(T[] theData, T theElement,  int theStart, int theEnd, Comparator<T> theComparator) {
		// Lower-bound search: it finds the first index whose element is not less than theElement
		// and checks equality only once at the end, so among duplicates it returns the first
		// occurrence.
		int min = theStart;
		int max = theEnd;
		while (min < max) {
			// The unsigned shift keeps the midpoint correct even if min + max exceeds
			// Integer.MAX_VALUE.
			int mid = (min + max) >>> 1;
			if (theComparator.compare(theData[mid], theElement) < 0) {
				min = mid + 1;
			} else {
				max = mid;
			}
		}
		// Here min == max always holds. The min < theEnd test avoids reading past the range when
		// every element is smaller.
		if (max == min && min < theEnd && theComparator.compare(theData[min], theElement) == 0) {
			return min;
		}
		// Uses the same encoding as Arrays.binarySearch, so normalizeAfter and normalizeBefore
		// apply.
		return -(min + 1);
	}

	/**
	 * @param theData
	 * @param theElement
	 * @param theStart
	 * @param theEnd
	 * @param theComparator
	 * @param <T>
	 * @return
	 * @see #deferredEqualityBinarySearch(Object[], Object, int, int, Comparator)
	 * @see #normalizeAfter(int)
	 */
	public static <T> int deferredEqualityBinarySearchAfter(T[] theData, T theElement, int theStart, int theEnd, Comparator<T> theComparator) {
		int aPos = deferredEqualityBinarySearch(theData, theElement, theStart, theEnd, theComparator);
		if (aPos < 0) {
			aPos = normalizeAfter(aPos);
		}
		return aPos;
	}

	/**
	 * @param theData
	 * @param theElement
	 * @param theComparator
	 * @param <T>
	 * @return
	 * @see #deferredEqualityBinarySearchBefore(Object[], Object, int, int, Comparator)
	 */
	public static <T> int deferredEqualityBinarySearchBefore(T[] theData, T theElement, Comparator<T> theComparator) {
		return deferredEqualityBinarySearchBefore(theData, theElement, 0, theData.length, theComparator);
	}

	/**
	 * @param theData
	 * @param theElement
	 * @param theStart
	 * @param theEnd
	 * @param theComparator
	 * @param <T>
	 * @return
	 * @see #deferredEqualityBinarySearch(Object[], Object, int, int, Comparator)
	 * @see #normalizeBefore(int)
	 */
	public static <T> int deferredEqualityBinarySearchBefore(T[] theData, T theElement, int theStart, int theEnd, Comparator<T> theComparator) {
		int aPos = deferredEqualityBinarySearch(theData, theElement, theStart, theEnd, theComparator);
		if (aPos < 0) {
			aPos = normalizeBefore(aPos);
		}
		return aPos;
	}

	/**
	 * Search using {@code theComparator} and return a positive value, which is the position where {@code
	 * theObject} could be inserted into {@code theArray}.  This is the position of the object in the array,
	 * or the first index of the array minus 1 if the object cannot be found (uses {@link
	 * #normalizeBefore(int)} to translate the result into a positive value).
	 * <p/>
	 * <b>Note:</b> this is different from {@link #search(Object[], Object, Comparator)}, which is only
	 * really valid for checking if the object is in the array, because it returns a negative value, which
	 * can be translated by {@link #normalizeAfter(int)} to a positive value for the location of insertion.
	 * </p>
	 *
	 * @param theArray the array to search
	 * @param theObject the object whose location you wise to search for
	 * @param theComparator the comparator to use for searching
	 * @param <T> the generic type of the elements
	 * @return the position where {@code theObject} either is, or could be inserted in {@code theArray}
	 */
	public static <T> int searchBefore(T[] theArray, T theObject, Comparator<T> theComparator) {
		int aPos = search(theArray, theObject, theComparator);
		if (aPos < 0) {
			aPos = normalizeBefore(aPos);
		}
		return aPos;
	}

	/**
	 * Search using {@code theComparator} and return a positive value, which is the position where {@code
	 * theObject} could be inserted into {@code theArray}.  This is the position of the object in the array,
	 * or the first index of the array minus 1 if the object cannot be found (uses {@link
	 * #normalizeBefore(int)} to translate the result into a positive value).
	 * <p/>
	 * <b>Note:</b> this is different from {@link #search(Object[], Object, Comparator)}, which is only
	 * really valid for checking if the object is in the array, because it returns a negative value, which
	 * can be translated by {@link #normalizeAfter(int)} to a positive value for the location of insertion.
	 * </p>
	 *
	 * @param theArray the array to search
	 * @param theObject the object whose location you wise to search for
	 * @param theComparator the comparator to use for searching
	 * @param <T> the generic type of the elements
	 * @return the position where {@code theObject} either is, or could be inserted in {@code theArray}
	 */
	public static <T> int searchBefore(T[] theArray, T theObject, int theStart, int theEnd,  Comparator<T> theComparator) {
		int aPos = search(theArray, theObject, theStart, theEnd, theComparator);
		if (aPos < 0) {
			aPos = normalizeBefore(aPos);
		}
		return aPos;
	}

	/**
	 * <p>Copies the provided array.</p>
	 *
	 * @param theArray  the array to copy, must not be {@code null}
	 * @param <T> the type of the elements in the array
	 * @return a copy of the array, must have the same type as the array
	 * @throws NullPointerException if the theArray is null
	 */
	public static <T> T[] copyOf(T[] theArray) {
		return copyOf(theArray, theArray.length);
	}

	/**
	 * Given an index, find the index of where that element would be inserted immediately after
	 * @param thePosition the position
	 * @return the position where {@code theObject} could be inserted directly after
	 * @see #searchAfter(Object[], Object, Comparator)
	 */
	public static int normalizeAfter(int thePosition) {
		// Inverts -(p + 1) back to the insertion point p, for example -3 to 2. Only meaningful for
		// a negative search result.
		return (thePosition + 1) * -1;
	}

	/**
	 * Given an index, find the index of where that element would be inserted immediately before
	 * @param thePosition the position
	 * @return the position where {@code theObject} could be inserted directly before
	 * @see #searchBefore(Object[], Object, Comparator)
	 */
	public static int normalizeBefore(int thePosition) {
		// Gives the insertion point minus one, the index of the last smaller element, clamped at
		// 0. For example, -3 gives 1, and -1 (insert at 0) gives 0.
		return Math.max(0, (thePosition + 2) * -1);
	}

	/**
	 * Increases the size of the provided array, and returns the array.
	 *
	 * @param theArray the array to change
	 * @param <T> the type of the elements in the array
	 * @return the new array
	 */
	public static <T> T[] increaseSize(T[] theArray) {
		// Doubles the length, and an empty array grows to 2. The new slots are null.
		final int aNewSize = theArray.length == 0
		                     ? SIZE_INCREASE
		                     : theArray.length * SIZE_INCREASE;

		return copyOf(theArray, aNewSize);
	}

	/**
	 * Ensures that the array is at least the given new size, returning the same array if its length is
	 * greater than {@code theNewSize}, otherwise returns a new larger array of the same type.
	 *
	 * @param theArray the array to be resized
	 * @param theNewSize the new size of the array
	 * @param <T> the type of the elements in the array
	 * @return an array of length greater than {@code theNewSize}.
	 */
	public static <T> T[] ensureSize(T[] theArray, int theNewSize) {
		// Returns the same array only when theNewSize is strictly less than its length, so index
		// theNewSize is always valid afterwards. For example, length 4 with new size 4 becomes 8,
		// and new size 10 becomes 11.
		return theNewSize < theArray.length ? theArray : copyOf(theArray, Math.max(theNewSize + 1, theArray.length * 2));
	}

	/**
	 * <p>Copies the provided array.</p>
	 *
	 * @param theArray  the array to copy, must not be {@code null}
	 * @param <T> the type of the elements in the array
	 * @param theLength the length to use for the output array
	 * @return a copy of the array, must have the same type as the array
	 * @throws NullPointerException if the theArray is null
	 */
	public static <T> T[] copyOf(T[] theArray, int theLength) {
		return Arrays.copyOf(theArray, theLength);
	}

	/**
	 * <p>Copies the provided array.</p>
	 *
	 * @param theArray  the array to copy, must not be {@code null}
	 * @return a copy of the array, must have the same type as the array
	 * @throws NullPointerException if the theArray is null
	 */
	public static long[] copyOf(long[] theArray) {
		return copyOf(theArray, theArray.length);
	}

	/**
	 * <p>Copies the provided array.</p>
	 *
	 * @param theArray  the array to copy, must not be {@code null}
	 * @param theLength the length to use for the output array
	 * @return a copy of the array, must have the same type as the array
	 * @throws NullPointerException if the theArray is null
	 */
	public static long[] copyOf(long[] theArray, int theLength) {
		return Arrays.copyOf(theArray, theLength);
	}

	/**
	 * <p>Copies the provided array.</p>
	 *
	 * @param theArray  the array to copy, must not be {@code null}
	 * @return a copy of the array, must have the same type as the array
	 * @throws NullPointerException if the theArray is null
	 */
	public static int[] copyOf(int[] theArray) {
		return copyOf(theArray, theArray.length);
	}

	/**
	 * <p>Copies the provided array.</p>
	 *
	 * @param theArray  the array to copy, must not be {@code null}
	 * @param theLength the length to use for the output array
	 * @return a copy of the array, must have the same type as the array
	 * @throws NullPointerException if the theArray is null
	 */
	public static int[] copyOf(int[] theArray, int theLength) {
		return Arrays.copyOf(theArray, theLength);
	}

	/**
	 * Returns a new array of the given size and type.
	 *
	 * @param theLength the length of the object array to create
	 * @return a new array of the given type, but containing {@code null}
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] newArray(final int theLength) {
		// The runtime type is Object[]; assigning the result to a more specific array type such as
		// String[] throws ClassCastException.
		return (T[]) new Object[theLength];
	}


	/**
	 * Return the position of the given element in the array, or -1 if it is not present
	 * @param theArray the array to search
	 * @param element the element to locate
	 * @return the position or -1
	 */
	public static int sequentialSearch(long[] theArray, int theSize, long element) {
		// Only the first theSize slots are inspected, and the first match wins.
		for (int i = 0; i < theSize; ++i) {
			if (theArray[i] == element) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Use a linear search to find a position of the element
	 * @param array
	 * @param element
	 * @return
	 */
	public static <T> int sequentialSearch(T[] array, T element) {
		return sequentialSearch(array, array.length, element);
	}

	/**
	 * Return the position of the given element in the array, or -1 if it is not present
	 * @param array the array to search
	 */
	public static <T> int sequentialSearch(T[] array, int theSize, T element) {
		for (int i = 0; i < theSize; ++i) {
			// Every slot below theSize must be non-null. A null element yields -1 if equals
			// rejects null.
			if (array[i].equals(element)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sort the elements in theArray[a] to theArray[b] using the given comparator.  It is done in-place.
	 *
	 * @param theArray the array
	 * @param theComparator the comparator
	 */
	public static <T> void sort(T[] theArray, int theStart, int theEnd, Comparator<? super T> theComparator) {
		Arrays.sort(theArray, theStart, theEnd, theComparator);
	}

	public static boolean isSorted(long[] theArray) {
		// Non-decreasing order counts as sorted; empty and single-element arrays are sorted.
		for (int i = 1; i < theArray.length; ++i) {
			final long e1 = theArray[i - 1];
			final long e2 = theArray[i];
			if (e1 > e2) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sort the elements in the array using the given comparator.  It is done in-place.
	 * @param theArray the array of elements to sort
	 * @param theComparator the comparator.
	 */
	public static <T> void sort(T[] theArray, Comparator<T> theComparator) {
		sort(theArray, 0, theArray.length, theComparator);
	}

	/**
	 * Merge the two arrays together
	 * @return a merged array
	 */
	public static byte[] merge(byte[] theFirst, byte[] theSecond) {
		final byte[] data = new byte[theFirst.length + theSecond.length];
		System.arraycopy(theFirst, 0, data, 0, theFirst.length);
		System.arraycopy(theSecond, 0, data, theFirst.length, theSecond.length);
		return data;
	}

	/**
	 * Merge two sorted arrays into one sorted array holding each value once
	 * @return a merged sorted array
	 */
	public static long[] merge(long[] theFirst, long[] theSecond) {
		final long[] data = new long[theFirst.length + theSecond.length];
		int i = 0, j = 0, n = 0;
		while (i < theFirst.length || j < theSecond.length) {
			final long aNext = j == theSecond.length || (i < theFirst.length && theFirst[i] <= theSecond[j]) ? theFirst[i++] : theSecond[j++];
			if (n == 0 || data[n - 1] != aNext) {
				data[n++] = aNext;
			}
		}
		return n == data.length ? data : Arrays.copyOf(data, n);
	}

	/**
	 * <p>
	 * Duplicate removal from sorted array
	 * </p>
	 *
	 * @param theSortedArray
	 * @param theSize
	 * @param <T>
	 * @return
	 */
	public static <T> int removeDuplicates(T[] theSortedArray, int theSize) {
		// Returns the new logical size. Slots from that size up to theSize keep their old
		// references.
		if (theSize <= 1) {
			return theSize;
		}
		int i = 0;
		// Skips the leading run without duplicates, so nothing is copied onto itself. For example,
		// [1, 2, 2, 3] stops at i = 1, then 3 moves to index 2, and the method returns 3.
		for (; i < theSize - 1 && !theSortedArray[i].equals(theSortedArray[i + 1]); i++) ;
		for (int j = i + 1; j < theSize; j++) {
			if (!theSortedArray[i].equals(theSortedArray[j])) {
				theSortedArray[++i] = theSortedArray[j];
			}
		}
		return i + 1;
	}

	/**
	 * <p>
	 * Duplicate removal from sorted array
	 * </p>
	 *
	 * @param theSortedArray
	 * @param theSize
	 * @param <T>
	 * @return
	 */
	public static <T> int removeDuplicates(T[] theSortedArray, int theSize, Comparator<T> theComparator) {
		if (theSize <= 1) {
			return theSize;
		}
		int i = 0;
		for (; i < theSize - 1 && theComparator.compare(theSortedArray[i], theSortedArray[i + 1]) != 0; i++) ;
		for (int j = i + 1; j < theSize; j++) {
			// Duplicates are judged by the comparator.
			if (theComparator.compare(theSortedArray[i], theSortedArray[j]) != 0) {
				theSortedArray[++i] = theSortedArray[j];
			}
		}
		return i + 1;
	}

	public static <T> int merge(T[] theFirstArray, int theFirstSize, T[] theSecondArray, int theSecondSize, T[] theResult, Comparator<T> theComparator) {
		// When one side is more than twice the other, each element of the smaller side is
		// binary-searched into the larger; otherwise both sides are walked linearly. theResult
		// must have room for both sizes.
		if (theFirstSize / 2 > theSecondSize) {
			return mergeSmallIntoLarge(theFirstArray, theFirstSize, theSecondArray, theSecondSize, theResult, theComparator);
		} else if (theFirstSize * 2 < theSecondArray.length) {
			return mergeSmallIntoLarge(theSecondArray, theSecondSize, theFirstArray, theFirstSize, theResult, theComparator);
		} else {
			return mergeEqual(theFirstArray, theFirstSize, theSecondArray, theSecondSize, theResult, theComparator);
		}
	}

	/**
	 * Merges, eliminating duplicates, two sorted arrays of roughly the same size
	 * @param theSortedArray        sorted array first set of elements
	 * @param theSize               size of first set
	 * @param theElements           two sorted array
	 * @param theElementsSize       size of second set
	 * @param theResult             a sufficient large result array (theFirsSize + theSecondSize)
	 * @param theComparator         comparator to use for sorting of terms in the result
	 * @return size of union of first and second array
	 */
	private static <T> int mergeEqual(T[] theSortedArray, int theSize, T[] theElements, int theElementsSize, T[] theResult, Comparator<T> theComparator) {
		int i = 0;
		int j = 0;
		int l = 0;
		T prev = null;
		// Equal elements are taken once, from the first array. prev also collapses repeats written
		// consecutively during the walk.
		while (i < theSize && j < theElementsSize) {
			final int comp = theComparator.compare(theSortedArray[i], theElements[j]);
			final T triple;
			if (comp < 0) {
				triple = theSortedArray[i++];
			} else if (comp == 0) {
				triple = theSortedArray[i++];
				++j;
			} else {
				triple = theElements[j++];
			}
			// prev starts as null, and equals(null) is false, so the first element is always
			// written; elements must be non-null.
			if (!triple.equals(prev)) {
				theResult[l++] = triple;
				prev = triple;
			}
		}
		// Only one array can still have elements left; they are copied in bulk without the
		// duplicate check.
		if (i < theSize) {
			//use arrayCopy
			System.arraycopy(theSortedArray, i, theResult, l, theSize - i);
			l += theSize - i;
		} else {
			System.arraycopy(theElements, j, theResult, l, theElementsSize - j);
			l += theElementsSize - j;
		}
		return l;
	}

	/**
	 * Elimination of duplicates
	 * @param theSortedArray        sorted array
	 * @param theSize               size of {@code theSortedArray}
	 * @param theElements           elements to merge
	 * @param theElementsSize       {@code theElements} size
	 * @param theResult             a sufficient large array (with capacity of {@code theSortedArray.length + theElementsSize}
	 * @param theComparator         comparator to use for sorting
	 * @param <T>                   type
	 * @return real size of the array
	 */
	private static <T> int mergeSmallIntoLarge(T[] theSortedArray, int theSize, T[] theElements, int theElementsSize, T[] theResult, Comparator<T> theComparator) {
		// Blocks of theSortedArray are copied into theResult shifted right by the number of
		// insertions so far. For example, [10, 30, 50] merged with [20, 40] gives [10, 20, 30, 40,
		// 50] and returns 5.
		int lastInsertPos = 0;
		int insCount = 0;
		for (int i = 0; i < theElementsSize; ++i) {
			// theElements must be sorted, so insert positions never decrease and adjacent repeats
			// can be skipped.
			if (i > 0 && theComparator.compare(theElements[i], theElements[i - 1]) == 0) {
				continue;
			}
			final int pos = search(theSortedArray, theElements[i], 0, theSize, theComparator);
			// Elements already present in theSortedArray are not inserted.
			if (pos < 0) {
				final int insPos = normalizeAfter(pos);
				final int blockLength = insPos - lastInsertPos;
				System.arraycopy(theSortedArray, lastInsertPos, theResult, lastInsertPos + insCount, blockLength);
				theResult[insPos + insCount] = theElements[i];
				++insCount;
				lastInsertPos = insPos;
			}
		}
		if (lastInsertPos < theSize) {
			System.arraycopy(theSortedArray, lastInsertPos, theResult, lastInsertPos + insCount, theSize - lastInsertPos);
		}

		return theSize + insCount;
	}

	/**
	 * Deletes element at the <code>thePos</code> from <code>theData</code> array
	 * @param theData   array to delete element from
	 * @param theSize   size of the array
	 * @param thePos    position to delete element at
	 * @param <T>
	 */
	public static <T> void delete(T[] theData, int theSize, int thePos) {
		// Clearing first drops the reference when thePos is the last slot. Otherwise the shift
		// overwrites it, and slot theSize - 1 still holds the former last element, so the caller's
		// size must shrink by one.
		theData[thePos] = null;
		final int length = theSize - thePos - 1;
		if (length > 0) {
			System.arraycopy(theData, thePos + 1, theData, thePos, length);
		}
	}

	/**
	 * Deletes element at the <code>thePos</code> from <code>theData</code> array
	 * @param theData   array to delete element from
	 * @param theSize   size of the array
	 * @param thePos    position to delete element at
	 * @param <T>
	 */
	public static <T> void delete(long[] theData, int theSize, int thePos) {
		theData[thePos] = 0;
		final int length = theSize - thePos - 1;
		if (length > 0) {
			System.arraycopy(theData, thePos + 1, theData, thePos, length);
		}
	}

	/**
	 * Low level inserting of a .
	 * <code>thePos</code> is position where <code>theElement</code> will be added (i.e. initially it has the position of first array item that is great than <code>theElement</code>
	 * @param data          array for insertion
	 * @param size          real size of the array
	 * @param pos           position where element should be inserted
	 * @param theElement    element to insert
	 * @param <T>           type
	 * @return a new array with inserted element or the same array if there was enough capacity
	 */
	public static <T> T[] insert(T[] data, final int size, final int pos, final T theElement) {
		final T[] aNewData;
		// Grows only when full. increaseSize already copies the prefix before pos into the new
		// array.
		if (size < data.length) {
			aNewData = data;
		} else {
			aNewData = ArrayUtil.increaseSize(data);
		}
		if (pos < size) {
			// System.arraycopy handles overlapping ranges as if through a temporary copy, so
			// shifting right within the same array is correct.
			System.arraycopy(data, pos, aNewData, pos + 1, size - pos);
		}
		aNewData[pos] = theElement;
		return aNewData;
	}

	/**
	 * Low level inserting of a .
	 * <code>thePos</code> is position where <code>theElement</code> will be added (i.e. initially it has the position of first array item that is great than <code>theElement</code>
	 * @param data          array for insertion
	 * @param size          real size of the array
	 * @param pos           position where element should be inserted
	 * @param theElement    element to insert
	 * @return a new array with inserted element or the same array if there was enough capacity
	 */
	public static long[] insert(long[] data, final int size, final int pos, final long theElement) {
		final long[] aNewData;
		if (size < data.length) {
			aNewData = data;
		} else {
			// Grows to (length + 1) * 2, so an empty array gets 2 slots. Only the prefix before
			// pos is copied here because the tail is copied already shifted below.
			aNewData = new long[(data.length + 1) * 2];
			System.arraycopy(data, 0, aNewData, 0, pos);
		}
		if (pos < size) {
			System.arraycopy(data, pos, aNewData, pos + 1, size - pos);
		}
		aNewData[pos] = theElement;
		return aNewData;
	}

	/**
	 * Check the range [offset1, offset1+len) of the first array against the range [offset2. offset2 + len) of the second.
	 * @param a one array
	 * @param offset1 the beginning of the range in a
	 * @param b the other array
	 * @param offset2 the beginning of the range in b
	 * @return whether both are equal
	 */
	public static boolean rangeEquals(byte[] a, int offset1, byte[] b, int offset2, int len) {
		// compares from the end of the ranges towards the start
		for (int i1 = offset1 + len - 1, i2 = offset2 + len - 1; i1 >= offset1;) {
			if (a[i1--] != b[i2--]) {
				return false;
			}
		}
		return true;
	}

}
