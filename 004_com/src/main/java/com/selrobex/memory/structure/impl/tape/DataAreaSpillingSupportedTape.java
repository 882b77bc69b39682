/*
 * Holds the memory block chain of the selected tape and exposes block size values from the memory
 * context. gotoTape switches the data area and chain to a tape id, or clears both for the dummy
 * id. dispose releases the tape's area and file handles and then selects the dummy tape. After
 * that, mDataMemoryBlockChain stays null until the next gotoTape. Element counts are stored on the
 * chain itself.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.SpillingUtil;

import java.io.File;

public abstract class DataAreaSpillingSupportedTape<T extends Collection> extends BaseSpillingSupportedTape<T> {
    protected MemoryBlockChain mDataMemoryBlockChain;

    protected DataAreaSpillingSupportedTape(int theSpillingBufferSize,
                                            MemoryContext theMemoryContext,
                                            MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                            CollectionFactory<T> theCollectionFactory,
                                            OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, theOperationTracker);
    }

    protected abstract void spillTapeToTheDisk();

    protected void deleteFile(File theSpilledFile) {
        SpillingUtil.deleteFile(theSpilledFile);
    }

    /**
     * The new tape's id is whatever area id the data area hands out.
     */
    protected int createTape() {
        return getDataArea().createArea();
    }

    protected int blockSizeBitPosition() {
        return mMemoryContext.getBlockSizeBitPosition();
    }

    protected int blockSizeMask() {
        return mMemoryContext.getBlockSizeMask();
    }

    protected int blockSize() {
        return mMemoryContext.getBlockSize();
    }

    protected abstract MemoryBlocksDataArea getDataArea();

    @Override
    public void gotoTape(int theId) {
        // The dummy id clears the chain and the data area's selection, so later chain access needs
        // another gotoTape.
        if (theId == DUMMY_INDEX_ID) {
            super.gotoTape(DUMMY_INDEX_ID);
            mDataMemoryBlockChain = null;
            getDataArea().set(null);
            return;
        }

        super.gotoTape(theId);
        DataArea aDataArea = getDataArea();
        aDataArea.gotoArea(theId);
        mDataMemoryBlockChain = aDataArea.get();
        // The cursor is placed on the last actual block, or block 0 when there is none, so appends
        // continue after existing data; this line does not change the offset.
        mDataMemoryBlockChain.setCurrentBlock(Math.max(mDataMemoryBlockChain.getActualBlocksCount() - 1, 0));
    }

    public int getId() {
        return mId;
    }

    public long getLength() {
        // The total count includes elements that were spilled to disk, not only those in memory.
        return mDataMemoryBlockChain.getTotalElementsCount();
    }

    @Override
    public void dispose(int theId) {
        super.dispose(theId);
        getDataArea().dispose(theId);
        SpillingUtil.close(mDiskDataBlocksWriter);
        SpillingUtil.close(mDiskDataBlocksReader);
        // Switching to the dummy tape last leaves no chain selected once the area and file handles
        // are released.
        gotoTape(DUMMY_INDEX_ID);
    }

    /**
     * Used for elements kept in memory; the spill-only paths in subclasses grow just the total
     * count.
     */
    protected void incrementElementsCount() {
        mDataMemoryBlockChain.incrementTotalElementsCount();
        mDataMemoryBlockChain.incrementMemoryElementsCount();
    }
}
