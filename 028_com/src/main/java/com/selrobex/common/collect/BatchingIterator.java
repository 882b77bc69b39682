package com.selrobex.common.collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.google.common.collect.Iterators;

/**
 * Splits the elements of an iterator into batches read one after the other.
 */
public final class BatchingIterator<T> implements Iterator<Iterator<T>> {

	private final Iterator<T> mIterator;

	private final int mSize;

	private BatchingIterator(final Iterator<T> theIterator, final int theSize) {
		if (theSize < 1) {
			throw new IllegalArgumentException("Batch size must be positive: " + theSize);
		}
		mIterator = theIterator;
		mSize = theSize;
	}

	/**
	 * Batches of the given size (the last may be smaller); each batch is read from the iterator as it
	 * is iterated, and is iterated before the next batch is taken
	 */
	public static <T> Iterator<Iterator<T>> sized(final Iterator<T> theIterator, final int theSize) {
		return new BatchingIterator<>(theIterator, theSize);
	}

	@Override
	public boolean hasNext() {
		return mIterator.hasNext();
	}

	@Override
	public Iterator<T> next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// read as it is iterated, not ahead: a source that reuses one element object (as operators reuse their
		// solution) is read by the caller before the next element overwrites it
		return Iterators.limit(mIterator, mSize);
	}
}
