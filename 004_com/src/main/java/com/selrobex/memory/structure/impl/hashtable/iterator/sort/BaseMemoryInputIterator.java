/*
 * Walks the hash slots of an in-memory partition and its overflow blocks, exposing each block as
 * one input whose cursor moves slot by slot. reset reads the overflow chain from the partition
 * header, sizes the block and cursor arrays, and fills the blocks with the overflow chain first
 * and the main partition last. next advances one input's cursor within the slot count of the open
 * addressing table bound to that block. getInput reads the slot at that cursor, while getDataInput
 * follows the element address stored in the slot to a data input built by the subclass. reset must
 * run before the other calls, since it creates the arrays they index.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.openaddressing.OpenAddressingTable;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

/**
 * Base iterator wrapper around non-disk sources (memory blocks).
 */
abstract class BaseMemoryInputIterator implements ConventionalHashTableMultiInputIterator {

    /**
     * Blocks per input id: overflow blocks in chain order, then the main partition at the last
     * index; null when reset found no partition.
     */
    private MemoryBlock[] mPartitionBlocks;

    /**
     * Current slot index per input id; next increments it before it is read, so a start value of
     * -1 makes the first next select slot 0.
     */
    private int[] mAddressBlockSlots;

    protected final Supplier<MemoryBlockChain> mDataObjectSupplier;

    private final MemoryBlockAddressArea mOverFlowPartitionsArea;

    private final int mSlotSizeInBytes;

    /**
     * Shift used by getSlotAddress to turn a slot index into a byte offset within a block.
     */
    private final int mSlotSizeBitPosition;

    protected final MemoryContext mMemoryContext;

    private final ObjectSupplier<MemoryBlock> mPartitionHolder;

    /**
     * One shared table whose memory accessor is switched to whichever block next is examining, so
     * its slot count belongs to that block.
     */
    private final OpenAddressingTable<MemoryBlock> mOpenAddressingTable;

    private final HashTableTapeElementInputFactory mTapeElementInputFactory;

    /**
     * Number of inputs found by the last reset: overflow chain size plus one, or 0 when no
     * partition is held.
     */
    protected int mInputsCount;

    BaseMemoryInputIterator(final int theSlotSizeInBytes,
                            final int theSlotSizeBitPosition,
                            final ObjectSupplier<MemoryBlock> thePartitionHolder,
                            final MemoryContext theMemoryContext,
                            final MemoryBlockAddressArea theOverFlowPartitionsArea,
                            final Supplier<MemoryBlockChain> theDataObjectSupplier,
                            final OpenAddressingTable<MemoryBlock> theOpenAddressingTable) {
        mMemoryContext = theMemoryContext;
        mSlotSizeInBytes = theSlotSizeInBytes;
        mPartitionHolder = thePartitionHolder;
        mDataObjectSupplier = theDataObjectSupplier;
        mSlotSizeBitPosition = theSlotSizeBitPosition;
        mOpenAddressingTable = theOpenAddressingTable;
        mOverFlowPartitionsArea = theOverFlowPartitionsArea;
        mTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
    }

    @Override
    public int availableInputsCount() {
        return mInputsCount;
    }

    @Override
    public boolean next(final int theInputId) {
        final MemoryBlock aMemoryBlock = mPartitionBlocks[theInputId];
        // The table must be pointed at this block before getSlotsCount is read, because every
        // block in the chain is read through the same table.
        mOpenAddressingTable.setMemoryAccessor(aMemoryBlock);
        // Stops at the last slot: with 4 slots, a cursor at 3 returns false and stays there, while
        // a cursor at 2 moves to 3.
        if (mAddressBlockSlots[theInputId] >= mOpenAddressingTable.getSlotsCount() - 1) {
            return false;
        }
        mAddressBlockSlots[theInputId]++;
        return true;
    }

    @Override
    public HashTableTapeElementInput createInput(final int theInputId,
                                                 final HashTableTapeElementInputFactory theATapeElementInputFactory) {
        return theATapeElementInputFactory.createMemoryInput(mPartitionBlocks[theInputId],
                getSlotAddress(mAddressBlockSlots[theInputId]), mSlotSizeInBytes);
    }

    @Override
    public HashTableTapeElementInput getInput(final int theInputId) {
        return createInput(theInputId, mTapeElementInputFactory);
    }

    @Override
    public HashTableTapeElementInput getDataInput(final int theInputId) {
        final long aSlotAddress = getSlotAddress(mAddressBlockSlots[theInputId]);
        final MemoryBlock aMemoryBlock = mPartitionBlocks[theInputId];
        // The slot holds a long element address into the data chain, read at the slot's byte
        // offset within this input's block.
        final long aElementAddress = aMemoryBlock.getLong(aSlotAddress);
        return getMemoryDataInput(aElementAddress);
    }

    protected abstract HashTableTapeElementInput getMemoryDataInput(long theElementAddress);

    @Override
    public void reset() {
        final MemoryBlock aPartition = mPartitionHolder.get();
        if (aPartition != null) {
            // the id of the next overflow block is kept in the partition header at offset 32
            final int aNextOverFlowBlockId = aPartition.getHeader().getInt(32L);
            // A negative next id means there is no overflow chain, so the main partition is the
            // only input.
            mInputsCount = getInputCount(aNextOverFlowBlockId);
            mPartitionBlocks = Utilities.ensureArray(mInputsCount, mPartitionBlocks);
            mAddressBlockSlots = Utilities.ensureArray(mInputsCount, mAddressBlockSlots, -1);
            setPartitionMemoryBlocks(aNextOverFlowBlockId);
        } else {
            // With no partition held there are no inputs and the arrays are dropped, so next and
            // the input getters must not be called until a later reset finds a partition.
            mInputsCount = 0;
            mPartitionBlocks = null;
            mAddressBlockSlots = null;
        }
    }

    @Override
    public void dispose() {
        mAddressBlockSlots = null;
        mTapeElementInputFactory.dispose();
    }

    private void setPartitionMemoryBlocks(final int theNextOverFlowBlockId) {
        if (theNextOverFlowBlockId < 0) {
            mPartitionBlocks[0] = mPartitionHolder.get();
            return;
        }
        int aInputIndex = 0;
        // Follows the chain through each block's header link at offset 32 until an id is negative,
        // placing the blocks at indices 0, 1 and so on.
        int aOverFlowBlockId = theNextOverFlowBlockId;
        do {
            MemoryBlock aOverFlowBlock = mOverFlowPartitionsArea.getMemoryBlock(aOverFlowBlockId);
            mPartitionBlocks[aInputIndex] = aOverFlowBlock;
            aInputIndex++;
            aOverFlowBlockId = aOverFlowBlock.getHeader().getInt(32L);
        } while (aOverFlowBlockId >= 0);
        // The main partition takes the last index after the overflow blocks; for example, a chain
        // size of 2 puts overflow blocks at 0 and 1 and the partition at 2.
        mPartitionBlocks[mInputsCount - 1] = mPartitionHolder.get();
    }

    private int getInputCount(final int theNextOverFlowBlockId) {
        if (theNextOverFlowBlockId < 0) {
            return 1;
        }
        final MemoryBlock aFirstChainBlock = mOverFlowPartitionsArea.getMemoryBlock(theNextOverFlowBlockId);
        // the overflow chain size is kept in the header of the first chain block at offset 36
        final int aOverFlowChainSize = aFirstChainBlock.getHeader().getInt(36L);
        // Adds one for the main partition itself.
        return aOverFlowChainSize + 1;
    }

    private int getSlotAddress(final int theAddressBlockSlot) {
        // Scales the slot index by two to the power of mSlotSizeBitPosition; for example, slot 5
        // with bit position 3 gives offset 40.
        return Utilities.multiplyIntPowerOfTwoAsInt(theAddressBlockSlot, mSlotSizeBitPosition);
    }
}
