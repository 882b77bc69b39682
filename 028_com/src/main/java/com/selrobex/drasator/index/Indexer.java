package com.selrobex.drasator.index;

import com.selrobex.common.collect.BufferList;

/**
 * <p>Consumer abstraction.
 * </p>
 *
 */
public interface Indexer<T, R> {

	/**
	 * Add a single element to the indexer
	 * @param theValue
	 */
	R value(T theValue) throws IndexException;

	/**
	 * Add the buffer of statements to the index.
	 * @param theValues
	 */
	void values(BufferList<T> theValues) throws IndexException;

	/**
	 * Complete the indexing. Guaranteed to be called once after all
	 * the values are added.
	 *
	 * Note that the implementation of this method can be time-consuming, but
	 * should not do anything like release locks.
	 */
	void finish() throws IndexException;

	/**
	 * Return the number of values indexed or that have been updated under this {@link Indexer}
	 * @return
	 */
	long size();
}
