/*
 * Base for long-valued queues kept in a chain of memory blocks that spill to disk when memory runs
 * out. add appends to the in-memory data area. On the first OutOfMemoryException it spills the
 * whole in-memory range to the tape's disk file and retries once. If that retry also fails, it
 * writes the value straight to disk. Subclasses define the in-memory range through the four
 * start/end getters and implement fetch, which backs poll and peek. The chain tracks the total
 * element count, the in-memory count and the spilled bytes. Queues are selected by id through the
 * tape methods, and reset deletes a queue's spilled file.
 */
package com.selrobex.memory.structure.impl.queue;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongQueue;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.tape.DataAreaSpillingSupportedTape;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Base queue
 */
abstract class BaseQueue<T extends LongQueue> extends DataAreaSpillingSupportedTape<T> {

    /**
     * In-memory storage for appended values; its current chain is the one whose counters onSuccess
     * updates.
     */
    protected final MemoryBlocksDataArea mDataAreaAccessor;

    protected BaseQueue(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CollectionFactory<T> theCollectionFactory, OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, theOperationTracker);
        mDataAreaAccessor = new MemoryBlocksDataArea(theMemoryContext, mMemoryBlockChainFactory);
    }

    /**
     * {@inheritDoc}
     */
    public void add(long theValue) {
        try {
            mDataAreaAccessor.appendLong(theValue);
            onSuccess();
        } catch (OutOfMemoryException theE) {
            // Moving every in-memory value to disk frees the blocks, so the single retry that
            // follows usually succeeds.
            spillTapeToTheDisk();
            try {
                mDataAreaAccessor.appendLong(theValue);
                onSuccess();
            } catch (OutOfMemoryException theEE) {
                // A value that still does not fit is written alone to disk; it adds to the total
                // count but not to the in-memory count.
                spillLong(theValue);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public long size() {
        // The total count covers values in memory and on disk, so size includes spilled elements.
        return mDataMemoryBlockChain.getTotalElementsCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MemoryBlocksDataArea getDataArea() {
        return mDataAreaAccessor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void spillTapeToTheDisk() {

        // The range is read before any file is touched; the end offset marks the start of the last
        // long, not the end of the data.
        final int aStartBlockIndex = getStartBlockIndex();
        final int aStartBlockOffset = getStartBlockOffset();
        final int aEndBlockIndex = getEndBlockIndex();
        final int aEndBlockOffset = getEndBlockOffset();

        // The reader is closed before the writer opens the same tape's spill file.
        SpillingUtil.close(mDiskDataBlocksReader);
        SpillingUtil.openDiskWriter(mMemoryContext.getSpillingDirectory(), mId, mDiskDataBlocksWriter, mDataMemoryBlockChain);

        try {

            int aCurrentOffset = aStartBlockOffset;

            for (int aBlockIndex = aStartBlockIndex; aBlockIndex <= aEndBlockIndex; aBlockIndex++) {

                mOperationTracker.onNext(OperationType.SPILLING);

                // Every block before the last is written from the current offset to its end; the
                // last block runs up to and including the long at the end offset. Example: block
                // size 64, start (0,16), end (1,24): block 0 writes 48 bytes from 16, block 1
                // writes 8+24-0 = 32 bytes.
                final int aLength = aEndBlockIndex > aBlockIndex ?
                    mMemoryContext.getBlockSize() - aCurrentOffset :
                    8 + aEndBlockOffset - aCurrentOffset;

                final MemoryBlock aMemoryBlock = mDataMemoryBlockChain.get(aBlockIndex);
                mDiskDataBlocksWriter.writeBlob(aMemoryBlock, aCurrentOffset, aLength);

                mDataMemoryBlockChain.incrementTotalSpilledBytes(aLength);
                // Only the first block can start part-way, so each later block is written from
                // offset 0.
                aCurrentOffset = 0;
            }

        } finally {
            // The in-memory count is zeroed even if writing fails; the total count stays, since
            // spilled values are still in the queue.
            mDataMemoryBlockChain.setMemoryElementsCount(0);
            SpillingUtil.close(mDiskDataBlocksWriter);
        }
    }

    /**
     * Spill Long value
     * @param theValue the value
     */
    protected void spillLong(long theValue) {
        SpillingUtil.close(mDiskDataBlocksReader);
        SpillingUtil.openDiskWriter(mMemoryContext.getSpillingDirectory(), mId, mDiskDataBlocksWriter, mDataMemoryBlockChain);
        try {
            mOperationTracker.onNext(OperationType.SPILLING);
            mDiskDataBlocksWriter.writeLong(theValue);
            mDataMemoryBlockChain.incrementTotalElementsCount();
            // One long takes 8 bytes on disk.
            mDataMemoryBlockChain.incrementTotalSpilledBytes(8);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        } finally {
            SpillingUtil.close(mDiskDataBlocksWriter);
        }
    }

    /**
     * Operation to trigger on successful long write operation
     */
    private void onSuccess() {
        final MemoryBlockChain aMemoryBlockChain = mDataAreaAccessor.get();
        aMemoryBlockChain.incrementTotalElementsCount();
        aMemoryBlockChain.incrementMemoryElementsCount();
    }

    /**
     * Performs size check
     */
    protected void checkSize() {
        // An empty queue raises NoSuchElementException instead of returning a value.
        if (size() <= 0) {
            throw new NoSuchElementException();
        }
    }

    /**
     * {@inheritDoc}
     */
    public long poll() {
        // poll removes the value it returns; peek leaves it in place.
        return fetch(true);
    }

    /**
     * {@inheritDoc}
     */
    public long peek() {
        return fetch(false);
    }


    /**
     * Opens the disk reader if it isn't active
     */
    protected void checkReader() {
        // Spilling closes the reader, so the next read after a spill reopens it here.
        if (!mDiskDataBlocksReader.isActive()) {
            SpillingUtil.openDiskReader(mDiskDataBlocksReader, mDataMemoryBlockChain);
        }
    }


    /**
     * Get head start block index
     * @return the head start block index
     */
    protected abstract int getStartBlockIndex();

    /**
     * Get head start block offset
     * @return the head start block offset
     */
    protected abstract int getStartBlockOffset();

    /**
     * Get head end block index
     * @return the head end block index
     */
    protected abstract int getEndBlockIndex();

    /**
     * Get head end block offset
     * @return the head end block offset
     */
    protected abstract int getEndBlockOffset();

    /**
     * {@inheritDoc}
     */
    public int createQueue() {
        return createTape();
    }

    /**
     * {@inheritDoc}
     */
    public void gotoQueue(int theId) {
        gotoTape(theId);
    }

    /**
     * {@inheritDoc}
     */
    public void reset(int theId) {
        // The queue is selected first, so the closes and the file deletion apply to that queue's
        // chain; the file reference is cleared before the chain itself is reset.
        gotoQueue(theId);
        SpillingUtil.close(mDiskDataBlocksWriter);
        SpillingUtil.close(mDiskDataBlocksReader);
        SpillingUtil.deleteFile(mDataMemoryBlockChain.getSpilledFile());
        mDataMemoryBlockChain.setSpilledFile(null);
        mDataMemoryBlockChain.reset();
    }

    /**
     * Get value from the queue
     * @param theRemove true if it's necessary to pass out the value, false - otherwise
     * @return the value
     */
    protected abstract long fetch(boolean theRemove);
}
