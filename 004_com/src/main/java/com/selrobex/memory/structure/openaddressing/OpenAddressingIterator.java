package com.selrobex.memory.structure.openaddressing;

/**
 * <p>
 * Defines an iterator over the slots occupied in an open addressing table.
 */
public interface OpenAddressingIterator {
  /**
   * Advances the current position.
   */
  boolean hasNext();

  /**
   * Returns the element at the current position.
   */
  int slotAddress();

  /**
   * Resets the current position to the beginning of the iterative sequence.
   */
  void reset();
}
