package com.selrobex.memory.structure.impl.queue;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongQueue;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * An implementation of {@link LongQueue}
 */
public final class LongQueueImpl extends BaseQueue<LongQueue> implements LongQueue {
    /**
     * @param theSpillingBufferSize         a byte size of buffer used by disk reader / writer
     * @param theMemoryContext              the memory context
     * @param theMemoryTypeUsageStrategy    an object responsible for choosing what the block type to use
     *                                      for getting memory block from it
     * @param theCollectionFactory          an object responsible for getting more operations over the collection of longs
     */
    public LongQueueImpl(final int theSpillingBufferSize,
                         final MemoryContext theMemoryContext,
                         final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                         final CollectionFactory<LongQueue> theCollectionFactory) {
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
    public LongQueueImpl(final int theSpillingBufferSize,
                         final MemoryContext theMemoryContext,
                         final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                         final CollectionFactory<LongQueue> theCollectionFactory,
                         final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, theOperationTracker);
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void spillTapeToTheDisk() {
        if (mDataMemoryBlockChain.getMemoryElementsCount() > 0) {
            try {
                mOperationTracker.onStart(OperationType.SPILLING);
                // whether nothing has been spilled to the disk yet
                final boolean aOnlyMemory = mDataMemoryBlockChain.getTotalSpilledBytes() == 0;
                // Captured before spilling because the spill changes the total spilled bytes.
                try {
                    super.spillTapeToTheDisk();
                } finally {
                    if (aOnlyMemory && mDataMemoryBlockChain.getTotalSpilledBytes() > 0) {
                        // With no earlier file, the spill wrote from the head onward, so the head
                        // is now the file's first long. This runs only once something was written.
                        mDataMemoryBlockChain.setPayLoad(0);
                    }
                }
            } finally {
                mOperationTracker.onDone(OperationType.SPILLING);
            }
        }
    }

    @Override
    protected void spillLong(final long theValue) {
        try {
            mOperationTracker.onStart(OperationType.SPILLING);
            super.spillLong(theValue);
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    @Override
    protected int getEndBlockIndex() {
        // The end address is counted from the head, since memory slots before the head are already
        // consumed.
        final long aLastAddress = calculateLastAddress();
        return Utilities.getIndex(aLastAddress, mMemoryContext.getBlockSizeBitPosition());
    }

    @Override
    protected int getEndBlockOffset() {
        final long aLastAddress = calculateLastAddress();
        return Utilities.getOffset(aLastAddress, mMemoryContext.getBlockSizeMask());
    }

    @Override
    protected int getStartBlockIndex() {
        // if there was no spilling yet
        return mDataMemoryBlockChain.getTotalSpilledBytes() == 0
                ? Utilities.getIndex(mDataMemoryBlockChain.getPayLoad(), mMemoryContext.getBlockSizeBitPosition())
                : 0;
    }

    @Override
    protected int getStartBlockOffset() {
        // if there was no spilling yet
        return mDataMemoryBlockChain.getTotalSpilledBytes() == 0
                ? Utilities.getOffset(mDataMemoryBlockChain.getPayLoad(), mMemoryContext.getBlockSizeMask())
                : 0;
    }

    /**
     * Reads the head value from memory. With theMoveWaterMark false it only peeks, and no state
     * changes.
     */
    private long poolFromMemory(final long theWaterMark, final long theTotalSpilledBytes, final boolean theMoveWaterMark) {
        final int aMemoryBlockIndex = Utilities.getIndex(theWaterMark, mMemoryContext.getBlockSizeBitPosition());
        final int aMemoryBlockOffset = Utilities.getOffset(theWaterMark, mMemoryContext.getBlockSizeMask());

        MemoryBlock aMemoryBlock = mDataMemoryBlockChain.get(aMemoryBlockIndex);

        final long aValue = aMemoryBlock.getLong(aMemoryBlockOffset);
        if (!theMoveWaterMark) {
            return aValue;
        }
        // The total also counts disk values, so 1 means this is the queue's very last value. Head
        // and write position return to block 0 offset 0.
        if (mDataMemoryBlockChain.getTotalElementsCount() == 1) {
            mDataMemoryBlockChain.setPayLoad(0);
            mDataMemoryBlockChain.setCurrentBlock(0);
            mDataMemoryBlockChain.setCurrentBlockOffset(0);
            mDataMemoryBlockChain.setMemoryElementsCount(mDataMemoryBlockChain.getMemoryElementsCount() - 1);
            mDataMemoryBlockChain.setTotalElementsCount(mDataMemoryBlockChain.getTotalElementsCount() - 1);
        } else {
            // a fully consumed head block is recycled to the end of the chain
            long aNextWaterMark = theWaterMark + Long.BYTES;
            // The head passed the end of its block. With more blocks chained, that block is empty
            // and reused at the tail.
            if (aNextWaterMark >= mMemoryContext.getBlockSize() && mDataMemoryBlockChain.size() > 1) {
                mDataMemoryBlockChain.add(mDataMemoryBlockChain.pop());
                // Popping the head block shifts every block down by one, so the current write
                // block index follows.
                mDataMemoryBlockChain.setCurrentBlock(mDataMemoryBlockChain.currentIndex() - 1);
                // The head restarts at the first slot of the new head block. This is address 0
                // when nothing is spilled.
                aNextWaterMark = theTotalSpilledBytes;
            }
            mDataMemoryBlockChain.setMemoryElementsCount(mDataMemoryBlockChain.getMemoryElementsCount() - 1);
            mDataMemoryBlockChain.setTotalElementsCount(mDataMemoryBlockChain.getTotalElementsCount() - 1);
            mDataMemoryBlockChain.setPayLoad(aNextWaterMark);
        }
        return aValue;
    }

    private long poolFromDisk(final long theWaterMark, final long theTotalSpilledBytes, final boolean theMoveWaterMark) {
        checkReader();
        try {
            mDiskDataBlocksReader.setPosition(theWaterMark);
            final long aValue = mDiskDataBlocksReader.readLong();
            if (!theMoveWaterMark) {
                return aValue;
            }
            final long aNextWaterMark = theWaterMark + Long.BYTES;
            // The file is read front to back. Reaching the spilled byte count means the disk part
            // is drained.
            if (aNextWaterMark >= theTotalSpilledBytes) {
                // means - we've reached the end of the collection on the disk
                SpillingUtil.close(mDiskDataBlocksReader);
                SpillingUtil.deleteFile(mDataMemoryBlockChain.getSpilledFile());
                mDataMemoryBlockChain.setTotalSpilledBytes(0);
                mDataMemoryBlockChain.setTotalSpilledElementsCount(0);
                mDataMemoryBlockChain.setSpilledFile(null);
                mDataMemoryBlockChain.setTotalElementsCount(mDataMemoryBlockChain.getTotalElementsCount() - 1);
                // With spilled bytes now 0, a payload of 0 sends the next fetch to memory.
                mDataMemoryBlockChain.setPayLoad(0);
                return aValue;
            }
            mDataMemoryBlockChain.setTotalElementsCount(mDataMemoryBlockChain.getTotalElementsCount() - 1);
            mDataMemoryBlockChain.setPayLoad(aNextWaterMark);
            return aValue;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    protected long fetch(final boolean theMoveWaterMark) {
        checkSize();
        final long aWaterMark = mDataMemoryBlockChain.getPayLoad();
        final long aTotalSpilledBytes = mDataMemoryBlockChain.getTotalSpilledBytes();
        // The payload is one read position across both stores. Addresses below the spilled byte
        // count lie in the file, and the rest lie in memory.
        return (aWaterMark < aTotalSpilledBytes)
                ? poolFromDisk(aWaterMark, aTotalSpilledBytes, theMoveWaterMark)
                : poolFromMemory(aWaterMark, aTotalSpilledBytes, theMoveWaterMark);
    }

    @Override
    protected LongQueue getCollection() {
        return this;
    }

    /**
     * Address of the newest memory value: head + (count - 1) * 8. For example, a head at 16 with 3
     * values gives 32, which is then split into block index and offset.
     */
    private long calculateLastAddress() {
        return mDataMemoryBlockChain.getPayLoad()
                + Utilities.multiplyLongPowerOfTwoAsLong(mDataMemoryBlockChain.getMemoryElementsCount() - 1, 3);
    }
}
