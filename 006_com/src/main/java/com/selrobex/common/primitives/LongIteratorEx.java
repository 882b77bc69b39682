package com.selrobex.common.primitives;

import java.util.NoSuchElementException;

/**
 * An iterator over primitive longs whose methods may throw E.
 */
public interface LongIteratorEx<E extends Throwable> {

	boolean hasNext() throws E;

	long next() throws E;

	/**
	 * The iterator with no value
	 */
	class EmptyLongIteratorEx<E extends Throwable> implements LongIteratorEx<E> {
		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public long next() {
			throw new NoSuchElementException();
		}
	}
}
