package com.selrobex.common.collect;

import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;

/**
 * Factory of {@link BufferList}s backed by an array.
 */
public final class BufferLists {

	private BufferLists() {
		throw new AssertionError();
	}

	/**
	 * A buffer of the given size, full when it holds that many elements
	 */
	public static <T> BufferList<T> fixed(final int theSize) {
		return new ArrayBufferList<>(theSize, theSize);
	}

	/**
	 * A buffer with no limit, which grows from the given size
	 */
	public static <T> BufferList<T> unlimited(final int theInitialSize) {
		return new ArrayBufferList<>(theInitialSize, Integer.MAX_VALUE);
	}

	/**
	 * A buffer which grows from the given size and is full at the given limit
	 */
	public static <T> BufferList<T> limited(final int theInitialSize, final int theLimit) {
		return new ArrayBufferList<>(Math.min(theInitialSize, theLimit), theLimit);
	}

	/**
	 * A buffer full at the given limit, sized at first for the expected number of elements
	 */
	public static <T> BufferList<T> limitedWithExpectedSize(final long theExpectedSize, final int theLimit) {
		return limited((int) Math.max(1, Math.min(theExpectedSize, theLimit)), theLimit);
	}

	/**
	 * A buffer full when it holds the expected number of elements
	 */
	public static <T> BufferList<T> limitedWithExpectedSize(final long theExpectedSize) {
		final int aSize = (int) Math.max(1, Math.min(theExpectedSize, Integer.MAX_VALUE - 8));
		return limited(Math.min(aSize, 1 << 16), aSize);
	}

	/**
	 * A sortable buffer of the given size, full when it holds that many elements (at least one: the size is often an
	 * estimate, zero for an empty load)
	 */
	public static <T> ExtendedBufferList<T> sortedLimited(final int theSize) {
		final int aSize = Math.max(1, theSize);
		return new ArrayBufferList<>(aSize, aSize);
	}

	/**
	 * A sortable buffer with no limit, which grows from the given size
	 */
	public static <T> ExtendedBufferList<T> sortedUnlimited(final int theInitialSize) {
		return new ArrayBufferList<>(theInitialSize, Integer.MAX_VALUE);
	}

	private static final class ArrayBufferList<T> implements ExtendedBufferList<T> {
		private final int mLimit;

		private T[] mData;

		private int mSize = 0;

		@SuppressWarnings("unchecked")
		ArrayBufferList(final int theInitialSize, final int theLimit) {
			Preconditions.checkArgument(theLimit > 0, "limit must be positive: %s", theLimit);
			mLimit = theLimit;
			mData = (T[]) new Object[Math.max(1, theInitialSize)];
		}

		private void ensureRoom(final int theSize) {
			if (theSize > mData.length) {
				long aNewLength = Math.max(theSize, (long) mData.length * 2);
				if (mLimit != Integer.MAX_VALUE) {
					aNewLength = Math.max(theSize, Math.min(aNewLength, mLimit));
				}
				mData = Arrays.copyOf(mData, (int) Math.min(aNewLength, Integer.MAX_VALUE - 8));
			}
		}

		@Override
		public boolean add(final T theElement) {
			ensureRoom(mSize + 1);
			mData[mSize++] = theElement;
			return isFull();
		}

		@Override
		public boolean addAll(final BufferList<? extends T> theElements) {
			ensureRoom(mSize + theElements.size());
			System.arraycopy(theElements.array(), 0, mData, mSize, theElements.size());
			mSize += theElements.size();
			return isFull();
		}

		@Override
		public boolean addAll(final Iterable<? extends T> theElements) {
			for (T aElement : theElements) {
				ensureRoom(mSize + 1);
				mData[mSize++] = aElement;
			}
			return isFull();
		}

		@Override
		public T get(final int theIndex) {
			Objects.checkIndex(theIndex, mSize);
			return mData[theIndex];
		}

		@Override
		public int size() {
			return mSize;
		}

		@Override
		public boolean isEmpty() {
			return mSize == 0;
		}

		@Override
		public boolean isFull() {
			return mSize >= mLimit;
		}

		@Override
		public int capacity() {
			return mLimit == Integer.MAX_VALUE ? mData.length : mLimit;
		}

		@Override
		public T[] array() {
			return mData;
		}

		@Override
		public ExtendedBufferList<T> sort(final Comparator<? super T> theComparator) {
			Arrays.sort(mData, 0, mSize, theComparator);
			return this;
		}

		@Override
		public void filterDuplicates() {
			if (mSize < 2) {
				return;
			}
			int aLast = 0;
			for (int i = 1; i < mSize; i++) {
				if (!Objects.equals(mData[i], mData[aLast])) {
					mData[++aLast] = mData[i];
				}
			}
			Arrays.fill(mData, aLast + 1, mSize, null);
			mSize = aLast + 1;
		}

		@Override
		public PeekingIterator<T> uniqueIterator() {
			return Iterators.peekingIterator(new AbstractIterator<T>() {
				private int mIndex = 0;

				@Override
				protected T computeNext() {
					if (mIndex >= mSize) {
						return endOfData();
					}
					final T aNext = mData[mIndex++];
					while (mIndex < mSize && Objects.equals(mData[mIndex], aNext)) {
						mIndex++;
					}
					return aNext;
				}
			});
		}

		@Override
		public Iterator<T> iterator() {
			return Iterators.limit(Iterators.forArray(mData), mSize);
		}

		@Override
		public void clear() {
			Arrays.fill(mData, 0, mSize, null);
			mSize = 0;
		}

		@Override
		public String toString() {
			return Arrays.toString(Arrays.copyOf(mData, mSize));
		}
	}
}
