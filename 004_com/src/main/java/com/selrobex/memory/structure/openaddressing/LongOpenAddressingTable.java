package com.selrobex.memory.structure.openaddressing;

import com.selrobex.memory.accessor.MemoryAccessor;

/**
 * <p>
 * Represents an open addressing slot table whose slots hold long keys.
 */
public interface LongOpenAddressingTable<M extends MemoryAccessor> extends OpenAddressingTable<M> {
  /**
   * Maps the given key to a memory segment and then to a slot within this segment
   */
  boolean putIfAbsent(long theSearchedKey);

  /**
   * Verify the presence of the given key in the open addressing table
   */
  boolean contains(long theSearchedKey);

  /**
   * Verify the presence of the given key in the open addressing if found returns the key original
   * value otherwise will return {@link OpenAddressingConstants#OA_LONG_UNASSIGNED_VALUE}
   */
  long lookUp(long theSearchedKey);
}
