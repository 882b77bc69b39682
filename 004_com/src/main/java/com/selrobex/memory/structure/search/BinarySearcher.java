package com.selrobex.memory.structure.search;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;

/**
 * <p>
 * Provides a general mechanism in order to search for an element by using a binary search
 * over a {@link BinaryIndex}.
 */
public interface BinarySearcher extends Disposable {

  /**
   * Initializes the searcher to use an index.
   * @param theIndex - The index to use in the search
   */
  void init(BinaryIndex theIndex);

  /**
   * Closes and releases the binary index used by this searcher.
   */
  void close();
}
