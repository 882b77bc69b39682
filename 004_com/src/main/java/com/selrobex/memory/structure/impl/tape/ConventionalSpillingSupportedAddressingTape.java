/*
 * Keeps an address record for every element appended to the data tape, plus a file writer and
 * reader for that address space which are closed when a tape is disposed. Before writing an
 * element, append makes sure the address space has room, spilling the data tape once if it does
 * not. It then saves the data chain's block index and offset, so the address written after the
 * element points at the element's start. On out-of-memory it rewinds the chain to those
 * coordinates, retries once after a spill if address space exists, and otherwise writes the
 * element straight to disk. Subclasses choose which address chain to check and how an address is
 * stored.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.OperationTracker;

import java.io.IOException;

public abstract class ConventionalSpillingSupportedAddressingTape<T extends Collection> extends ConventionalSpillingSupportedTape<T> {

    /**
     * Address-space file handles, separate from the data-block writer and reader in the
     * superclass; the writer shares the data side's buffer size and byte order and is capped at
     * the context's maximum spilling file length.
     */
    protected final DefaultFileWriter mAddressingSpaceDefaultFileWriter;

    protected final DefaultFileReader mAddressingSpaceDefaultFileReader;

    protected ConventionalSpillingSupportedAddressingTape(int spillingBufferSize,
                                                          MemoryContext theMemoryContext,
                                                          MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                          CollectionFactory<T> theCollectionFactory,
                                                          OperationTracker theOperationTracker) {
        super(spillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, theOperationTracker);
        mAddressingSpaceDefaultFileWriter = new DefaultFileWriter(spillingBufferSize,
                                                                  mUseBigEndian,
                                                                  theMemoryContext.getMaxSpillingFileLength());
        mAddressingSpaceDefaultFileReader = new DefaultFileReader(spillingBufferSize, mUseBigEndian);
    }

    @Override
    protected void append(ElementAppender theElementAppender) throws IOException{
        boolean aSpillFailure = false;
        // Checking address room before touching data means a shortage is handled by spilling, or
        // by writing the element to disk, rather than by leaving an element in memory without an
        // address.
        boolean aHasAvailableAddressSpace = checkAvailableAddressSpace();
        if(!aHasAvailableAddressSpace){
            try{
                spillTapeToTheDisk();
                aHasAvailableAddressSpace = checkAvailableAddressSpace();
                aSpillFailure = !aHasAvailableAddressSpace;
            }catch(OutOfMemoryException theE){
                aSpillFailure = true;
            }
        }

        // On an empty chain both coordinates are 0, the start of the first block; they become the
        // address passed to writeDataAddressToAddressSpace.
        int aOffset = getDataChainOffset();
        int aBlockIndex = getDataBlockCurrentIndex();
        try {
            // Throwing here sends a failed address check through the same recovery path as a
            // data-area overflow.
            if(aSpillFailure){
                throw new OutOfMemoryException("Not enough memory");
            }

            theElementAppender.appendElement();
            writeDataAddressToAddressSpace(aBlockIndex, aOffset);
        } catch(OutOfMemoryException theE){
            boolean aIsMemoryEnoughForElement = false;
            // Rewinding to the saved coordinates drops any bytes the failed attempt wrote, so a
            // spill ends at the last complete element.
            mDataMemoryBlockChain.setCurrentBlock(aBlockIndex);
            mDataMemoryBlockChain.setCurrentBlockOffset(aOffset);
            // A retry is only worth trying when the address space has room; the coordinates are
            // read again because spilling resets the chain's memory parameters.
            if(aHasAvailableAddressSpace){
                spillTapeToTheDisk();
                try{
                    aOffset = getDataChainOffset();
                    aBlockIndex = getDataBlockCurrentIndex();
                    theElementAppender.appendElement();
                    writeDataAddressToAddressSpace(aBlockIndex, aOffset);
                    aIsMemoryEnoughForElement = true;
                }catch(OutOfMemoryException ee){
                    aIsMemoryEnoughForElement = false;
                }
            }
            // Fallback: the element goes to disk as a standalone blob, and the chain is reset to
            // block 0, offset 0. Only the total count grows, because nothing was kept in memory.
            if(!aIsMemoryEnoughForElement){
                logBlobSpilling();
                theElementAppender.spillElement();
                mDataMemoryBlockChain.setCurrentBlock(0);
                mDataMemoryBlockChain.setCurrentBlockOffset(0);
                mDataMemoryBlockChain.incrementTotalElementsCount();
                return;
            }
        }
        // Reached only when the element and its address were stored in memory, so both the total
        // count and the in-memory count grow.
        incrementElementsCount();
    }

    @Override
    public void dispose(int theId) {
        // The superclass closes the data handles and switches to the dummy tape first; then the
        // address-space handles are closed.
        super.dispose(theId);
        mAddressingSpaceDefaultFileWriter.close();
        mAddressingSpaceDefaultFileReader.close();
    }

    /**
     * There is room when at least 8 bytes, one long address, remain in the current block. For
     * example, with a 4096-byte block and offset 4090 only 6 bytes are left, so a new block is
     * requested. With no current block a block is always requested. The result is whether the
     * chain could supply one.
     */
    protected boolean checkAvailableAddressSpace(MemoryBlockChain theMemoryBlockChain) {

        MemoryBlock aMemoryBlock = theMemoryBlockChain.current();

        if (aMemoryBlock == null) {
            // no need to calculate if it's a first block or not because of the setCurrentBlock to the last block
            return obtainNextBlock(theMemoryBlockChain);
        } else {
            long aAvailableForBlock  = (mMemoryContext.getBlockSize() - theMemoryBlockChain.currentBlockOffset());
            return aAvailableForBlock >= 8l ? true : obtainNextBlock(theMemoryBlockChain);
        }
    }

    protected boolean obtainNextBlock(MemoryBlockChain theMemoryBlockChain) {
        return theMemoryBlockChain.obtainNext();
    }

    protected abstract boolean checkAvailableAddressSpace();

    /**
     * An empty chain reports block index 0, so the first element is addressed at block 0.
     */
    private int getDataBlockCurrentIndex() {
        return !mDataMemoryBlockChain.isEmpty() ? mDataMemoryBlockChain.currentIndex(): 0;
    }

    private int getDataChainOffset() {
        return !mDataMemoryBlockChain.isEmpty() ? mDataMemoryBlockChain.currentBlockOffset(): 0;
    }

    protected abstract void writeDataAddressToAddressSpace(int theBlockIndex, int theOffset)  throws IOException;
}
