package com.selrobex.common.collect;

import java.util.Iterator;

/**
 * An iterator that can start again from its first element.
 */
public interface ResettableIterator<T> extends Iterator<T> {

	/**
	 * Go back to the first element
	 */
	void reset();
}
