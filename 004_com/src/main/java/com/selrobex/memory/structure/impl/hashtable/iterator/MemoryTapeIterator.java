/*
 * Yields the stored elements that match the key in the hash table context. It walks the
 * partition's in-memory blocks in a fixed order: each overflow block reached through the header
 * chain first, and the partition block itself last. In each block the open addressing table is
 * searched for the key. A hit takes the element input from the hash comparator along with the
 * address of the next linked element, and later calls follow those addresses through the data
 * chain until one reads -1. mPartitionMemoryBlock, mNextAddress and isActive keep the position
 * between hasNext0 calls, and reset0 returns it to the start.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.comparator.HashComparator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

/**
 *
 * Iterator over elements of a HashTable
 * which are allocated on two layers: the
 * open addressing table and the memory tape.
 *
 */
public class MemoryTapeIterator extends BaseConventionalHashTableTapeIterator<HashTableTapeElementInput> {

    /**
     * Input factory
     */
    protected final HashTableTapeElementInputFactory mTapeElementInputFactory;

    /**
     * Memory context
     */
    protected final MemoryContext mMemoryContext;

    /**
     * Hash Comparator
     */
    protected final HashComparator mHashComparator;

    /**
     * Current address to read from
     */
    protected long mNextAddress;

    /**
     * Is already initialized
     */
    protected boolean isActive;

    /**
     * Key Uniqueness mode
     */
    protected boolean mKeyUniqueness;

    /**
     * Is current data block a header
     */
    protected boolean mIsElementHeader;

    /**
     * Partition which is read now
     */
    protected MemoryBlock mPartitionMemoryBlock;

    /**
     * Open addressing table, that stores partition
     */
    protected final ConventionalOpenAddressingTable<MemoryBlock> mOpenAddressingTable;

    /**
     * Data area
     */
    protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainHolder;

    /**
     * Constructor
     */
    public MemoryTapeIterator(final PartitionsArea thePartitionsArea,
                              final MemoryBlockAddressArea theOverFlowPartitionsArea,
                              final HashComparator theMemoryHashComparator,
                              final ConventionalOpenAddressingTable<MemoryBlock> theOpenAddressingTable,
                              final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                              final ConventionalHashTableContext theHashTableContext,
                              final MemoryContext theMemoryContext,
                              final boolean theKeyUniqueness) {
        super(thePartitionsArea, theOverFlowPartitionsArea, theHashTableContext);
        mMemoryContext = theMemoryContext;
        mHashComparator = theMemoryHashComparator;
        mOpenAddressingTable = theOpenAddressingTable;
        mDataMemoryBlockChainHolder = theDataMemoryBlockChainHolder;
        // The factory is built from the same memory context that gives block size and mask, so its
        // inputs read the data chain in that context's block layout.
        mTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
        // Inputs created in processNextAddress follow this uniqueness flag, which is fixed at
        // construction.
        mTapeElementInputFactory.setUniquenessMode(theKeyUniqueness);
        mKeyUniqueness = theKeyUniqueness;
    }

    @Override
    public boolean hasNext0() {
        finish();
        // On the first call the iterator picks the first block and searches it, and the result of
        // that search is the answer.
        if (!isActive) {
            return activateIterator();
        }
        // -1 marks the end of the linked elements. Any other value is the data address of the next
        // one, which is read without a new lookup.
        if (mNextAddress != -1L) {
            processNextAddress();
            return true;
        }
        // The current block's elements are used up, so the walk moves to the next block and
        // searches again. The result is false once the partition block has been passed.
        return checkNextMemoryBlock() && processPartitionMemoryBlock();
    }

    @Override
    public void reset0() {
        // Clearing mPartitionMemoryBlock makes the next checkNextMemoryBlock start over through
        // initFirstMemoryBlock.
        isActive = false;
        mIsElementHeader = false;
        mPartitionMemoryBlock = null;
        mNextAddress = -1L;
    }

    @Override
    public void close0() throws IOException {
        reset0();
    }

    @Override
    public void dispose0() {
        super.dispose0();
        mHashComparator.dispose();
        mTapeElementInputFactory.dispose();
        // Detaches the table from the last block it was pointed at.
        mOpenAddressingTable.setMemoryAccessor(null);
    }

    /**
     * Activate iterator, by initializing
     * it for iteration
     */
    private boolean activateIterator() {
        // Set before the walk so that later hasNext0 calls continue the walk rather than restart
        // it.
        isActive = true;
        return checkNextMemoryBlock() && processPartitionMemoryBlock();
    }

    /**
     * Activate element header by
     * resetting initial variables
     */
    private void activateHeader() {
        // Comparator state is cleared once per search, before the first lookUp of the loop below,
        // and mNextAddress is cleared so no stale link is followed.
        mHashComparator.reset();
        mIsElementHeader = false;
        mNextAddress = -1L;
    }

    /**
     * Look Up next key in current partition memory block
     */
    private long lookUp() {
        // The table has to be pointed at the current block before each lookup, because the block
        // changes as the walk advances.
        mOpenAddressingTable.initOpenAddressing(mPartitionMemoryBlock);
        resetReader();
        return mOpenAddressingTable.lookUp(mHashTableContext.getKeyReader(),
                                           mHashTableContext.getCachedHashCode());
    }

    /**
     * Get Next element from the current input
     */
    protected void processNextAddress() {
        final MemoryBlockChain aMemoryBlockChain = mDataMemoryBlockChainHolder.get();
        // The data address is split into an in-block offset and a block index with the context's
        // mask and bit position. For example, with a block size of 4096 (mask 4095, bit position
        // 12), address 8200 gives index 2 and offset 8.
        final int theDataBlockOffset = Utilities.maskLongPowerOfTwoAsInt(mNextAddress, mMemoryContext.getBlockSizeMask());
        final int theDataBlockIndex = Utilities.divideLongPowerOfTwoAsInt(mNextAddress, mMemoryContext.getBlockSizeBitPosition());
        mTapeElementInputFactory.setElementHeader(mIsElementHeader);
        mTapeElementInput = mTapeElementInputFactory.createMemoryInput(aMemoryBlockChain, theDataBlockOffset,
                theDataBlockIndex);
        // Reading the link now tells the following hasNext0 whether the chain goes on.
        mNextAddress = mTapeElementInput.readNextElementAddress();
        mIsElementHeader = false;
        // Rewound after reading the link so that the caller consumes the element from its start.
        mTapeElementInput.reset();
    }

    /**
     * Iterate over all partition blocks in memory
     */
    private boolean processPartitionMemoryBlock() {
        activateHeader();
        // Each remaining block is tried in turn, so a block without the key does not end the
        // search.
        do {
            final long aAddress = lookUp();
            if (processHeader(aAddress)) {
                return true;
            }
        } while (checkNextMemoryBlock());
        return false;
    }

    /**
     * Get Next memory block of the current partition
     */
    protected boolean checkNextMemoryBlock() {
        if (mPartitionMemoryBlock == null) {
            return initFirstMemoryBlock();
        }
        // The partition block is always the last one visited. Leaving it ends the walk and puts
        // the iterator back in its inactive state.
        if (mPartitionMemoryBlock == mHashTableContext.getPartition()) {
            reset0();
            return false;
        }
        // The int at header offset 32 is the id of the next overflow block, and a negative id
        // hands over to the partition block. For example, partition header 5, block 5 header 2 and
        // block 2 header -1 give the order 5, 2, then the partition.
        final int aNextOverFlowBlockId =  mPartitionMemoryBlock.getHeader().getInt(32L);
        if (aNextOverFlowBlockId < 0) {
            mPartitionMemoryBlock = mHashTableContext.getPartition();
            return true;
        }
        mPartitionMemoryBlock = mOverFlowPartitionsArea.getMemoryBlock(aNextOverFlowBlockId);
        return true;
    }

    /**
     * Fetch header elements from memory
     */
    protected boolean processHeader(final long theAddress) {
        if (theAddress != -1L) {
            // On a hit the comparator holds the input positioned at the matched element.
            mTapeElementInput = mHashComparator.getActualInput();
            // Reading the link here lets later calls continue through processNextAddress.
            mNextAddress = mTapeElementInput.readNextElementAddress();
            mIsElementHeader = false;
            mTapeElementInput.reset();
            return true;
        }
        return false;
    }

    /**
     * Get first elements of the partition from memory
     */
    private boolean initFirstMemoryBlock() {
        // A null partition means there is nothing in memory to walk.
        mPartitionMemoryBlock = mHashTableContext.getPartition();
        if (mPartitionMemoryBlock == null) {
            return false;
        }
        final int aFirstOverFlowBlockId =  mPartitionMemoryBlock.getHeader().getInt(32L);
        // With a negative id there are no overflow blocks, so the partition itself is the first
        // and only block.
        if (aFirstOverFlowBlockId >= 0) {
            mPartitionMemoryBlock = mOverFlowPartitionsArea.getMemoryBlock(aFirstOverFlowBlockId);
        }
        return true;
    }

}
