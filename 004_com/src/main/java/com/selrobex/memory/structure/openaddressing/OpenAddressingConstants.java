package com.selrobex.memory.structure.openaddressing;

import com.selrobex.memory.util.Utilities;

public interface OpenAddressingConstants {
  /**
   * ~0 is -1, so the narrowed byte has all eight bits set.
   */
  byte UNASSIGNED_BYTE = ~0;

  /**
   * Address of the open addressing table
   */
  int OPEN_ADDRESSING_TABLE_BASE_ADDRESS = 0;

  /**
   * The default load factor of the table, that is the number which triggers a table
   * expansions (represented as a percentage) when this value is reached by the slot count.
   */
  float LOAD_FACTOR = 1.0f;
  /**
   * Number of bytes needed to define a conventional slot.
   */
  int CONVENTIONAL_SLOT_SIZE = 16;

  /**
   * The bit position used to multiply efficiently a value with the value {@link #CONVENTIONAL_SLOT_SIZE}
   */
  int CONVENTIONAL_SLOT_SIZE_BIT_POSITION = 4;

  /**
   * Header layout: size at 0, payload at 8, spilled bytes at 16, element count at 24, first
   * overflow block id at 32, last at 36. The next block id shares offset 32 with the first.
   */
  int SIZE_HEADER_OFFSET = 0;
  int PAYLOAD_HEADER_OFFSET = SIZE_HEADER_OFFSET + Long.BYTES;
  int PARTITION_TOTAL_SPILLED_BYTES_OFFSET = PAYLOAD_HEADER_OFFSET + Long.BYTES;
  int PARTITION_TOTAL_ELEMENTS_COUNT_OFFSET = PARTITION_TOTAL_SPILLED_BYTES_OFFSET + Long.BYTES;
  int FIRST_OVER_FLOW_BLOCK_ID = PARTITION_TOTAL_ELEMENTS_COUNT_OFFSET + Long.BYTES;
  int NEXT_OVER_FLOW_BLOCK_ID = FIRST_OVER_FLOW_BLOCK_ID;
  int LAST_OVER_FLOW_BLOCK_ID = NEXT_OVER_FLOW_BLOCK_ID + Integer.BYTES;

  int OVER_FLOW_CHAIN_SIZE = LAST_OVER_FLOW_BLOCK_ID;

  /**
   * Constants that define the created structure when a conventional table slot is used.
   * This slot packs the following values: segment base address, element hash code and the element
   * hash code partition.
   */
  int SEGMENT_ADDRESS_OFFSET = 0;
  /**
   * Hash code at 8 and partition hash code at 12, two ints that fill the 16-byte slot after the
   * long segment address. These offsets match the +8 and +12 in ConventionalOpenAddressingTable.
   */
  int HASH_CODE_ADDRESS_OFFSET = Long.BYTES;
  int PARTITION_HASH_CODE_ADDRESS_OFFSET = HASH_CODE_ADDRESS_OFFSET + Integer.BYTES;

  /**
   * Slot byte count for a {@link LongOpenAddressingTable} implementation
   */
  int LONG_SLOT_SIZE = Long.BYTES;


  /**
   * A stored value equal to this sentinel cannot be told apart from a miss in lookUp.
   */
  long OA_LONG_UNASSIGNED_VALUE = Utilities.DUMMY_INDEX;
}
