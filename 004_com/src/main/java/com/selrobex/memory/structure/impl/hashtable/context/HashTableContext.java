/*
 * Holds hash-table partition state: the partition's memory block, its overflow block and its id,
 * plus a reset operation.
 */
package com.selrobex.memory.structure.impl.hashtable.context;

import com.selrobex.memory.memoryblock.MemoryBlock;

public interface HashTableContext {

    MemoryBlock getPartition();

    MemoryBlock getPartitionOverFlowBlock();

    int getPartitionId();

    void setPartitionId(int thePartitionId);

    void setPartition(MemoryBlock thePartition);

    void setPartitionOverFlowBlock(MemoryBlock thePartitionOverFlowBlock);

    void reset();
}
