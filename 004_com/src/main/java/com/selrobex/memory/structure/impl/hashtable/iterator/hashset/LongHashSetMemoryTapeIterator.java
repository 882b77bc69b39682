/*
 * Answers whether the context's long value is present in the in-memory blocks of its partition. It
 * searches each overflow block reached through the header chain first and the partition block
 * last, and stops at the first hit. Each block is searched by pointing the open addressing table,
 * created with the context's block size, at it and looking the value up. No position is kept
 * between calls, and reset, close and dispose only detach the table from its block.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.hashset;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.impl.hashtable.context.LongHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.LongOpenAddressingTableImpl;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.openaddressing.LongOpenAddressingTable;

import java.io.IOException;

/**
 * Checks whether the long value of the hash table context is present in the
 * in-memory blocks (overflow blocks and the partition) of the target partition
 */
public final class LongHashSetMemoryTapeIterator implements CollectionIterator {

    /**
     * Overflow Partition Area
     */
    private final MemoryBlockAddressArea mOverFlowPartitionsArea;

    /**
     * Hash table context
     */
    private final LongHashTableContext mHashTableContext;

    /**
     * Open addressing table, that stores partition
     */
    private final LongOpenAddressingTable<MemoryBlock> mOpenAddressingTable;

    /**
     * Constructor
     */
    public LongHashSetMemoryTapeIterator(final LongHashTableContext theHashTableContext,
                                         final MemoryBlockAddressArea theOverFlowPartitionsArea,
                                         final MemoryContext theMemoryContext) {
        mHashTableContext = theHashTableContext;
        mOverFlowPartitionsArea = theOverFlowPartitionsArea;
        mOpenAddressingTable = new LongOpenAddressingTableImpl(theMemoryContext.getBlockSize());
    }

    @Override
    public boolean hasNext() {
        // With no partition there are no in-memory blocks to search.
        if (mHashTableContext.getPartition() == null) {
            return false;
        }
        // The int at header offset 32 is the first overflow block id. A negative id means the
        // search starts and ends at the partition block.
        int aNextOverFlowBlockId =  mHashTableContext.getPartition().getHeader().getInt(32L);
        MemoryBlock aMemoryBlock;
        if (aNextOverFlowBlockId < 0) {
            aMemoryBlock = mHashTableContext.getPartition();
        } else {
            aMemoryBlock = mOverFlowPartitionsArea.getMemoryBlock(aNextOverFlowBlockId);
        }
        do {
            mOpenAddressingTable.setMemoryAccessor(aMemoryBlock);
            // -1 means the value is not in this block.
            final long aAddress = mOpenAddressingTable.lookUp(mHashTableContext.getLongValue());
            if (aAddress != -1L) {
                return true;
            }
            // The partition block is always searched last, so a miss there ends the search.
            if (aMemoryBlock == mHashTableContext.getPartition()) {
                return false;
            }
            // The next overflow id is taken from the current block's header, and a negative id
            // leads to the partition. For example, partition header 6, block 6 header 1 and block
            // 1 header -1 search 6, then 1, then the partition.
            aNextOverFlowBlockId =  aMemoryBlock.getHeader().getInt(32L);
            if (aNextOverFlowBlockId < 0) {
                aMemoryBlock = mHashTableContext.getPartition();
            } else {
                aMemoryBlock = mOverFlowPartitionsArea.getMemoryBlock(aNextOverFlowBlockId);
            }
        } while (true);
    }

    @Override
    public void reset() {
        // Detaches the table from the last searched block.
        mOpenAddressingTable.setMemoryAccessor(null);
    }

    @Override
    public void dispose() {
        reset();
    }

    @Override
    public void close() throws IOException {
        reset();
    }

}
