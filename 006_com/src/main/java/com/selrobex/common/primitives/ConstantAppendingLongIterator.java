/*
 * Yields the values of a wrapped iterator and then one extra constant, either with the wrapped
 * iterator's exception type or, through appending, as a closeable iterator. Both hasNext and next
 * ask the wrapped iterator first, so the constant comes only after that iterator is exhausted.
 */
package com.selrobex.common.primitives;

import java.util.NoSuchElementException;

/**
 * The values of a {@link LongIteratorEx} followed by one constant value.
 */
public class ConstantAppendingLongIterator<E extends Throwable> implements LongIteratorEx<E> {

	private final LongIteratorEx<E> mIterator;

	private final long mConstant;

	/**
	 * Set once the constant has been handed out; after that, only the wrapped iterator can report
	 * more values.
	 */
	private boolean mConstantReturned = false;

	public ConstantAppendingLongIterator(final LongIteratorEx<E> theIterator, final long theConstant) {
		mIterator = theIterator;
		mConstant = theConstant;
	}

	@Override
	public boolean hasNext() throws E {
		return !mConstantReturned || mIterator.hasNext();
	}

	@Override
	public long next() throws E {
		// Example: over 3 and 7 with the constant 0, calls return 3, 7, 0 and then throw
		// NoSuchElementException.
		if (mIterator.hasNext()) {
			return mIterator.next();
		}
		if (!mConstantReturned) {
			mConstantReturned = true;
			return mConstant;
		}
		throw new NoSuchElementException();
	}

	/**
	 * The values of the closeable iterator followed by the constant; closing it closes the given iterator.
	 */
	public static CloseableLongIterator appending(final CloseableLongIterator theIterator, final long theConstant) {
		// The closeable iterator is adapted with RuntimeException as its exception type, so no
		// checked exception is declared.
		final ConstantAppendingLongIterator<RuntimeException> aAppending = new ConstantAppendingLongIterator<>(new LongIteratorEx<RuntimeException>() {
			@Override
			public boolean hasNext() {
				return theIterator.hasNext();
			}

			@Override
			public long next() {
				return theIterator.next();
			}
		}, theConstant);
		return new CloseableLongIterator() {
			@Override
			public boolean hasNext() {
				return aAppending.hasNext();
			}

			@Override
			public long next() {
				return aAppending.next();
			}

			@Override
			public void close() {
				theIterator.close();
			}
		};
	}
}
