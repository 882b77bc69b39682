package com.selrobex.common.collect;

import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.common.primitives.ResettableLongIterator;

/**
 * A closeable iterator over ascending longs that can skip ahead to the first value at or after a
 * given one.
 */
public interface SkippingLongIterator extends CloseableLongIterator, ResettableLongIterator, PeekingLongIterator {

	/**
	 * The value returned by {@link #skipTo} when no value at or after the target remains
	 */
	long END = com.selrobex.common.primitives.AbstractLongIterator.NO_NEXT_ELEMENT;

	/**
	 * Move to the first remaining value not less than the given one and return it (as
	 * {@link #next()} would), or {@link #END} if none remains
	 */
	long skipTo(long theValue);
}
