/*
 * Sorts the address entries of a tape block by block and records in the tape header whether that
 * per-block sort is current. The data chain supplied at construction gives the element count.
 * Scaled by the subclass's slot size, that count fixes how many address bytes to sort. Each full
 * block of the address chain is sorted with the subclass's quick sorter, then any partial last
 * block. A flag byte at header offset 1 marks the result, while emptiness, index state and
 * disposal combine the base tape with the data chain and the sorter.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.common.base.AutoCloser;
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

import java.util.function.Supplier;

import static com.selrobex.memory.util.Utilities.divideIntPowerOfTwoAsInt;
import static com.selrobex.memory.util.Utilities.divideLongPowerOfTwoAsInt;
import static com.selrobex.memory.util.Utilities.maskLongPowerOfTwoAsInt;
import static com.selrobex.memory.util.Utilities.multiplyLongPowerOfTwoAsLong;
import static com.selrobex.memory.util.Utilities.toByte;

abstract class BaseConventionalSortableMemoryTape<Q extends BasePower2SlotSorter<MemoryBlock>,
                                                  IQ extends BasePower2SlotSorter<MemoryBlockChainByteReaderWriter>,
                                                  COMPARATOR>
    extends BaseSortableMemoryTape<IQ, MemoryBlockAddressArea>
    implements ConventionalMemorySortableTape<COMPARATOR> {

    /**
     * Queried through get() at each use, so element counts reflect the chain at the moment of the
     * call.
     */
    protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;

    protected BaseConventionalSortableMemoryTape(MemoryBlockAddressArea theAddressArea,
                                                 MemoryContext theMemoryContext,
                                                 MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                 MemoryBlockChainFactory theMemoryBlockChainFactory,
                                                 Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier) {
        super(theAddressArea,
              theMemoryContext,
              theMemoryTypeUsageStrategy,
              theMemoryBlockChainFactory);
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
    }

    protected abstract Q getQuickSorter();


    /**
     * Points the quick sorter at one address block and sorts slots from index 0 up to
     * theSlotCount; callers pass either the full-block count or the tail count.
     */
    private void sort(MemoryBlock aMemoryBlock, int theSlotCount) {
        Q theQuickSorter = getQuickSorter();
        theQuickSorter.gotoSource(aMemoryBlock);
        theQuickSorter.sort(0, theSlotCount);
    }

    /**
     * Converts a byte count into slots by the power-of-two slot size; with a slot bit position of
     * 4, 64 bytes give 4 slots.
     */
    private int slotCount(int theBytesCount) {
        return divideIntPowerOfTwoAsInt(theBytesCount, slotSizeBitPosition());
    }

    @Override
    public boolean isMemorySortedSeparately() {
        // Emptiness is checked first, so an empty tape reports false without reading the header;
        // otherwise byte 1 of the header holds the flag.
        return !isEmpty() && getHeaderMemoryAccessor().getByte(1L) == toByte(
            true
        );
    }

    @Override
    public void sortMemoryBlocksDataSeparately(OperationTracker theOperationTracker) {
        // Total address bytes are the element count times the slot size. Reading the helpers as
        // power-of-two shifts, 10 elements with 16-byte slots give 160 bytes; with 64-byte blocks
        // that is 2 full blocks of 4 slots each and a 32-byte tail of 2 slots.
        long aTotalMemory = multiplyLongPowerOfTwoAsLong(
            mDataMemoryBlockChainSupplier.get().getMemoryElementsCount(),
            slotSizeBitPosition()
        );
        int aMemoryBlockCount = divideLongPowerOfTwoAsInt(aTotalMemory, mMemoryContext.getBlockSizeBitPosition());
        int aFullBlockSlotCount = slotCount(mMemoryContext.getBlockSize());
        int aLastBlockSlotCount = slotCount(maskLongPowerOfTwoAsInt(aTotalMemory, mMemoryContext.getBlockSizeMask()));
        MemoryBlockChain addressMemoryBlockChain = mTapeArea.get();
        // One SORTING step is reported to the tracker before each block, so progress counts
        // blocks, not elements.
        for (int aIndex = 0; aIndex < aMemoryBlockCount; aIndex++) {
            theOperationTracker.onNext(OperationType.SORTING);
            sort(addressMemoryBlockChain.get(aIndex), aFullBlockSlotCount);

        }

        // The tail block at index aMemoryBlockCount is sorted only when a remainder exists, and
        // the flag is set only after every block is done.
        if (aLastBlockSlotCount > 0) {
            theOperationTracker.onNext(OperationType.SORTING);
            sort(addressMemoryBlockChain.get(aMemoryBlockCount), aLastBlockSlotCount);
        }
        setMemorySortedSeparatelyByte();
    }

    abstract protected int slotSizeBitPosition();

    @Override
    public boolean isEmpty() {
        // A tape with no data elements counts as empty even when the base tape does not.
        return super.isEmpty() || mDataMemoryBlockChainSupplier.get().getMemoryElementsCount() == 0;
    }

    @Override
    public Supplier<MemoryBlockChain> getDataMemoryBlockChainSupplier() {
        return mDataMemoryBlockChainSupplier;
    }

    @Override
    public boolean isIndexBuilt() {
        // Without elements there is no index; with spilled bytes the disk index decides, otherwise
        // the in-memory index.
        if (mDataMemoryBlockChainSupplier.get().getTotalElementsCount() == 0) {
            return false;
        }
        if (mDataMemoryBlockChainSupplier.get().getTotalSpilledBytes() > 0) {
            return isDiskIndexBuilt();
        } else {
            return isMemoryIndexBuilt();
        }
    }

    @Override
    public void checkMemorySortedSeparatelyByte() {
        if (isMemorySortedSeparately()) {
            // Clears the flag on the first address block's header only when it is set.
            unsetMemorySortedSeparatelyByte(mTapeArea.get().get(0));
        }
    }

    @Override
    public void unsetMemorySortedSeparatelyByte(MemoryBlock theMemoryBlock) {
        // Writes straight to the given block's header at offset 1, the same offset that the set
        // and check methods reach through the header accessor.
        theMemoryBlock.getHeader().putByte(1L, toByte(false));
    }

    @Override
    public void setMemorySortedSeparatelyByte() {
        getHeaderMemoryAccessor().putByte(1L, toByte(true));
    }

    @Override
    public void dispose() {
        // Disposes the base tape and the quick sorter through AutoCloser, listing the base first.
        AutoCloser.close(
            super::dispose,
            getQuickSorter()::dispose
        );
    }

    @Override
    public MemoryBlockAddressArea getTapeArea() {
        return mTapeArea;
    }

    @Override
    protected long getMemoryElementsCount() {
        return mDataMemoryBlockChainSupplier.get().getMemoryElementsCount();
    }
}
