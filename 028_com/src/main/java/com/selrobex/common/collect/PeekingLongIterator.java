package com.selrobex.common.collect;

import com.selrobex.common.primitives.LongIterator;

/**
 * A {@link LongIterator} that can show its next value without moving.
 */
public interface PeekingLongIterator extends LongIterator {

	/**
	 * The next value, without moving; call only while {@link #hasNext()} is true
	 */
	long peek();
}
