/*
 * Answers a membership test rather than yielding elements: hasNext reports whether the context's
 * key is in any in-memory block of its partition. The search starts at the partition block and
 * then follows the overflow ids stored in each block's header. For every block it resets the
 * comparator, points the open addressing table at the block, rewinds the key reader and looks the
 * key up. It keeps no position between calls, so repeated hasNext calls for the same context give
 * the same answer.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.hashset;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.comparator.HashComparator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Checks whether the key of the hash table context is present in the
 * in-memory blocks (overflow blocks and the partition) of the target partition
 */
public final class HashSetMemoryTapeIterator implements CollectionIterator {

    /**
     * Partition Area
     */
    protected final PartitionsArea mPartitionsArea;

    /**
     * Overflow Partition Area
     */
    private final MemoryBlockAddressArea mOverFlowPartitionsArea;

    /**
     * Hash Comparator
     */
    private final HashComparator mHashComparator;

    /**
     * Hash table context
     */
    protected final ConventionalHashTableContext mHashTableContext;

    /**
     * Open addressing table, that stores partition
     */
    private final ConventionalOpenAddressingTable<MemoryBlock> mOpenAddressingTable;

    /**
     * Constructor
     */
    public HashSetMemoryTapeIterator(final PartitionsArea thePartitionsArea,
                                     final MemoryBlockAddressArea theOverFlowPartitionsArea,
                                     final HashComparator theMemoryHashComparator,
                                     final ConventionalOpenAddressingTable<MemoryBlock> theOpenAddressingTable,
                                     final ConventionalHashTableContext theHashTableContext) {
        mPartitionsArea = thePartitionsArea;
        mHashTableContext = theHashTableContext;
        mHashComparator = theMemoryHashComparator;
        mOpenAddressingTable = theOpenAddressingTable;
        // Lookups match in unique-key mode from construction onward.
        mHashComparator.setUniquenessMode(true);
        mOverFlowPartitionsArea = theOverFlowPartitionsArea;
    }

    @Override
    public boolean hasNext() {
        MemoryBlock aPartitionMemoryBlock = mHashTableContext.getPartition();
        // A null partition means there are no in-memory blocks to search.
        if (aPartitionMemoryBlock == null) {
            return false;
        }
        do {
            mHashComparator.reset();
            mOpenAddressingTable.initOpenAddressing(aPartitionMemoryBlock);
            // The key reader is read by each lookup, so it is put back to position 0 before every
            // block's search.
            resetReader();
            final long aAddress = mOpenAddressingTable.lookUp(mHashTableContext.getKeyReader(),
                                                              mHashTableContext.getCachedHashCode());
            if (aAddress != -1L) {
                return true;
            }
            // The int at header offset 32 holds the next overflow block id. A negative value ends
            // the chain with no match. For example, partition header 4 then block 4 header -1
            // searches the partition and block 4 only.
            final int aFirstOverFlowBlockId =  aPartitionMemoryBlock.getHeader().getInt(32L);
            if (aFirstOverFlowBlockId < 0) {
                return false;
            }
            aPartitionMemoryBlock = mOverFlowPartitionsArea.getMemoryBlock(aFirstOverFlowBlockId);
        } while (true);
    }

    private void resetReader() {
        try {
            mHashTableContext.getKeyReader().setPosition(0L);
        } catch (final IOException theE) {
            // The checked IOException is passed through as unchecked, so hasNext keeps its
            // signature.
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void reset() {
        mHashComparator.reset();
        // Detaches the table from the last block it searched.
        mOpenAddressingTable.setMemoryAccessor(null);
    }

    @Override
    public void close() throws IOException {
        reset();
    }

    @Override
    public void dispose() {
        reset();
        // dispose clears the shared hash table context as well, unlike reset and close.
        mHashTableContext.reset();
    }

}
