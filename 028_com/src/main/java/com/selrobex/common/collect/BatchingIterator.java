package com.selrobex.common.collect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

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
	 * Batches of the given size (the last may be smaller); each batch is read from the iterator when
	 * it is taken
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
		final List<T> aBatch = new ArrayList<>(Math.min(mSize, 1024));
		while (aBatch.size() < mSize && mIterator.hasNext()) {
			aBatch.add(mIterator.next());
		}
		return aBatch.iterator();
	}
}
