/*
 * Common contract for hash tapes whose data area is a PartitionsArea, where the data lives in
 * partition memory blocks. One open-addressing table object serves every partition. Each default
 * method therefore first points it at a block with setMemoryAccessor and only then queries or
 * changes it. Overflow partitions are kept in a separate block address area.
 */
package com.selrobex.memory.structure.impl.tape.addressing.hashtape;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.HashTableContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.MemoryAddressingTape;
import com.selrobex.memory.structure.openaddressing.OpenAddressingTable;

public interface MemoryHashTape<M extends OpenAddressingTable<MemoryBlock>, H extends HashTableContext> extends MemoryAddressingTape<PartitionsArea> {
    boolean resize();

    int calculatePartitionId();

    int getPartitionId();

    MemoryBlock getPartition();

    M getOpenAddressingTable();

    /**
     * Returns the table from getOpenAddressingTable after binding it to the current partition. If
     * getPartition yields null, that null is passed to setMemoryAccessor unchecked.
     */
    default M getInitiatedOpenAddressingTable() {
        final M openAddressingTable = getOpenAddressingTable();
        openAddressingTable.setMemoryAccessor(getPartition());
        return openAddressingTable;
    }

    void resetPartition(MemoryBlock data);

    void resetPartitions();

    H getHashTableContext();

    void restoreHashTableContext();

    MemoryBlock getPartition(int partitionId);

    MemoryBlockAddressArea getOverFlowPartitionsArea();

    void calculateDefaultPartitionCount(int capacity);

    /**
     * With no current partition this reports false instead of binding a null block. Otherwise it
     * binds the table to that partition and returns the table's own threshold check.
     */
    default boolean checkExpansionThreshold() {
        final MemoryBlock partition = getPartition();
        if (partition == null) {
            return false;
        }

        final M openAddressingTable = getOpenAddressingTable();
        openAddressingTable.setMemoryAccessor(partition);
        return openAddressingTable.checkExpansionThreshold();
    }

    /**
     * Binds the table to the given block, which need not be the current partition, and stores -1L
     * as its payload.
     */
    default void resetPartitionPayLoad(final MemoryBlock theAddressPartition) {
        final M openAddressingTable = getOpenAddressingTable();
        openAddressingTable.setMemoryAccessor(theAddressPartition);
        openAddressingTable.setPayLoad(-1L);
    }
}
