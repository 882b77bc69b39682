/*
 * Walks an OffHeapArray from index 0 up to its current length, reading each element with get, and
 * rejects removal with UnsupportedOperationException.
 */
package com.selrobex.common.memory;

import java.util.Iterator;

final class OffHeapArrayIterator<T> implements Iterator<T> {

	private final OffHeapArray<T> mArray;

	private long mIndex = 0;

	OffHeapArrayIterator(final OffHeapArray<T> theArray) {
		mArray = theArray;
	}

	@Override
	public boolean hasNext() {
		return mIndex < mArray.length();
	}

	@Override
	public T next() {
		return mArray.get(mIndex++);
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
