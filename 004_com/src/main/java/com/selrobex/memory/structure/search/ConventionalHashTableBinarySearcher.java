package com.selrobex.memory.structure.search;

import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.sorters.GenericSorterInitiator;

/**
 * Being a GenericSorterInitiator, it needs initSorter with a sort order and comparator before
 * search or equal are used.
 */
public interface ConventionalHashTableBinarySearcher extends BinarySearcher, GenericSorterInitiator {
  /**
   * Look for a particular slot that contains the given key.
   */
  long search(ConventionalHashTableContext theContext, long theKey);

  /**
   * Compare the element on the actual or currently used slot of the searcher with the
   * element on the context.
   */
  boolean equal(ConventionalHashTableContext theContext, long theKey);

  /**
   * Return the {@link TapeElementInput} for the actual element use in search operations.
   */
  TapeElementInput getActualTapeElementInput();
}
