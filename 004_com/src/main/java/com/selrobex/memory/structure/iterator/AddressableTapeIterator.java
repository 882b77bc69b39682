package com.selrobex.memory.structure.iterator;

import com.selrobex.memory.structure.CollectionIterator;

/**
 * Addressable tape iterator
 */
public interface AddressableTapeIterator extends CollectionIterator {

  /**
   * Go to tape record address
   *
   * @param theAddress tape record address
   */
  void gotoAddress(long theAddress);

}
