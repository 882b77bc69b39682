/*
 * Steps through a hash table's partition blocks; reset restarts the walk and resetTo restarts it
 * at a given block.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator.memory;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.memoryblock.MemoryBlock;

public interface PartitionsIterator extends Disposable {

    boolean hasNext();

    MemoryBlock getPartition();

    MemoryBlock partitionMemoryBlock();

    void reset();

    void resetTo(final MemoryBlock thePartitionMemoryBlock);
}
