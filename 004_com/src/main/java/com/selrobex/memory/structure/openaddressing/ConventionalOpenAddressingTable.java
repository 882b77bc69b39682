package com.selrobex.memory.structure.openaddressing;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryAccessor;

/**
 * <p>
 *    Contains the necessary methods to support open addressing using a conventional slot
 *    structure. Each slot holds the segment address (offset 0), the hash code (offset 8)
 *    and the partition hash code (offset 12), allowing the caller to handle key collisions
 *    on its own.
 * </p>
 */
public interface ConventionalOpenAddressingTable<M extends MemoryAccessor> extends OpenAddressingTable<M> {
  /**
   * Maps the given key to a memory segment and then to a slot within this segment
   */
  int putIfAbsent(long theSearchedKey, int theSegmentCellAddress);

  /**
   * Verify the presence of the given key in the open addressing if found returns the key original
   * value otherwise will return {@link OpenAddressingConstants#OA_LONG_UNASSIGNED_VALUE}
   */
  long lookUp(
    ByteReader theElement,
    int theHashCodeCellAddress);

  /**
   * Returns the open addressing slot address of a mapped key
   */
  int lookUpSlot(ByteReader theElement, int theHashCodeCellAddress);

  /**
   * Verify the presence of the element described by the resettable input on this
   * open addressing table. If found will return its slot (byte) address otherwise
   * will return an empty slot or -1 {@link #NULL_ADDRESS} if the open addressing table is full.
   */
  int searchSlot(
    ByteReader theElement,
    int theHashCodeCellAddress);

  int findAvailableSlot(int theHashCodeCellAddress);

  /**
   * Assign the given key to the given value. This method is needed by table expansion to
   * move data from one table to the other.
   */
  void assign(long theSearchedKey, int theSearchedValue);

  /**
   * Restore the last used table
   */
  void restoreTable();

  /**
   * Maps a hash code cell address back to the start of its slot by stepping over the 8-byte
   * segment address. Example: hash code cell 40 gives slot 32. NULL_ADDRESS is passed through, so
   * a failed search stays -1 instead of becoming -9.
   */
  default int getSegmentCellAddress(int theCellAddress) {
    if(theCellAddress == NULL_ADDRESS) {
      return NULL_ADDRESS;
    }

    return theCellAddress - 8;
  }

  /**
   * Takes a hash code cell address and moves to offset 12 of the same slot. Example: hash code
   * cell 40 gives 44.
   */
  default int getPartitionHashCodeCellAddress(int theCellAddress) {
    if(theCellAddress == NULL_ADDRESS) {
      return NULL_ADDRESS;
    }

    return getSegmentCellAddress(theCellAddress) + 12;
  }

  /**
   * Takes a slot start address, the reverse of getSegmentCellAddress. Example: slot 32 gives 40.
   */
  default int getHashCodeCellAddress(int theCellAddress) {
    if(theCellAddress == NULL_ADDRESS) {
      return NULL_ADDRESS;
    }

    return theCellAddress + 8;
  }
}
