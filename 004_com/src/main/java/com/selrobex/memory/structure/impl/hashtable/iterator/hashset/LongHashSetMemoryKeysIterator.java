package com.selrobex.memory.structure.impl.hashtable.iterator.hashset;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.BaseLongTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.memory.PartitionsIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.memory.PartitionsIteratorImpl;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.LongHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.LongOpenAddressingTableImpl;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.openaddressing.LongOpenAddressingTable;
import com.selrobex.memory.structure.openaddressing.OpenAddressingIterator;

import java.io.IOException;

/**
 * Iterator over the long keys of a HashSet which are
 * stored in the open addressing tables of the memory partitions.
 */
public final class LongHashSetMemoryKeysIterator extends BaseLongTapeIterator {

    /**
     * Partitions iterator
     */
    private final PartitionsIterator mPartitionsIterator;

    /**
     * Open addressing table, that stores partition
     */
    private final LongOpenAddressingTable<MemoryBlock> mOpenAddressingTable;

    /**
     * Slot iterator over the open addressing table
     */
    private OpenAddressingIterator mOpenAddressingIterator;

    /**
     * Current partition memory block
     */
    private MemoryBlock mPartitionMemoryBlock;

    /**
     * Constructor
     */
    public LongHashSetMemoryKeysIterator(final PartitionsArea thePartitionsArea,
                                              final MemoryBlockAddressArea theOverFlowPartitionsArea,
                                              final MemoryContext theMemoryContext,
                                              final LongHashTableContext theHashTableContext) {
        // Each partition memory block is read through the table's block-size layout.
        mOpenAddressingTable = new LongOpenAddressingTableImpl(theMemoryContext.getBlockSize());
        mPartitionsIterator = new PartitionsIteratorImpl(thePartitionsArea, theOverFlowPartitionsArea,
                mOpenAddressingTable, theHashTableContext);
    }

    @Override
    protected long next0() {
        // Valid only after hasNext0 returned true: reads the key stored at the current slot of the
        // current partition block.
        return mPartitionMemoryBlock.getLong(mOpenAddressingIterator.slotAddress());
    }

    @Override
    protected boolean hasNext0() {
        // Slots left in the current table are served first. Only when they run out does the
        // iterator move to the next partition.
        return hasNextSlot() || checkPartition();
    }

    /**
     * Initialize all elements for the next partition
     */
    private boolean checkPartition() {
        while (mPartitionsIterator.hasNext()) {
            mPartitionMemoryBlock = mPartitionsIterator.partitionMemoryBlock();
            // The table is pointed at the new block before the iterator is taken from it, since the
            // iterator walks the block the table is attached to.
            mOpenAddressingTable.setMemoryAccessor(mPartitionMemoryBlock);
            mOpenAddressingIterator = mOpenAddressingTable.iterator();
            // Partitions without occupied slots are skipped.
            if (hasNextSlot()) {
                return true;
            }
        }
        // Once all partitions are exhausted, the state is reset so the table no longer points at
        // the last block.
        resetOpenAddressing();
        return false;
    }

    @Override
    protected void reset0() {
        resetOpenAddressing();
        mPartitionsIterator.reset();
    }

    /**
     * Reset open addressing components
     */
    private void resetOpenAddressing() {
        mOpenAddressingIterator = null;
        mOpenAddressingTable.setMemoryAccessor(null);
    }

    @Override
    protected void close0() throws IOException {
        reset0();
    }

    @Override
    protected void dispose0() {
        resetOpenAddressing();
        mPartitionsIterator.dispose();
    }

    /**
     * Checks that the current open addressing table still has slots left to iterate
     */
    private boolean hasNextSlot() {
        // The slot iterator is null before the first partition and after a reset.
        return mOpenAddressingIterator != null && mOpenAddressingIterator.hasNext();
    }

}
