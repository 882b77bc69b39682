package com.selrobex.common.collect;

import java.util.Iterator;

/**
 * An iterator that can also move backwards.
 */
public interface BidirectionalIterator<T> extends Iterator<T> {

	boolean hasPrevious();

	/**
	 * Move back one element and return it
	 */
	T previous();
}
