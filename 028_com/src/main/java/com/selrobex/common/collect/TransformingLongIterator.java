package com.selrobex.common.collect;

import com.selrobex.common.primitives.AbstractSkippingLongIterator;

/**
 * The longs taken from the elements of a skipping iterator. When the elements are sorted by those
 * longs, skipping hands on to the iterator (skipping to the element {@link #getSkipTarget} makes);
 * otherwise it reads forward.
 */
public abstract class TransformingLongIterator<T> extends AbstractSkippingLongIterator {

	private final SkippingIterator<T> mIterator;

	private final boolean mCanSkip;

	/**
	 * @param theCanSkip whether the iterator's order is the order of the longs, so that skipping may
	 *                   use it
	 */
	protected TransformingLongIterator(final SkippingIterator<T> theIterator, final boolean theCanSkip) {
		mIterator = theIterator;
		mCanSkip = theCanSkip;
	}

	/**
	 * The long of the element
	 */
	protected abstract long getLong(T theValue);

	/**
	 * An element to skip the iterator to so that it reaches the first element whose long is not
	 * less than the given one
	 */
	protected abstract T getSkipTarget(long theValue);

	@Override
	protected long computeNext() {
		return mIterator.hasNext() ? getLong(mIterator.next()) : endOfData();
	}

	@Override
	protected long computeSkipTo(final long theValue) {
		if (!mCanSkip) {
			return super.computeSkipTo(theValue);
		}
		final T aNext = mIterator.skipTo(getSkipTarget(theValue));
		return aNext == null ? endOfData() : getLong(aNext);
	}

	@Override
	protected void performReset() {
		mIterator.reset();
	}

	@Override
	public void close() {
		mIterator.close();
	}
}
