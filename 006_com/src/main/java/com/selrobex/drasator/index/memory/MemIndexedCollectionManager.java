/*
 * Supplies the in-memory building blocks for indexed collections. Builders and sorters get the
 * comparator from the given spec, and new collections start as an empty sorted array. The manager
 * has no fields, so flushing and closing have nothing to do.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.IndexedCollectionBuilder;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.IndexedCollectionSpec;
import com.selrobex.drasator.index.SortedArray;

import java.io.IOException;

public class MemIndexedCollectionManager<T> implements IndexedCollectionManager<T> {

	@Override
	public IndexedCollectionBuilder<T> createBuilder(IndexedCollectionSpec<T> theType,
			                                         boolean isSorted) throws IndexException {
		return new MemIndexBuilder<T>(theType.getComparator(), isSorted);
	}

	@Override
	public IndexedCollection<T> createCollection(IndexedCollectionSpec<T> theType)
			 throws IndexException {
		// The array starts with room for 10 elements and a count of 0, so the collection is empty
		// until elements are added to it.
		return SortedArray.build(ArrayUtil.<T>newArray(10), 0, theType.getComparator());
	}

	@Override
	public ExternalSorter<T> createSorter(IndexedCollectionSpec<T> theType) throws IndexException {
		return new MemExternalSorter<T>(theType.getComparator());
	}

	@Override
	public void flush() throws IOException {
		return;
	}

	@Override
	public void close() throws IOException {
		return;
	}
}
