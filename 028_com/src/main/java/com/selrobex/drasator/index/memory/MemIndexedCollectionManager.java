package com.selrobex.drasator.index.memory;

import com.selrobex.common.base.Options;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.IndexedCollectionSpec;
import com.selrobex.drasator.index.SortedArray;

import java.io.IOException;

/**
 * An IndexedCollectionManager that uses primarily in-memory storage.
 *
 */
public class MemIndexedCollectionManager implements IndexedCollectionManager {
  @Override
  public <T> IndexedCollection<T> createCollection(final IndexedCollectionSpec<T> theType, final boolean isEmpty) throws IndexException {
    // A fresh, empty array of capacity 10 is returned each time, so isEmpty has no further effect
    // here.
    return SortedArray.<T>build(ArrayUtil.<T>newArray(10), 0, theType.getComparator());
  }

  @Override
  public <T> ExternalSorter<T> createSorter(final IndexedCollectionSpec<T> theType, final Options theOptions) throws IndexException {
    // The estimated size becomes the sorter's starting capacity. It must be an Integer
    // option value, and unboxing a missing value throws NullPointerException.
    return new MemExternalSorter<T>(theType.getComparator(), theOptions.get(IndexUpdateOptions.ESTIMATED_SIZE));
  }

  @Override
  public void flush() throws IOException {
    // no-op
  }

  @Override
  public void close() throws IOException {
    // no-op
  }
}
