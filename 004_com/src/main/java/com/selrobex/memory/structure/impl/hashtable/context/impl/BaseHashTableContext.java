package com.selrobex.memory.structure.impl.hashtable.context.impl;

import com.selrobex.memory.memoryblock.MemoryBlock;

/**
 * <p>The base Hash Table context.</p>
 *
 */
abstract class BaseHashTableContext {

    /**
     * Null until the caller sets it, and cleared again by reset.
     */
    private MemoryBlock mPartition;

    private int mPartitionId;

    private MemoryBlock mPartitionOverFlowBlock;

    /**
     * Obtain the partition which should be used for the operation.
     *
     * @return The memory block which should be used.
     */
    public MemoryBlock getPartition() {
        return mPartition;
    }

    /**
     * Obtain the partition overflow block which should be used for the operation.
     *
     * @return The memory block which should be used to hold overflow data.
     */
    public MemoryBlock getPartitionOverFlowBlock() {
        return mPartitionOverFlowBlock;
    }

    /**
     * Get the id of the partition block.
     *
     * @return The id.
     */
    public int getPartitionId() {
        return mPartitionId;
    }

    /**
     * Set the actual partition id.
     *
     * @param thePartitionId The id to set.
     */
    public void setPartitionId(final int thePartitionId) {
        mPartitionId = thePartitionId;
    }

    /**
     * Set the partition which should be used for the operation.
     *
     * @param thePartition The partition to set.
     */
    public void setPartition(final MemoryBlock thePartition) {
        mPartition = thePartition;
    }

    /**
     * Set the partition overflow block which should be used for the operation.
     *
     * @param thePartitionOverFlowBlock The partition overflow block to set.
     */
    public void setPartitionOverFlowBlock(final MemoryBlock thePartitionOverFlowBlock) {
        mPartitionOverFlowBlock = thePartitionOverFlowBlock;
    }

    /**
     * Reset state of the context.
     */
    public void reset() {
        // Only the partition and overflow block are cleared here. The partition id keeps its last
        // value until setPartitionId is called again.
        setPartition(null);
        setPartitionOverFlowBlock(null);
    }

}
