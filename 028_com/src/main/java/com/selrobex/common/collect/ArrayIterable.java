package com.selrobex.common.collect;

import java.util.Iterator;

/**
 * The elements of an array as an {@link Iterable}; the array is not copied.
 */
public class ArrayIterable<T> implements Iterable<T> {

	private final T[] mArray;

	@SafeVarargs
	public ArrayIterable(final T... theArray) {
		mArray = theArray;
	}

	@Override
	public Iterator<T> iterator() {
		return new ArrayIterator<>(mArray);
	}
}
