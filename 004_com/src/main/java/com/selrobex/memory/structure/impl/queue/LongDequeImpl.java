package com.selrobex.memory.structure.impl.queue;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongDeque;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * A last-in, first-out structure. The newest values sit in memory, starting at block 0 offset 0.
 * Older values sit in the spilled file, and the payload holds the byte offset of the topmost long
 * still live on disk.
 */
public final class LongDequeImpl extends BaseQueue<LongDeque> implements LongDeque {
    /**
     * @param theSpillingBufferSize         a byte size of buffer used by disk reader / writer
     * @param theMemoryContext              the memory context
     * @param theMemoryTypeUsageStrategy    an object responsible for choosing what the block type to use
     *                                      for getting memory block from it
     * @param theCollectionFactory          an object responsible for getting more operations over the collection of longs
     */
    public LongDequeImpl(final int theSpillingBufferSize,
                         final MemoryContext theMemoryContext,
                         final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                         final CollectionFactory<LongDeque> theCollectionFactory) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, OperationTracker.DEFAULT);
    }

    /**
     * @param theSpillingBufferSize         a byte size of buffer used by disk reader / writer
     * @param theMemoryContext              the memory context
     * @param theMemoryTypeUsageStrategy    an object responsible for choosing what the block type to use
     *                                      for getting memory block from it
     * @param theCollectionFactory          an object responsible for getting more operations over the collection of longs
     * @param theOperationTracker           an object responsible for tracking operations called during collection lifetime
     */
    public LongDequeImpl(final int theSpillingBufferSize,
                         final MemoryContext theMemoryContext,
                         final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                         final CollectionFactory<LongDeque> theCollectionFactory,
                         final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, theOperationTracker);
    }

    @Override
    public void add(final long theValue) {
        // Memory is empty, so the next pop would come from disk. Drop the file tail already popped
        // before memory fills again, so later spills append right after the live disk values.
        if (mDataMemoryBlockChain.getMemoryElementsCount() == 0) {
            truncate();
        }
        super.add(theValue);
    }

    @Override
    public void spillTapeToTheDisk() {
        // Nothing to write when memory is empty, and the disk payload is left untouched.
        if (mDataMemoryBlockChain.getMemoryElementsCount() > 0) {
            try {
                mOperationTracker.onStart(OperationType.SPILLING);
                // Truncate first so the spilled memory lands directly after the remaining disk
                // values and not after already-popped bytes.
                truncate();
                super.spillTapeToTheDisk();
                // Point the payload at the last long in the file. For example, 4 longs on disk
                // make 32 bytes, so the payload is 24.
                mDataMemoryBlockChain.setPayLoad(mDataMemoryBlockChain.getTotalSpilledBytes() - Long.BYTES);
            } finally {
                mOperationTracker.onDone(OperationType.SPILLING);
            }
        }
    }

    @SuppressWarnings("Duplicates")
    @Override
    protected void spillLong(final long theValue) {
        try {
            mOperationTracker.onStart(OperationType.SPILLING);
            super.spillLong(theValue);
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
        // The spilled value is now the top of the disk part, so the payload moves to the file's
        // last long.
        mDataMemoryBlockChain.setPayLoad(mDataMemoryBlockChain.getTotalSpilledBytes() - Long.BYTES);
    }

    @Override
    protected int getStartBlockIndex() {
        // Memory values always begin at the first slot, so a spill writes from block 0 offset 0 up
        // to the top.
        return 0;
    }

    @Override
    protected int getStartBlockOffset() {
        return 0;
    }

    @Override
    protected int getEndBlockIndex() {
        // The end is the top value itself, so spilling covers every value in memory.
        return Utilities.getIndex(getLastMemoryAddress(), mMemoryContext.getBlockSizeBitPosition());
    }

    @Override
    protected int getEndBlockOffset() {
        return Utilities.getOffset(getLastMemoryAddress(), mMemoryContext.getBlockSizeMask());
    }

    @Override
    protected long fetch(final boolean theMoveWaterMark) {
        checkSize();
        // Memory holds the newest values, so it is always drained before the disk is touched.
        if (mDataMemoryBlockChain.getMemoryElementsCount() > 0) {
            return poolFromMemory(getLastMemoryAddress(), theMoveWaterMark);
        }
        // Reached only when memory is empty. The value comes from the payload offset in the file.
        return poolFromDisk(mDataMemoryBlockChain.getPayLoad(), theMoveWaterMark);
    }

    @Override
    protected LongDeque getCollection() {
        return this;
    }

    /**
     * Byte address of the top value, (count - 1) * 8. For example, 5 values give 32. A count of 0
     * gives -8, so callers check the count first.
     */
    private long getLastMemoryAddress() {
        return Utilities.multiplyLongPowerOfTwoAsLong(mDataMemoryBlockChain.getMemoryElementsCount() - 1, 3);
    }

    private long poolFromMemory(final long theWaterMark, final boolean theMoveWaterMark) {
        int aMemoryBlockIndex = Utilities.getIndex(theWaterMark, mMemoryContext.getBlockSizeBitPosition());
        int aMemoryBlockOffset = Utilities.getOffset(theWaterMark, mMemoryContext.getBlockSizeMask());

        MemoryBlock aMemoryBlock = mDataMemoryBlockChain.get(aMemoryBlockIndex);
        final long aValue = aMemoryBlock.getLong(aMemoryBlockOffset);
        if (!theMoveWaterMark) {
            return aValue;
        }
        // Popping the only value left in memory; the memory position goes back to its start.
        if (mDataMemoryBlockChain.getMemoryElementsCount() == 1) {
            // this is the last element in memory we can reset it
            mDataMemoryBlockChain.resetMemoryParams();
            // we still need to reduce the total as it accounts not only memory..
            mDataMemoryBlockChain.setTotalElementsCount(mDataMemoryBlockChain.getTotalElementsCount() - 1);
            return aValue;
        }
        mDataMemoryBlockChain.setMemoryElementsCount(mDataMemoryBlockChain.getMemoryElementsCount() - 1);
        mDataMemoryBlockChain.setTotalElementsCount(mDataMemoryBlockChain.getTotalElementsCount() - 1);

        // setting the values to the previous element
        if (mDataMemoryBlockChain.currentBlockOffset() > 0) {
            mDataMemoryBlockChain.setCurrentBlockOffset(mDataMemoryBlockChain.currentBlockOffset() - 8);
        } else {
            mDataMemoryBlockChain.setCurrentBlock(mDataMemoryBlockChain.currentIndex() - 1);
            mDataMemoryBlockChain.setCurrentBlockOffset(mMemoryContext.getBlockSize() - 8);
        }
        return aValue;
    }

    private long poolFromDisk(final long theWaterMark, final boolean theMoveWaterMark) {
        checkReader();
        try {
            mDiskDataBlocksReader.setPosition(theWaterMark);
            final long aValue = mDiskDataBlocksReader.readLong();
            if (!theMoveWaterMark) {
                return aValue;
            }
            // Disk values are read top-down, so the next one lies 8 bytes lower.
            final long aNextWaterMark = theWaterMark - Long.BYTES;
            // The value at offset 0 was the last one on disk. With memory already empty, the whole
            // chain is reset, counts included.
            if (aNextWaterMark < 0) {
                // means - we've reached the end of the collection on the disk
                SpillingUtil.close(mDiskDataBlocksReader);
                SpillingUtil.deleteFile(mDataMemoryBlockChain.getSpilledFile());
                mDataMemoryBlockChain.setSpilledFile(null);
                mDataMemoryBlockChain.reset();
                return aValue;
            }
            // The file keeps its length here. The consumed tail is cut off later by truncate().
            mDataMemoryBlockChain.setTotalElementsCount(mDataMemoryBlockChain.getTotalElementsCount() - 1);
            mDataMemoryBlockChain.setPayLoad(aNextWaterMark);
            return aValue;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    private void truncate() {
        // Only a partly popped file needs work; an untouched file ends exactly at payload + 8.
        if (mDataMemoryBlockChain.getTotalSpilledBytes() > 0) { // otherwise means no disk has been used at all
            // Bytes still live on disk. For example, a payload of 8 means two longs, 16 bytes.
            final long aActualSize = mDataMemoryBlockChain.getPayLoad() + Long.BYTES;
            if (aActualSize < mDataMemoryBlockChain.getTotalSpilledBytes()) {
                SpillingUtil.openDiskWriter(mMemoryContext.getSpillingDirectory(), mId, mDiskDataBlocksWriter, mDataMemoryBlockChain);
                try {
                    // The file is opened just for this cut and closed again even if truncating
                    // fails.
                    mDiskDataBlocksWriter.truncate(aActualSize);
                    mDataMemoryBlockChain.setTotalSpilledBytes(aActualSize);
                } finally {
                    SpillingUtil.close(mDiskDataBlocksWriter);
                }
            }
        }
    }
}
