package com.selrobex.common.collect;

import com.google.common.collect.PeekingIterator;

/**
 * A {@link SkippingIterator} that can show its next element without moving.
 */
public interface PeekingSkippingIterator<T> extends SkippingIterator<T>, PeekingIterator<T> {

	/**
	 * The next element, without moving; call only while {@link #hasNext()} is true
	 */
	@Override
	T peek();
}
