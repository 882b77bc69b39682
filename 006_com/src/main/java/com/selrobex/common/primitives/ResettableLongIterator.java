package com.selrobex.common.primitives;

/**
 * A {@link LongIterator} that can start again from its first value.
 */
public interface ResettableLongIterator extends LongIterator {

	/**
	 * Go back to the first value
	 */
	void reset();
}
