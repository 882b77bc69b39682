package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Options;

import java.io.IOException;

public interface IndexedCollection<T> extends ImmutableIndexedCollection<T>, Copyable<IndexedCollection<T>>, AutoCloseable {

	IndexUpdater<T> insert() throws IOException;

	IndexUpdater<T> delete() throws IOException;

	/**
	 * IndexUpdaters builds these options with the update function and an ESTIMATED_SIZE hint. The
	 * hint may be null.
	 */
	IndexUpdater<T> update(Options theOptions) throws IOException;

	ExternalSorter<T> sorter(Options theIndexingOptions);

	/**
	 * Clear the target collection
	 */
	void clear() throws IndexException;

    void persist() throws IndexException;

	@Override
	void close() throws IndexException;
}
