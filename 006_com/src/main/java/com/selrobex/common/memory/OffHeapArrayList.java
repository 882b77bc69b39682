/*
 * Growable list of non-null objects held in an off-heap OffHeapObjectArray taken from a
 * MemoryPool, with mSize counting the leading slots in use. add and addAll go through ensureSize,
 * which doubles the backing array by copying it and disposing the old one. get, set and index
 * remove check the index against mSize before delegating to the array, and dispose releases the
 * current backing array.
 */
package com.selrobex.common.memory;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.math.LongMath;

import java.util.Iterator;
import java.util.RandomAccess;

/**
 * @param <T> the type of object stored in the list
 */
public final class OffHeapArrayList<T> implements OffHeapList<T>, RandomAccess {

	/**
	 * Backing storage that is replaced by a larger copy when full, so a reference to it should not
	 * be kept across adds.
	 */
	private OffHeapObjectArray<T> mArray;

	private long mSize;

	private OffHeapArrayList(MemoryPool thePool, ObjectSerializer<T> theSerializer, long theLength) {
		mArray = OffHeapObjectArray.create(thePool, theSerializer, theLength);
		mSize = 0;
	}

	public static <T> OffHeapArrayList<T> create(MemoryPool thePool, ObjectSerializer<T> theSerializer) {
		return create(thePool, theSerializer, 16L);
	}

	public static <T> OffHeapArrayList<T> create(MemoryPool thePool, ObjectSerializer<T> theSerializer, long theExpectedSize) {
		// Capacity is rounded up to a power of two with a floor of 2: 5 gives 8, 0 or 1 gives 2,
		// and 16 stays 16.
		long aExpectedSize = LongMath.ceilingPowerOfTwo(Math.max(theExpectedSize, 2L));
		return new OffHeapArrayList<T>(thePool, theSerializer, aExpectedSize);
	}

	@Override
	public void dispose() {
		mArray.dispose();
	}

	@Override
	public long size() {
		return mSize;
	}

	@Override
	public boolean isEmpty() {
		return mSize == 0;
	}

	@Override
	public boolean addAll(final Iterable<T> theObjs) {
		Preconditions.checkNotNull(theObjs);

		boolean aChanged = false;
		for (T aObj : theObjs) {
			// add runs first so the short-circuit of || cannot skip the remaining elements once
			// aChanged is true.
			aChanged = add(aObj) || aChanged;
		}

		return aChanged;
	}

	@Override
	public boolean add(final T theObj) {
		Preconditions.checkNotNull(theObj);

		// Grows when the new size would reach the length: with length 16 and size 15, the array
		// doubles to 32 before index 15 is written, so size stays below length after each add.
		ensureSize(mSize + 1);

		mArray.set(mSize++, theObj);

		return true;
	}

	@Override
	public boolean contains(final T theObj) {
		if (theObj == null) {
			return false;
		}

		for (T aObj : this) {
			if (aObj.equals(theObj)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public Iterator<T> iterator() {
		return new AbstractIterator<T>() {
			// The cursor reads mSize on each step, so elements added during iteration are also
			// visited.
			private int mIndex = 0;

			@Override
			protected T computeNext() {
				if (mIndex >= mSize) {
					return endOfData();
				}
				else {
					return get(mIndex++);
				}
			}
		};
	}

	@Override
	public String toString() {
		return String.format("ObjectList[%s]", mSize);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mSize, mArray);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof OffHeapArrayList) {
			OffHeapArrayList aList = (OffHeapArrayList) theObj;
			return (mSize == aList.size() && mArray.equals(aList.mArray));
		}

		return false;
	}

	@Override
	public void clear() {
		// Clears every slot up to the capacity, not only the first mSize, before resetting the
		// count.
		for (long i = 0; i < mArray.length(); i++) {
			mArray.set(i, null);
		}
		mSize = 0;
	}

	@Override
	public boolean remove(T theObj) {
		Preconditions.checkNotNull(theObj);

		long aIndex = 0;
		// Scans the backing array rather than this list; because theObj is non-null, Objects.equal
		// never matches a null slot.
		for (T aObj : mArray) {
			if (Objects.equal(aObj, theObj)) {
				// Only the first match is removed, and mSize drops by one.
				mArray.remove(aIndex);
				mSize--;
				return true;
			}
			aIndex++;
		}

		return false;
	}

	@Override
	public boolean removeAll(final Iterable<T> theElems) {
		Preconditions.checkNotNull(theElems);

		boolean aChanged = false;
		for (T aObj : theElems) {
			aChanged = remove(aObj) || aChanged;
		}
		return aChanged;
	}


	@Override
	public void set(final long theIndex, final T theValue) {
		if (theIndex < 0 || theIndex >= mSize) {
			throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, mSize));
		}

		Preconditions.checkNotNull(theValue);

		mArray.set(theIndex, theValue);
	}

	@Override
	public T get(final long theIndex) {
		if (theIndex < 0 || theIndex >= mSize) {
			throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, mSize));
		}

		return mArray.get(theIndex);
	}

	@Override
	public T get(final long theIndex, final T theInterface) {
		if (theIndex < 0 || theIndex >= mSize) {
			throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, mSize));
		}

		return mArray.get(theIndex, theInterface);
	}

	@Override
	public void remove(final long theIndex) {
		if (theIndex < 0 || theIndex >= mSize) {
			throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, mSize));
		}

		mArray.remove(theIndex);
		mSize--;
	}

	/**
	 * Return the underlying array, useful for operations on the data stored in the list which are
	 * not exposed by the {@link OffHeapList} interface.
	 *
	 * @return the underlying array of the list
	 */
	final OffHeapObjectArray<T> array() {
		return mArray;
	}

	/**
	 * Can be used to ensure capacity of the list.
	 *
	 * @param theMinSize the minimum size the list should have
	 */
	private void ensureSize(final long theMinSize) {
		if (theMinSize >= mArray.length()) {
			// Doubles the current length, so 32 becomes 64.
			long aNewLength = (mArray.length() << 1);

			OffHeapObjectArray<T> aArray = mArray;
			// Contents are copied into the new array before the old one is disposed, so the old
			// memory must not be released first.
			mArray = OffHeapArrays.copyOf(mArray, aNewLength);
			aArray.dispose();
		}
	}
}
