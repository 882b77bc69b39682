package com.selrobex.common.primitives;

import com.selrobex.common.collect.SkippingLongIterator;

/**
 * Base class of {@link SkippingLongIterator}s: {@link #computeNext()} returns the next value and
 * {@link #computeSkipTo(long)} the first one not less than its argument, each returning
 * {@link #endOfData()} when there is none. By default skipping reads forward.
 */
public abstract class AbstractSkippingLongIterator extends AbstractLongIterator implements SkippingLongIterator {

	/**
	 * Compute the first value not less than the given one, or {@link #endOfData()}
	 */
	protected long computeSkipTo(final long theValue) {
		long aNext;
		do {
			aNext = computeNext();
		}
		while (!isDone() && aNext < theValue);
		return isDone() ? END : aNext;
	}

	@Override
	public long skipTo(final long theValue) {
		if (hasNextComputed()) {
			final long aPeeked = peek();
			if (aPeeked >= theValue) {
				return next();
			}
			clearState();
		}
		else if (isDone()) {
			return END;
		}
		final long aResult = computeSkipTo(theValue);
		if (isDone() || aResult == END) {
			endOfData();
			return END;
		}
		clearState();
		return aResult;
	}

	private boolean hasNextComputed() {
		return !isDone() && isReady();
	}
}
