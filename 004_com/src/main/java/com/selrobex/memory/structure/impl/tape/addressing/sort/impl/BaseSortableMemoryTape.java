/*
 * Keeps a sorted index over a tape's data. sortMemoryBlocksDataTogether sorts every in-memory
 * element as one sequence through a reader/writer spanning the whole block chain, then records
 * this in byte 0 of the first block's header. buildMemorySortedIndex wraps that sort in tracker
 * start and done events. A disk index is recognised by a spilled file with no elements left in
 * memory, and checkIndex drops whichever index is present.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.impl.tape.BaseDataMemoryTape;
import com.selrobex.memory.structure.impl.tape.addressing.sort.MemorySortableTape;
import com.selrobex.memory.structure.sort.sorters.quick.BaseQuickSorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

/**
 * <p>
 * Memory tape which builds an internal sorted index, suitable when operations like indexing and scaning are performed.
 * <p>
 * Header of the first memory block of the tape:
 *
 *                        TAPE
 *                        HEADER
 *  |--------------------------------------------------------------|
 *  |                    IS MEMORY INDEX BUILT                     |
 *  |--------------------------------------------------------------|
 *  |                    IS MEMORY SORTED SEPARATELY               |
 *  |--------------------------------------------------------------|
 * 
 * </p>
 *
 */
abstract class BaseSortableMemoryTape<TQ extends BaseQuickSorter<MemoryBlockChainByteReaderWriter>, D extends DataArea> extends BaseDataMemoryTape<D> implements MemorySortableTape<D> {

    /**
     * This field is only ever set to true. Each header flag change writes it and each index check
     * reads it first, which orders flag writes before later checks under Java's volatile rules.
     */
    protected volatile boolean mBarrier;
    protected final MemoryBlockChainByteReaderWriter mDataMemoryBlockChainAccessor;

    protected BaseSortableMemoryTape(final D theDataArea, final MemoryContext theMemoryContext,
                                     final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                     final MemoryBlockChainFactory theMemoryBlockChainFactory) {

        super(theDataArea, theMemoryContext, theMemoryTypeUsageStrategy, theMemoryBlockChainFactory);
        mBarrier = true;
        // Created over the tape area once, so the together sorter always reads and writes this
        // tape's chain.
        mDataMemoryBlockChainAccessor = new MemoryBlockChainByteReaderWriterImpl(mTapeArea, mMemoryContext);
    }

    /**
     * Return together quicksorter instance.
     * @return together quicksorter instance.
     */
    protected abstract TQ getTogetherQuickSorter();

    /**
     * Return number of elements.
     * @return number of elements.
     */
    protected abstract long getMemoryElementsCount();

    /**
     * Return header memory accessor.
     * @return header memory accessor.
     */
    protected MemoryAccessor getHeaderMemoryAccessor() {
        // Flags live only in the header of block 0, so that block must exist; isMemoryIndexBuilt
        // checks that the area is not empty before calling this.
        return mTapeArea.get().get(0).getHeader();
    }

    @Override
    public void buildMemorySortedIndex(final OperationTracker theOperationTracker) {
        try {
            theOperationTracker.onStart(OperationType.SORTING);
            sortMemoryBlocksDataTogether(theOperationTracker);
        } finally {
            // Done in the finally block so the tracker gets onDone even when sorting throws.
            mBarrier = true;
            theOperationTracker.onDone(OperationType.SORTING);
        }
    }

    @Override
    public boolean isDiskIndexBuilt() {
        // True only when a spilled file exists and no elements remain in memory.
        return mBarrier && mTapeArea.get().getSpilledFile() != null && mTapeArea.get().getMemoryElementsCount() == 0;
    }

    @Override
    public void disposeMemoryIndex() {
        unsetMemoryIndexByte(mTapeArea.get().get(0));
        mBarrier = true;
    }

    @Override
    public void disposeDiskIndex() {
        SpillingUtil.deleteFile(mTapeArea.get().getSpilledFile());
        // Clearing the reference after deletion makes isDiskIndexBuilt report false from then on.
        mTapeArea.get().setSpilledFile(null);
        mBarrier = true;
    }

    @Override
    public void setMemoryIndexByte() {
        getHeaderMemoryAccessor().putByte(0, Utilities.toByte(true));
        mBarrier = true;
    }

    @Override
    public void unsetMemoryIndexByte(final MemoryBlock theMemoryBlock) {
        theMemoryBlock.getHeader().putByte(0, Utilities.toByte(false));
        mBarrier = true;
    }

    @Override
    public boolean isMemoryIndexBuilt() {
        return mBarrier && !mTapeArea.isEmpty() && getHeaderMemoryAccessor().getByte(0) == Utilities.toByte(true);
    }

    @Override
    public void checkIndex() {
        if (mBarrier) {
            if (isMemoryIndexBuilt()) {
                disposeMemoryIndex();
            }
        }
        // Runs regardless of the memory check, so a single call can drop both indexes.
        if (isDiskIndexBuilt()) {
            disposeDiskIndex();
        }
    }

    @Override
    public void sortMemoryBlocksDataTogether(final OperationTracker theOperationTracker) {
        if (isEmpty()) {
            return;
        }

        // proceed only if memory index is not built
        if (!isMemoryIndexBuilt()) {
            // Only in-memory elements are sorted; with a count of zero the flag stays unset, so a
            // later call tries again.
            final long aMemoryElementsCount = getMemoryElementsCount();
            if (aMemoryElementsCount > 0) {
                final TQ theQuickSorter = getTogetherQuickSorter();
                theQuickSorter.gotoSource(mDataMemoryBlockChainAccessor, theOperationTracker);
                theQuickSorter.sort(0, aMemoryElementsCount);

                // set built flag
                setMemoryIndexByte();
            }
            mBarrier = true;
        }
    }

    @Override
    public void gotoTape(final int theId) {
        super.gotoTape(theId);
    }

    @Override
    public void dispose() {
        // Only the together sorter is released here; subclasses release any other sorter they own.
        getTogetherQuickSorter().dispose();
    }

    @Override
    public void markDiskIndexBuilt() {
        // The disk index is recognised from the spilled file, so only the barrier write is needed.
        mBarrier = true;
    }
}
