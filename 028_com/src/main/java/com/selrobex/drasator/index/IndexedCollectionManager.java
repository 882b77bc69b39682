package com.selrobex.drasator.index;

import com.selrobex.common.base.Options;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * flush and close throw IOException, unlike the collections' close, which throws IndexException.
 */
public interface IndexedCollectionManager extends Flushable, Closeable {

	/**
	 * Defaults to not overwriting an existing collection.
	 */
	default <T> IndexedCollection<T> createCollection(final IndexedCollectionSpec<T> theType) throws IndexException {
		return createCollection(theType, false);
	}

	/**
	 * Create a new {@link IndexedCollection} with the provided name, and other attributes
	 */
	<T> IndexedCollection<T> createCollection(IndexedCollectionSpec<T> theType, boolean theOverwrite) throws IndexException;

	/**
	 * Create an {@link ExternalSorter} instance for the specified type
	 */
	<T> ExternalSorter<T> createSorter(IndexedCollectionSpec<T> theType, Options theIndexingOptions) throws IndexException;

	/**
	 * Flush the manager
	 */
	@Override
	void flush() throws IOException;

	/**
	 * Close the manager
	 */
	@Override
	void close() throws IOException;
}
