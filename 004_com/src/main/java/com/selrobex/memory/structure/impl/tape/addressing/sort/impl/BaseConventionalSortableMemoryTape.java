/*
 * Sorts slot-sized entries of the tape's address chain in place, one block at a time, while the
 * element counts come from a separate data chain reached through the supplier.
 * sortMemoryBlocksDataSeparately sorts the full blocks first, then a partial last block, each with
 * the subclass's per-block sorter. It then sets byte 1 of the first block's header, which
 * isMemorySortedSeparately reads back and checkMemorySortedSeparatelyByte clears. Index checks
 * choose the disk index or the memory index by whether the data chain has spilled bytes.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.ConventionalMemorySortableTape;
import com.selrobex.memory.structure.sort.sorters.quick.BasePower2SlotSorter;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

/**
 * <p>
 * Abstraction to build conventional sortable tape.
 * </p>
 *
 */
abstract class BaseConventionalSortableMemoryTape<Q extends BasePower2SlotSorter<MemoryBlock>,
                                                  IQ extends BasePower2SlotSorter<MemoryBlockChainByteReaderWriter>,
                                                  COMPARATOR>
                extends BaseSortableMemoryTape<IQ, MemoryBlockAddressArea>
                implements ConventionalMemorySortableTape<COMPARATOR> {

    /**
     * The supplier is called on each use, so every count and emptiness check reflects the chain it
     * returns at that moment.
     */
    protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;

    protected BaseConventionalSortableMemoryTape(final MemoryBlockAddressArea theAddressArea, final MemoryContext theMemoryContext,
                                         final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                         final MemoryBlockChainFactory theMemoryBlockChainFactory,
                                         final Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier) {
        super(theAddressArea, theMemoryContext, theMemoryTypeUsageStrategy, theMemoryBlockChainFactory);
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
    }

    /**
     * Sort given memory block.
     * @param aMemoryBlock memory block to sort.
     * @param theSlotCount number of slots to process.
     */
    private void sort(final MemoryBlock aMemoryBlock, final int theSlotCount) {
        // The per-block sorter is pointed at this one block and given 0 and the slot count as its
        // range, so in a partial block only the filled slots are sorted.
        final Q theQuickSorter = getQuickSorter();
        theQuickSorter.gotoSource(aMemoryBlock);
        theQuickSorter.sort(0, theSlotCount);
    }

    /**
     * Should return quicksorter instance.
     * @return quicksorter instance.
     */
    protected abstract Q getQuickSorter();

    /**
     * Get the size of the slot as a bit position.
     * @return size of the slot as a bit position.
     */
    protected abstract int slotSizeBitPosition();

    /**
     * Return number of slots as a result of number of bytes.
     * @param theBytesCount number of bytes.
     * @return rounded slot count.
     */
    private int slotCount(final int theBytesCount) {
        // Converts bytes to slots by dividing by two to the power slotSizeBitPosition; with
        // 16-byte slots (bit position 4), 4096 bytes give 256 slots.
        return Utilities.divideIntPowerOfTwoAsInt(theBytesCount, slotSizeBitPosition());
    }

    @Override
    public boolean isMemorySortedSeparately() {
        // isEmpty is checked first, so the first block's header is read only when the tape holds
        // data.
        return !isEmpty() && getHeaderMemoryAccessor().getByte(1) == Utilities.toByte(true);
    }

    @Override
    public void sortMemoryBlocksDataSeparately(final OperationTracker theOperationTracker) {
        // Byte size of all entries is the element count times the slot size; for example, 300
        // elements of 16 bytes give 4800 bytes.
        final long aTotalMemory = Utilities.multiplyLongPowerOfTwoAsLong(mDataMemoryBlockChainSupplier.get().getMemoryElementsCount(), slotSizeBitPosition());

        // sort memory blocks separately
        final int aMemoryBlockCount = Utilities.divideLongPowerOfTwoAsInt(aTotalMemory, mMemoryContext.getBlockSizeBitPosition());
        // With 4096-byte blocks, 4800 bytes make 1 full block of 256 slots and a 704-byte
        // remainder of 44 slots, so block 0 is sorted fully and block 1 up to 44 slots, and 256 +
        // 44 = 300.
        final int aFullBlockSlotCount = slotCount(mMemoryContext.getBlockSize());
        final int aLastBlockSlotCount = slotCount(Utilities.maskLongPowerOfTwoAsInt(aTotalMemory, mMemoryContext.getBlockSizeMask()));

        final MemoryBlockChain addressMemoryBlockChain = mTapeArea.get();
        // sort full blocks
        for (int aIndex = 0; aIndex < aMemoryBlockCount; aIndex++) {
            theOperationTracker.onNext(OperationType.SORTING);
            sort(addressMemoryBlockChain.get(aIndex), aFullBlockSlotCount);
        }

        // sort last block if possible
        if (aLastBlockSlotCount > 0) {
            theOperationTracker.onNext(OperationType.SORTING);
            sort(addressMemoryBlockChain.get(aMemoryBlockCount), aLastBlockSlotCount);
        }
        // The flag is set only after every block is sorted, so an exception during sorting leaves
        // it as it was.
        setMemorySortedSeparatelyByte();
    }

    @Override
    public boolean isEmpty() {
        // The tape also counts as empty when the data chain holds no in-memory elements, even if
        // the address area has blocks.
        return super.isEmpty() || mDataMemoryBlockChainSupplier.get().getMemoryElementsCount() == 0;
    }

    @Override
    public Supplier<MemoryBlockChain> getDataMemoryBlockChainSupplier() {
        return mDataMemoryBlockChainSupplier;
    }

    @Override
    public boolean isIndexBuilt() {
        // With no elements there is no index, whatever the header says; any spilled bytes make
        // only the disk index count, otherwise the memory header flag decides.
        if (mDataMemoryBlockChainSupplier.get().getTotalElementsCount() == 0) {
            return false;
        }
        if (mDataMemoryBlockChainSupplier.get().getTotalSpilledBytes() > 0) {
            return isDiskIndexBuilt();
        }
        return isMemoryIndexBuilt();
    }

    @Override
    public void checkMemorySortedSeparatelyByte() {
        if (isMemorySortedSeparately()) {
            unsetMemorySortedSeparatelyByte(mTapeArea.get().get(0));
        }
    }

    /**
     * Unset memory sorted separately byte in the given memory block header.
     * @param theMemoryBlock memory block
     */
    @Override
    public void unsetMemorySortedSeparatelyByte(final MemoryBlock theMemoryBlock) {
        theMemoryBlock.getHeader().putByte(1, Utilities.toByte(false));
    }

    @Override
    public void setMemorySortedSeparatelyByte() {
        getHeaderMemoryAccessor().putByte(1, Utilities.toByte(true));
    }

    @Override
    public void dispose() {
        super.dispose();
        // The superclass releases the together sorter; the per-block sorter is released here.
        getQuickSorter().dispose();
    }

    @Override
    public MemoryBlockAddressArea getTapeArea() {
        return mTapeArea;
    }

    @Override
    protected long getMemoryElementsCount() {
        // The count comes from the data chain, so the superclass's together sort covers as many
        // entries as that chain holds in memory.
        return mDataMemoryBlockChainSupplier.get().getMemoryElementsCount();
    }
}
