package com.selrobex.memory.structure.openaddressing;

import com.selrobex.memory.accessor.MemoryAccessor;

/**
 * <p>
 *     Represents a logical open addressing table, that is, the minimal open
 *     addressing structure needed to support open addressing.
 * </p>
 */
public interface OpenAddressingTable<M extends MemoryAccessor> {
  /**
   * Represents a NULL address
   */
  int NULL_ADDRESS = -1;

  /**
   * Return the physical base table address of this open addressing table
   */
  int baseTableAddress();

  /**
   * All table operations are performed over a switching cell, e.g., search(key), insert(key)
   * etc. This method configures this table to perform its operations on the given table address.
   */
  void switchToAddress(int theTableAddress);

  /**
   * Initialize a new table to perform operations. {@link #switchToAddress(int)} operations need an initial
   * address which is provided by this method. The returning value of this method will be the starting
   * address.
   */
  long switchToNew();

  /**
   * Initializes the memory accessor to access to the explicit representation of the table model
   */
  void setMemoryAccessor(M theMemoryAccessor);

  /**
   * The accessor is set before the switch, then the table is positioned at
   * OPEN_ADDRESSING_TABLE_BASE_ADDRESS, which is 0.
   */
  default void initOpenAddressing(M theMemoryAccessor) {
    setMemoryAccessor(theMemoryAccessor);

    switchToAddress(OpenAddressingConstants.OPEN_ADDRESSING_TABLE_BASE_ADDRESS);
  }

  /**
   * Return the number of slots (occupied) contained in this open addressing table.
   */
  int getSlotsCount();

  /**
   * Return the table capacity, which is >= {@link #getSlotsCount()}
   */
  int getTableCapacity();

  /**
   * Return the slot count at which the table should be expanded
   */
  int getExpansionThreshold();

  /**
   * Get the metadata associated with this open addressing table
   */
  long payload();
  /**
   * Counterpart of payload(): it replaces the metadata long of the current table.
   */
  void setPayLoad(long thePayload);

  /**
   * Compact / Defragment this table if possible
   */
  void compactTable();

  /**
   * Decrement in one unit the number of slots that has this open addressing table
   */
  void decrementSlotCount();

  /**
   * Increment in one unit the number of slots that has this open addressing table
   */
  void incrementSlotCount();

  /**
   * Create a new iterator
   */
  OpenAddressingIterator iterator();

  /**
   * Checks if the slot count does not exceed the expansion threshold, otherwise returns false
   */
  default boolean checkExpansionThreshold() {
    // Strict comparison: with a threshold of 16, a count of 15 passes and a count of 16 already
    // fails.
    return getSlotsCount() < getExpansionThreshold();
  }
}
