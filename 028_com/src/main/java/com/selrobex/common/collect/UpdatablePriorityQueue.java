package com.selrobex.common.collect;

import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * A binary heap whose head can change its priority in place: after changing the head element, call
 * {@link #update()} to restore the order (cheaper than removing and adding it again).
 */
public class UpdatablePriorityQueue<T> {

	private final Comparator<? super T> mComparator;

	private Object[] mHeap;

	private int mSize = 0;

	public UpdatablePriorityQueue(final Comparator<? super T> theComparator) {
		this(16, theComparator);
	}

	public UpdatablePriorityQueue(final int theInitialCapacity, final Comparator<? super T> theComparator) {
		mHeap = new Object[Math.max(2, theInitialCapacity)];
		mComparator = theComparator;
	}

	public void add(final T theElement) {
		if (mSize == mHeap.length) {
			mHeap = Arrays.copyOf(mHeap, mSize * 2);
		}
		mHeap[mSize] = theElement;
		siftUp(mSize++);
	}

	public boolean offer(final T theElement) {
		add(theElement);
		return true;
	}

	/**
	 * The least element, or null if empty
	 */
	@SuppressWarnings("unchecked")
	public T peek() {
		return mSize == 0 ? null : (T) mHeap[0];
	}

	/**
	 * Remove and return the least element
	 *
	 * @throws NoSuchElementException if empty
	 */
	public T remove() {
		if (mSize == 0) {
			throw new NoSuchElementException();
		}
		return poll();
	}

	/**
	 * Remove and return the least element, or null if empty
	 */
	@SuppressWarnings("unchecked")
	public T poll() {
		if (mSize == 0) {
			return null;
		}
		final T aHead = (T) mHeap[0];
		mHeap[0] = mHeap[--mSize];
		mHeap[mSize] = null;
		if (mSize > 0) {
			siftDown(0);
		}
		return aHead;
	}

	/**
	 * Restore the order after the head element changed
	 */
	public void update() {
		if (mSize > 1) {
			siftDown(0);
		}
	}

	public int size() {
		return mSize;
	}

	public boolean isEmpty() {
		return mSize == 0;
	}

	public void clear() {
		Arrays.fill(mHeap, 0, mSize, null);
		mSize = 0;
	}

	@SuppressWarnings("unchecked")
	private int compare(final int a, final int b) {
		return mComparator.compare((T) mHeap[a], (T) mHeap[b]);
	}

	private void swap(final int a, final int b) {
		final Object aTemp = mHeap[a];
		mHeap[a] = mHeap[b];
		mHeap[b] = aTemp;
	}

	private void siftUp(int theIndex) {
		while (theIndex > 0) {
			final int aParent = (theIndex - 1) >>> 1;
			if (compare(theIndex, aParent) >= 0) {
				return;
			}
			swap(theIndex, aParent);
			theIndex = aParent;
		}
	}

	private void siftDown(int theIndex) {
		while (true) {
			final int aLeft = 2 * theIndex + 1;
			if (aLeft >= mSize) {
				return;
			}
			final int aRight = aLeft + 1;
			final int aLeast = aRight < mSize && compare(aRight, aLeft) < 0 ? aRight : aLeft;
			if (compare(aLeast, theIndex) >= 0) {
				return;
			}
			swap(theIndex, aLeast);
			theIndex = aLeast;
		}
	}
}
