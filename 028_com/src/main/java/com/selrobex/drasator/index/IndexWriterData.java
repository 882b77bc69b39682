package com.selrobex.drasator.index;

import com.selrobex.common.collect.SkippingIterator;

import java.util.Iterator;

/**
 * One set of quad changes, additions or removals according to isAddition(). close() narrows the
 * thrown exception to IndexException.
 */
public interface IndexWriterData extends AutoCloseable {

	/**
	 * True if addition.
	 */
	boolean isAddition();

	/**
	 * True if contains  context
	 */
	boolean hasContext();

	/**
	 * Return an {@link java.util.Iterator} over the index data.
	 *
	 * This does not have to return a new iterator on each call.
	 */
	Iterator<Quad> iterator() throws IndexException;

	/**
	 * Return an {@link SkippingIterator} over the index data.
	 *
	 * This does not have to return a new iterator on each call.
	 */
	SkippingIterator<Quad> skippingIterator();

	/**
	 * Return the size of the index.
	 * This should be used for automatic optimization only
	 * and may be an approximate value.
	 */
	long size();

	/**
	 * Close the data.
	 */
	@Override
	void close() throws IndexException;
}
