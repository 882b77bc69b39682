package com.selrobex.common.primitives;

import java.util.NoSuchElementException;

/**
 * An iterator over primitive longs.
 */
public interface LongIterator {

	boolean hasNext();

	/**
	 * The next value
	 *
	 * @throws NoSuchElementException if there is none
	 */
	long next();
}
