package com.selrobex.common.collect;

import com.selrobex.common.base.CloseableIterator;

/**
 * A closeable iterator that can start again from its first element.
 */
public interface ResettableIterator<T> extends CloseableIterator<T> {

	/**
	 * Go back to the first element
	 */
	void reset();
}
