package com.selrobex.common.memory;

import com.google.common.base.Preconditions;

import java.util.Comparator;

/**
 * Static helpers over off-heap object arrays: copying, merge sorting and binary searching with
 * long indices.
 */
public final class OffHeapArrays {

	/**
	 * Utility class
	 */
	private OffHeapArrays() {
		// Throws so that even reflective instantiation fails.
		throw new AssertionError();
	}

	/**
	 * Clears the contents of the given array.
	 *
	 * @param theArray the array to clear
	 */
	static void clear(final OffHeapArray<?> theArray) {
		// Object arrays are zeroed as one memory block sized from their length and element size;
		// other arrays clear each slot by setting null.
		if (theArray instanceof OffHeapObjectArray) {
			Memory.zero(
					((OffHeapObjectArray) theArray).address(),
					OffHeapObjectArray.memoryRequired(theArray.length(), ((OffHeapObjectArray) theArray).getSerializer().size()));
		}
		else {
			for (long i = 0L; i < theArray.length(); i++) {
				theArray.set(i, null);
			}

		}
	}

	/**
	 * Makes a copy of the passed in array, to the specified length.  If the new length is smaller than the source
	 * array, an {@link IllegalArgumentException} is thrown.
	 *
	 * @param theArray the array to copy
	 * @param theNewLength the size of the new array
	 * @param <T> the type of object stored in the array
	 * @return the copy of the array, size <em>theNewLength</em>
	 */
	public static <T> OffHeapObjectArray<T> copyOf(final OffHeapObjectArray<T> theArray, long theNewLength) {
		Preconditions.checkNotNull(theArray, "Array cannot be null");
		Preconditions.checkArgument(theNewLength >= theArray.length(), "The new length must be larger than the current length");

		OffHeapObjectArray<T> aNewArray = OffHeapObjectArray.create(theArray.getMemoryPool(), theArray.getSerializer(), theNewLength);

		// The header is copied starting 8 bytes into the block, sized for the old length; the new
		// array keeps its own first 8 bytes.
		Memory.copyMemory(theArray.address() + 8L, aNewArray.address() + 8L, OffHeapObjectArray.headerLength(theArray.length()));

		// Element data starts at address(0L), outside the header, so it is copied as a second
		// block of old length times element size bytes.
		Memory.copyMemory(theArray.address(0L), aNewArray.address(0L), theArray.length() * theArray.getSerializer().size());

		return aNewArray;
	}

	/**
	 * Copy a section of the passed in array to the destination, into the given destination starting at the specified
	 * index.
	 *
	 * @param theFrom the source to copy from
	 * @param theStartIndex the position in the source to start
	 * @param theTo the destination to put the data into
	 * @param theDestStart the index in the copy to store into
	 * @param theLength the number of elements to copy
	 * @param <T> the typ of the object in the arrays
	 */
	public static <T> void arraycopy(final OffHeapObjectArray<T> theFrom,
	                                 final long theStartIndex,
	                                 final OffHeapObjectArray<T> theTo,
	                                 final long theDestStart,
	                                 final long theLength) {
		Preconditions.checkNotNull(theFrom, "Source array cannot be null");
		Preconditions.checkNotNull(theTo, "Dest array cannot be null");
		Preconditions.checkArgument(theStartIndex >= 0L, "The start index %s must be non-negative", theStartIndex);
		Preconditions.checkArgument(theDestStart >= 0L, "The start index %s must be non-negative", theDestStart);
		Preconditions.checkArgument(theLength >= 0L, "The start index %s must be non-negative", theLength);

		Preconditions.checkArgument(theStartIndex + theLength <= theFrom.length(), "Length to copy larger than source array");
		Preconditions.checkArgument(theDestStart + theLength <= theTo.length(), "Destination array does not have enough room for copy");

		// A zero-length copy returns before the serializer check, so it succeeds even between
		// arrays with different serializers.
		if (theLength == 0) {
			return;
		}

		// A raw byte copy needs the same element layout; serializers are compared by class only.
		if (!theFrom.getSerializer().getClass().equals(theTo.getSerializer().getClass())) {
			throw new IllegalArgumentException("Cannot copy between arrays which use different serializers");
		}

		// now copy over the memory, not including the null header
		long aFromMemStart = theFrom.address(theStartIndex);
		long aToMemStart = theTo.address(theDestStart);
		long aBytesToCopy = theLength * theFrom.getSerializer().size();

		Memory.copyMemory(aFromMemStart, aToMemStart, aBytesToCopy);

		// finally copy the set markers of the copied elements
		for (long i = 0L; i < theLength; i++) {
			// Set markers are not part of the copied element bytes, so each is copied per element,
			// whether the source slot is set or not.
			theTo.markSet(theDestStart + i, theFrom.isSet(theStartIndex + i));
		}
	}

	/**
	 * Sort the array in place, using the specified comparator to sort the elements in the array
	 *
	 * @param theArray the array to sort
	 * @param theComparator the comparator used to sort
	 * @param <T> the type of object in the array
	 */
	public static <T> void sort(final OffHeapObjectArray<T> theArray, final Comparator<? super T> theComparator) {
		sort(theArray, 0L, theArray.length(), theComparator);
	}

	/**
	 * Sort the specified range of values in the array, using the given comparator to sort the values in the range.
	 *
	 * @param theArray the array whose values are to be sorted
	 * @param theStart the index in the array to start the sort
	 * @param theEnd the end index in the array
	 * @param theComparator the comparator to compare values with
	 * @param <T> the object type of the values in the array
	 *
	 * @see #sort(com.selrobex.common.memory.OffHeapObjectArray, java.util.Comparator)
	 */
	public static <T> void sort(final OffHeapObjectArray<T> theArray, long theStart, long theEnd, final Comparator<? super T> theComparator) {
		checkBounds(theArray.length(), theStart, theEnd);

		long aLength = theEnd - theStart;

		if (aLength <= 0) {
			// nothing to sort
			return;
		}

		// The scratch array has the full length, not just the range, so indices theStart..theEnd
		// mean the same slot in both arrays.
		OffHeapObjectArray<T> aArray = OffHeapObjectArray.create(theArray.getMemoryPool(), theArray.getSerializer(), theArray.length());
		try {
			// Both arrays must hold the same values in the range before mergeSort, which sorts its
			// smallest runs in place in out and reads merged halves from in.
			arraycopy(theArray, theStart, aArray, theStart, aLength);

			// Scratch is the source and theArray the destination, so the sorted result lands in
			// theArray.
			mergeSort(aArray, theArray, theStart, theEnd, theComparator);
		}
		finally {
			// The scratch array is released even if the comparator throws.
			aArray.dispose();
		}
	}

	/**
	 * Sort the contents of <var>in</var> placing the results in the sorted order into <var>out</var>.  <var>in</var>
	 * and <var>out</var> must have the same capacities.  Once the sorting is complete, <var>in</var>'s contents are
	 * undefined.
	 *
	 * @param in the array to sort
	 * @param out the array to store the result of the sorting
	 * @param theStart the start index in the <var>in</var> array to start sorting
	 * @param theEnd the end index
	 * @param theComparator the comparator to use
	 * @param <T> the type of object stored in the arrays
	 */
	@SuppressWarnings("unchecked")
	private static <T> void mergeSort(final OffHeapObjectArray<T> in,
	                                  final OffHeapObjectArray<T> out,
	                                  long theStart,
	                                  final long theEnd,
	                                  final Comparator<? super T> theComparator) {
		long len = theEnd - theStart;

		// Threshold for selecting insertion sort over merge sort
		int INSERTION_SORT_THRESHOLD = 7;

		// Runs of up to 7 elements are insertion sorted in place in out; in is not read for them.
		if (len <= INSERTION_SORT_THRESHOLD) {
			// Insertionsort on smallest arrays
			for (long i = theStart + 1; i < theEnd; i++) {
				T current = out.get(i);
				T prev = out.get(i - 1);

				if (theComparator.compare(prev, current) > 0) {
					long j = i;

					// Shifts larger elements one slot right until the slot for current is found;
					// prev is refetched each step.
					do {
						out.set(j--, prev);
					}
					while (j > theStart && theComparator.compare((prev = out.get(j - 1)), current) > 0);
					out.set(j, current);
				}
			}

			return;
		}

		// Recursively merge sort the halves
		long aMiddle = theEnd + theStart >>> 1;
		// The roles of in and out swap at each level, so the sorted halves end up in in, ready to
		// be merged into out.
		mergeSort(out, in, theStart, aMiddle, theComparator);
		mergeSort(out, in, aMiddle, theEnd, theComparator);

		// If the first element of the high half is >= the largest from the
		// low half, we can just copy the low elements
		if (theComparator.compare(in.get(aMiddle - 1), in.get(aMiddle)) <= 0) {
			arraycopy(in, theStart, out, theStart, len);
			return;
		}

		// merge the low and high halves
		long r = aMiddle;
		long i = theStart;
		for ( ; ; ) {

			T fromVal = in.get(theStart);
			T rVal = in.get(r);
			// Low head is not greater: copy the run of low elements that are <= rVal, then rVal.
			// Equal low elements go first, which keeps the sort stable.
			if (theComparator.compare(fromVal, rVal) <= 0) {
				// Gives the last low index whose value is <= rVal; theStart itself qualifies, so
				// at least one element is copied.
				long lowFound = find(in, rVal, -1, theStart + 1, aMiddle - 1, theComparator);

				long toCopy = (lowFound - theStart) + 1L;
				arraycopy(in, theStart, out, i, toCopy);
				i += toCopy;

				out.set(i++, rVal);

				r++;
				theStart = lowFound + 1L;
			}
			else {
				// Gives the last high index whose value is strictly below fromVal, so high
				// elements equal to fromVal stay after it, keeping stability; r itself qualifies,
				// so at least one is copied.
				long highFound = find(in, fromVal, 0, r + 1, theEnd - 1, theComparator);

				long toCopy = (highFound - r) + 1;
				arraycopy(in, r, out, i, toCopy);
				i += toCopy;

				out.set(i++, fromVal);

				theStart++;
				r = highFound + 1;
			}

			// Stops as soon as either half is used up; the rest of the other half is already in
			// order.
			if (theEnd - r <= 0L || aMiddle - theStart <= 0L) {
				break;
			}
		}

		// High half used up: copy the remaining low elements, otherwise copy the remaining high
		// elements.
		if (theEnd - r <= 0L) {
			arraycopy(in, theStart, out, i, aMiddle - theStart);
		}
		else {
			arraycopy(in, r, out, i, theEnd - r);
		}
	}

	/**
	 * Find the index in the array of the element to the left
	 *
	 * @param theArray the array to look in
	 * @param thevalue the value to find
	 * @param theCompareValue a comparison value
	 * @param theLow the smallest index in the range
	 * @param theHigh the largest index in the range
	 * @param theComparator the comparator to use
	 * @param <T> the type of object in the array
	 * @return the position in the array of the value
	 */
	private static <T> long find(final OffHeapObjectArray<T> theArray, final T thevalue, final int theCompareValue,
	                            long theLow, long theHigh, final Comparator<? super T> theComparator) {
		// Returns the last index in [theLow, theHigh] whose element x has compare(thevalue, x) >
		// theCompareValue, or theLow - 1 if none. With -1 that is the last x <= thevalue, with 0
		// the last x < thevalue. The range must be sorted.
		long d = 1L;
		long m = theLow;
		// Gallop
		while (m <= theHigh) {
			// Gallop probes theLow, +1, +3, +7 and so on (e.g. 10, 11, 13, 17, 25) to bound the
			// answer cheaply when it lies near the start.
			if (theComparator.compare(thevalue, theArray.get(m)) <= theCompareValue) {
				theHigh = m - 1;
				break;
			}

			theLow = m + 1;
			m += d;
			d = d << 1;
		}

		// Binary search
		while (theLow <= theHigh) {
			m = theLow + theHigh >>> 1;
			if (theComparator.compare(thevalue, theArray.get(m)) > theCompareValue) {
				theLow = m + 1;
			}
			else {
				theHigh = m - 1;
			}
		}

		return theLow - 1;
	}

	/**
	 * Validates the range [theStart, theEnd) against an array of the given length.
	 */
	private static void checkBounds(long theLength, long theStart, long theEnd) {
		// Half-open range [theStart, theEnd); an empty range with theStart == theEnd passes.
		if (theStart > theEnd) {
			throw new IllegalArgumentException("Start index " + theStart + " is greater than end index " + theEnd);
		}
		if (theStart < 0) {
			throw new ArrayIndexOutOfBoundsException("Array index out of range " + theStart);
		}
		if (theEnd > theLength) {
			throw new ArrayIndexOutOfBoundsException("Array index out of range " + theEnd);
		}
	}

	/**
	 * Perform a binary search on the passed in array.  It is assumed the passed in array is in sorted order, using the
	 * natural ordering of the elements in the array.
	 *
	 * @param theArray the off heap array to search
	 * @param theObject the element to find
	 * @param theStart the start index in the array to search, inclusive
	 * @param theEnd the end index in the array to search, exclusive
	 * @return the position in the array of the element to find, or if not present the position of the next largest,
	 * multiplied by -1 (e.g. -4)
	 */
	public static long binarySearch(final OffHeapObjectArray<Object> theArray,
	                                final Object theObject,
	                                final long theStart,
	                                final long theEnd) {
		// Elements are cast to Comparable; midVal.compareTo(theObject) must accept theObject's
		// type.
		long low = theStart;
		long high = theEnd - 1;

		while (low <= high) {
			// The unsigned shift gives the right midpoint even if low + high overflows.
			long mid = (low + high) >>> 1;
			Comparable midVal = ((Comparable)theArray.get(mid));
			int cmp = midVal.compareTo(theObject);

			if (cmp < 0) {
				low = mid + 1;
			}
			else if (cmp > 0) {
				high = mid - 1;
			}
			else {
				// With duplicates, any of the equal indices may be returned.
				return mid; // key found
			}
		}
		// Encodes the insertion point as -(point + 1) so a miss is always negative, even for point
		// 0; e.g. point 3 gives -4.
		return -(low + 1); // key not found.
	}

	/**
	 * Perform a binary search on the passed in array.  It is assumed the passed in array is in sorted order, using the
	 * passed in comparator.
	 *
	 * @param theArray the off heap array to search
	 * @param theObject the element to find
	 * @param theStart the start index in the array to search, inclusive
	 * @param theEnd the end index in the array to search, exclusive
	 * @param theComparator the comparator to use to compare values in the array, or <code>null</code>
	 *                      if natural ordering is used.
	 * @return the position in the array of the element to find, or if not present the position of the next largest,
	 * multiplied by -1 (e.g. -4)
	 *
	 * @see #binarySearch(com.selrobex.common.memory.OffHeapObjectArray, Object, long, long)
	 */
	public static <T> long binarySearch(final OffHeapObjectArray<T> theArray,
	                                 final T theObject,
	                                 final long theStart,
	                                 final long theEnd,
	                                 final Comparator<? super T> theComparator) {
		// A null comparator falls back to natural ordering through the raw cast.
		if (theComparator == null) {
			return binarySearch((OffHeapObjectArray)theArray, theObject, theStart, theEnd);
		}

		long low = theStart;
		long high = theEnd - 1;

		while (low <= high) {
			long mid = (low + high) >>> 1;
			T midVal = theArray.get(mid);

			int cmp = theComparator.compare(midVal, theObject);

			if (cmp < 0) {
				low = mid + 1;
			}
			else if (cmp > 0) {
				high = mid - 1;
			}
			else {
				return mid; // key found
			}
		}
		return -(low + 1); // key not found.
	}

	/**
	 * Return the position of the passed in element in the array.
	 * 
	 * @param theArray the array
	 * @param theObject the object to search for
	 * @param theStart where to start the search
	 * @param theEnd where to stop the search
	 * @param theComparator the comparator to order the elements in the list, or <code>null</code> for natural ordering
	 * @param <T> the type of object in the array
	 * @return the position in the array of the element to find, or if not present the position of the next largest,
	 * multiplied by -1 (e.g. -4)
	 *
	 * @see #binarySearch(com.selrobex.common.memory.OffHeapObjectArray, Object, long, long, java.util.Comparator)
	 */
	public static <T> long search(final OffHeapObjectArray<T> theArray,
	                           final T theObject,
	                           final long theStart,
	                           final long theEnd,
	                           final Comparator<? super T> theComparator) {
		return binarySearch(theArray, theObject, theStart, theEnd, theComparator);
	}

	/**
	 * Return the position of the passed in element in the array.
	 * 
	 * @param theArray the array to search
	 * @param theObject the object to search for
	 * @param theComparator the comparator to order the elements in the list, or <code>null</code> for natural ordering
	 * @param <T> the type of object in the array
	 * @return the position in the array of the element to find, or if not present the position of the next largest,
	 * multiplied by -1 (e.g. -4)
	 *
	 * @see #search(com.selrobex.common.memory.OffHeapObjectArray, Object, long, long, java.util.Comparator)
	 */
	public static <T> long search(final OffHeapObjectArray<T> theArray,
	                           final T theObject,
	                           final Comparator<? super T> theComparator) {
		return search(theArray, theObject, 0L, theArray.length(), theComparator);
	}

	/**
	 * Return the index of the object in the array, or if not present the index after the object would be placed.
	 * 
	 * @param theArray the array
	 * @param theObject the object to locate
	 * @param theComparator the comparator to order the elements in the list, or <code>null</code> for natural ordering
	 * @param <T> the type of object in the array
	 * @return the normalized position of the object in the array
	 *
	 * @see #search(com.selrobex.common.memory.OffHeapObjectArray, Object, java.util.Comparator)
	 * @see #normalizeAfter(long) 
	 */
	public static <T> long searchAfter(final OffHeapObjectArray<T> theArray,
	                                   final T theObject,
	                                   final Comparator<? super T> theComparator) {
		// A hit returns the match index; a miss returns the insertion point, the index of the
		// first larger element.
		long pos = search(theArray, theObject, theComparator);

		if (pos < 0) {
			pos = normalizeAfter(pos);
		}

		return pos;
	}

	/**
	 * Return the index after the given object in the given range.
	 * 
	 * @see #searchAfter(com.selrobex.common.memory.OffHeapObjectArray, Object, java.util.Comparator)
	 */
	public static <T> long searchAfter(final OffHeapObjectArray<T> theArray,
	                                   final T theObject,
	                                   final long theStart,
	                                   final long theEnd,
	                                   final Comparator<T> theComparator) {
		long pos = search(theArray, theObject, theStart, theEnd, theComparator);

		if (pos < 0) {
			pos = normalizeAfter(pos);
		}

		return pos;
	}

	/**
	 * A binary search where the data is in sorted order.  Duplicates are possible, but the equality operator
	 * is not implemented in <code>theComparator</code>.  Therefore equality checks are deferred until after the binary
	 * search is complete.
	 * 
	 * @param theData the off heap array data
	 * @param theElement the object to search for
	 * @param theStart the start position
	 * @param theEnd the end position
	 * @param theComparator the comparator must allow the ability to merely perform individual ordering comparisons
	 * @param <T> the object type stored in the array
	 * @return a negative position if the element is not present.
	 */
	public static <T> long deferredEqualityBinarySearch(final OffHeapObjectArray<T> theData,
	                                                 final T theElement,
	                                                 final long theStart,
	                                                 final long theEnd,
	                                                 final Comparator<? super T> theComparator) {
		long min = theStart;
		long max = theEnd;

		// Lower-bound search using only < 0: narrows to the first index whose element does not
		// compare below theElement.
		while (min < max) {
			long mid = (min + max) >>> 1;
			if (theComparator.compare(theData.get(mid), theElement) < 0) {
				min = mid + 1;
			}
			else {
				max = mid;
			}
		}

		// min < theEnd keeps the single equality check inside the range. Because this is a lower
		// bound, a hit is the first of any equal elements.
		if (max == min && min < theEnd) {
			if (theComparator.compare(theData.get(min), theElement) == 0) {
				return min;
			}
		}

		// A miss uses the same -(point + 1) encoding as binarySearch.
		return -(min + 1);
	}

	/**
	 * A binary search where the data is in sorted order.  Duplicates are possible, but the equality operator
	 * is not implemented in <code>theComparator</code>.  Therefore equality checks are deferred until after the binary
	 * search is complete.
	 *
	 * @param theData the off heap array data
	 * @param theElement the object to search for
	 * @param theStart the start position
	 * @param theEnd the end position
	 * @param theComparator the comparator must allow the ability to merely perform individual ordering comparisons
	 * @param <T> the object type stored in the array
	 * @return a negative position if the element is not present, the index in the array after where this element
	 * should be placed if it is not present.
	 *
	 * @see #deferredEqualityBinarySearch(com.selrobex.common.memory.OffHeapObjectArray, Object, long, long, java.util.Comparator)
	 */
	public static <T> long deferredEqualityBinarySearchAfter(final OffHeapObjectArray<T> theData,
	                                                      final T theElement,
	                                                      final long theStart,
	                                                      final long theEnd,
	                                                      final Comparator<? super T> theComparator) {
		long pos = deferredEqualityBinarySearch(theData, theElement, theStart, theEnd, theComparator);

		if (pos < 0) {
			pos = normalizeAfter(pos);
		}

		return pos;
	}

	/**
	 * A binary search where the data is in sorted order.  Duplicates are possible, but the equality operator
	 * is not implemented in <code>theComparator</code>.  Therefore equality checks are deferred until after the binary
	 * search is complete.
	 *
	 * @param theData the off heap array data
	 * @param theElement the object to search for
	 * @param theComparator the comparator must allow the ability to merely perform individual ordering comparisons
	 * @param <T> the object type stored in the array
	 * @return a normalized position of the element being searched for
	 *
	 * @see #deferredEqualityBinarySearch(com.selrobex.common.memory.OffHeapObjectArray, Object, long, long, java.util.Comparator)
	 */
	public static <T> long deferredEqualityBinarySearchBefore(final OffHeapObjectArray<T> theData,
	                                                     final T theElement,
	                                                     final Comparator<? super T> theComparator) {
		return deferredEqualityBinarySearchBefore(theData, theElement, 0, theData.length(), theComparator);
	}

	public static <T> long deferredEqualityBinarySearchBefore(final OffHeapObjectArray<T> theData,
	                                                     final T theElement,
	                                                     final long theStart,
	                                                     final long theEnd,
	                                                     final Comparator<? super T> theComparator) {
		long pos = deferredEqualityBinarySearch(theData, theElement, theStart, theEnd, theComparator);

		if (pos < 0) {
			pos = normalizeBefore(pos);
		}

		return pos;
	}

	/**
	 * Return the normalized position of the given object before where this element should go in the array.
	 * 
	 * @param theArray the array
	 * @param theObject the object to find
	 * @param theComparator the comparator used to sort the elements in the array, or <code>null</code> for natural
	 *                      ordering
	 * @param <T> the type of object stored in the array
	 * @return the normalized position of the object, or if not present the lastest position before this element would
	 * be present
	 *
	 * @see #search(com.selrobex.common.memory.OffHeapObjectArray, Object, java.util.Comparator)
	 * @see #normalizeBefore(long)
	 */
	public static <T> long searchBefore(final OffHeapObjectArray<T> theArray,
	                                    final T theObject,
	                                    final Comparator<? super T> theComparator) {
		// A miss returns the index just before the insertion point, clamped to 0.
		long pos = search(theArray, theObject, theComparator);

		if (pos < 0) {
			pos = normalizeBefore(pos);
		}

		return pos;
	}

	/**
	 * @see #searchBefore(com.selrobex.common.memory.OffHeapObjectArray, Object, java.util.Comparator)
	 */
	public static <T> long searchBefore(final OffHeapObjectArray<T> theArray,
	                                    final T theObject,
	                                    final long theStart,
	                                    final long theEnd,
	                                    final Comparator<T> theComparator) {
		long pos = search(theArray, theObject, theStart, theEnd, theComparator);

		if (pos < 0) {
			pos = normalizeBefore(pos);
		}

		return pos;
	}

	/**
	 * Normalize the return value of an insertion point into a proper array index.  Provide the way to convert between
	 * the return result of a search and an actual index in the array.
	 * 
	 * @param thePosition the insertion point
	 * @return the position in the array where the value should be inserted
	 */
	public static long normalizeAfter(final long thePosition) {
		// Turns an encoded miss back into its insertion point, e.g. -4 gives 3.
		return -1L * (thePosition + 1L);
	}

	/**
	 * Normalize the return value of an insertion point into a proper array index.  Provide the way to convert between
	 * the return result of a search and an actual index in the array.
	 *
	 * @param thePosition the insertion point
	 * @return the position in the array where the value should be inserted
	 */
	public static long normalizeBefore(final long thePosition) {
		// Gives the index before the insertion point, e.g. -4 gives 2. An insertion point of 0
		// (-1) is clamped to 0, so it reads the same as a hit at index 0.
		return Math.max(0, -1L * (thePosition + 2L));
	}
}
