package com.selrobex.common.collect;

import com.google.common.collect.PeekingIterator;

import java.util.NoSuchElementException;

/**
 * An iterator over a range of an array.
 */
public class ArrayIterator<T> implements PeekingIterator<T> {

	private final T[] mArray;

	private final int mEnd;

	private int mPos;

	public ArrayIterator(final T[] theArray) {
		this(theArray, 0, theArray.length);
	}

	/**
	 * An iterator over the array from the start (included) to the end (excluded)
	 */
	public ArrayIterator(final T[] theArray, final int theStart, final int theEnd) {
		mArray = theArray;
		mPos = theStart;
		mEnd = theEnd;
	}

	@SafeVarargs
	public static <T> ArrayIterator<T> create(final T... theElements) {
		return new ArrayIterator<>(theElements);
	}

	@Override
	public boolean hasNext() {
		return mPos < mEnd;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mArray[mPos++];
	}

	@Override
	public T peek() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mArray[mPos];
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
