/*
 * Walks every partition of a PartitionsArea, visiting each partition's overflow blocks and head
 * block, and stops at the next block whose open-addressing slot count is non-zero. Each move
 * points the shared table at that block and records it as the context's partition overflow block,
 * so callers read slots through the same table and context. reset sets the partition id to -1, so
 * the first hasNext starts at partition 0.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator.memory;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.HashTableContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.openaddressing.OpenAddressingTable;

public final class PartitionsIteratorImpl implements PartitionsIterator {

    private int mPartitionId;
    private MemoryBlock mPartitionMemoryBlock;
    private final PartitionsArea mPartitionsArea;
    private final HashTableContext mHashTableContext;
    private final MemoryBlockAddressArea mOverFlowPartitionsArea;
    private final OpenAddressingTable<MemoryBlock> mOpenAddressingTable;

    public PartitionsIteratorImpl(final PartitionsArea thePartitionsArea,
                                  final MemoryBlockAddressArea theOverFlowPartitionsArea,
                                  final OpenAddressingTable<MemoryBlock> theOpenAddressingTable,
                                  final HashTableContext theHashTableContext) {
        mPartitionsArea = thePartitionsArea;
        mHashTableContext = theHashTableContext;
        mOpenAddressingTable = theOpenAddressingTable;
        mOverFlowPartitionsArea = theOverFlowPartitionsArea;
    }

    /**
     * Example: head H links to overflow O1, which links to O2 with no further link. After reset,
     * hasNext visits O1, then O2, then H, skipping any block without slots. A block is reported
     * again while its slot count stays non-zero, so the walk reaches the next partition only as
     * slots are used up.
     */
    @Override
    public boolean hasNext() {
        if (mPartitionMemoryBlock != null && checkPartitionMemoryBlock(false)) {
            return true;
        }
        do {
            mPartitionId++;
            if (mPartitionId == mPartitionsArea.getPartitionsCount()) {
                return false;
            }
            mPartitionMemoryBlock = mPartitionsArea.getPartition(mPartitionId);
        }
        while (!checkPartitionMemoryBlock(true));
        return true;
    }

    @Override
    public MemoryBlock getPartition() {
        return mHashTableContext.getPartition();
    }

    @Override
    public MemoryBlock partitionMemoryBlock() {
        return mPartitionMemoryBlock;
    }


    @Override
    public void reset() {
        resetTo(null);
    }

    @Override
    public void resetTo(final MemoryBlock thePartitionMemoryBlock) {
        mPartitionId = -1;
        mPartitionMemoryBlock = thePartitionMemoryBlock;
        mHashTableContext.setPartitionOverFlowBlock(thePartitionMemoryBlock);
    }

    private boolean checkPartitionMemoryBlock(final boolean theIsHeaderBlock) {
        if (theIsHeaderBlock) {
            // Offset 32 of a block's header holds the id of the next overflow block, negative when
            // there is none.
            final int aFirstOverFlowBlockId = mPartitionMemoryBlock.getHeader().getInt(32L);
            checkOverFlowBlock(aFirstOverFlowBlockId);
            return checkSlots() || checkPartitionMemoryBlock(false);
        }
        else {
            final int aNextOverFlowBlockId = mPartitionMemoryBlock.getHeader().getInt(32L);
            if (checkOverFlowBlock(aNextOverFlowBlockId)) {
                return checkSlots() || checkPartitionMemoryBlock(false);
            }
            else {
                // At the end of the overflow chain the head block comes last; if the walk is
                // already on the head, the partition is finished.
                return checkPartitionMemoryBlock() && checkSlots();
            }
        }
    }

    private boolean checkOverFlowBlock(final int theFirstOverFlowBlockId) {
        if (theFirstOverFlowBlockId >= 0) {
            mPartitionMemoryBlock = mOverFlowPartitionsArea.getMemoryBlock(theFirstOverFlowBlockId);
            mHashTableContext.setPartitionOverFlowBlock(mPartitionMemoryBlock);
            return true;
        }
        mHashTableContext.setPartitionOverFlowBlock(mPartitionsArea.getPartition(mPartitionId));
        return false;
    }

    private boolean checkSlots() {
        // Leaves the shared table pointed at the block even when it has no slots.
        mOpenAddressingTable.setMemoryAccessor(mPartitionMemoryBlock);
        return mOpenAddressingTable.getSlotsCount() != 0;
    }

    private boolean checkPartitionMemoryBlock() {
        final MemoryBlock aHeadMemoryBlock = mPartitionsArea.getPartition(mPartitionId);

        if (mPartitionMemoryBlock == aHeadMemoryBlock) {
            return false;
        }
        mPartitionMemoryBlock = aHeadMemoryBlock;
        return true;
    }

    @Override
    public void dispose() {
        reset();
    }
}
