package com.selrobex.common.collect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A list indexed by longs that may hold more than {@link Integer#MAX_VALUE} elements, kept in
 * blocks so that growing never copies the elements.
 */
public class BigArrayList<T> implements Iterable<T> {

	private static final int BLOCK_BITS = 16;

	private static final int BLOCK_SIZE = 1 << BLOCK_BITS;

	private static final int BLOCK_MASK = BLOCK_SIZE - 1;

	private final List<Object[]> mBlocks = new ArrayList<>();

	private long mSize = 0;

	/**
	 * Add the element at the end
	 */
	public void add(final T theElement) {
		if ((mSize >>> BLOCK_BITS) >= mBlocks.size()) {
			mBlocks.add(new Object[BLOCK_SIZE]);
		}
		mBlocks.get((int) (mSize >>> BLOCK_BITS))[(int) (mSize & BLOCK_MASK)] = theElement;
		mSize++;
	}

	@SuppressWarnings("unchecked")
	public T get(final long theIndex) {
		check(theIndex);
		return (T) mBlocks.get((int) (theIndex >>> BLOCK_BITS))[(int) (theIndex & BLOCK_MASK)];
	}

	/**
	 * Replace the element at the index
	 *
	 * @return the element replaced
	 */
	public T set(final long theIndex, final T theElement) {
		final T aOld = get(theIndex);
		mBlocks.get((int) (theIndex >>> BLOCK_BITS))[(int) (theIndex & BLOCK_MASK)] = theElement;
		return aOld;
	}

	public long size() {
		return mSize;
	}

	public boolean isEmpty() {
		return mSize == 0;
	}

	private void check(final long theIndex) {
		if (theIndex < 0 || theIndex >= mSize) {
			throw new IndexOutOfBoundsException("Index " + theIndex + ", size " + mSize);
		}
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			private long mIndex = 0;

			@Override
			public boolean hasNext() {
				return mIndex < mSize;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return get(mIndex++);
			}
		};
	}
}
