/*
 * Reads the elements stored in the spilled file of the current memory block chain, through a disk
 * multi-input iterator driven on input 0. The file is opened lazily on the first hasNext0 after
 * construction, reset or close. reset0, close0 and dispose0 close it again, so each pass fetches
 * the chain from the supplier anew. The instance counts itself in the shared iterator counter
 * until dispose0.
 */
package com.selrobex.memory.structure.impl.array.iterator;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.GenericDiskMultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Disk iterator.
 */
public final class DiskTapeIterator extends BaseConventionalTapeIterator {

    /**
     * Disk data blocks reader.
     */
    private final FileReader mDiskDataBlocksReader;
    /**
     * Multi input iterator.
     */
    private final ConventionalMultiInputIterator mDiskInputIterator;
    /**
     * The supplier of the data memory block chain.
     */
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainHolder;
    /**
     * The counter of currently active iterators.
     */
    private final AtomicInteger mIteratorCounter;
    /**
     * Whether the file reader has been opened.
     */
    private boolean mIsActive;

    /**
     * Constructor.
     * @param theDiskDataBlocksReader the data blocks reader
     * @param theMemoryBlockChainFactory the memory block chain factory
     * @param theDataMemoryBlockChainHolder the memory block chain holder
     * @param theMemoryContext the memory context
     * @param theIteratorCounter the iterator counter
     */
    public DiskTapeIterator(FileReader theDiskDataBlocksReader, MemoryBlockChainFactory theMemoryBlockChainFactory,
                              Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder, MemoryContext theMemoryContext,
                              AtomicInteger theIteratorCounter) {
        mIteratorCounter = theIteratorCounter;
        mIsActive = false;
        mDiskDataBlocksReader = theDiskDataBlocksReader;
        mDataMemoryBlockChainHolder = theDataMemoryBlockChainHolder;
        mDiskInputIterator = new GenericDiskMultiInputIterator(theMemoryBlockChainFactory, theDiskDataBlocksReader, theMemoryContext);
        theIteratorCounter.incrementAndGet();
    }

    @Override
    protected boolean hasNext0() {
        // The activation flag makes the reader get its input once per pass rather than on every
        // element.
        if (!mIsActive) {
            activate();
        }
        // Only input index 0 is used. A found element is cached for next0, which returns it
        // without advancing.
        if (mDiskInputIterator.next(0)) {
            mTapeElementInput = mDiskInputIterator.getInput(0);
            return true;
        }
        return false;
    }

    @Override
    protected TapeElementInput next0() {
        return mTapeElementInput;
    }

    @Override
    protected void reset0() {
        // Clearing the flag makes the next hasNext0 reopen the reader on whatever spilled file the
        // supplier's chain holds at that time.
        mIsActive = false;
        mDiskInputIterator.reset();
        closeFileReader();
    }

    @Override
    protected void close0() throws IOException {
        closeFileReader();
        mIsActive = false;
    }

    @Override
    protected void dispose0() {
        closeFileReader();
        mIsActive = false;
        // Unlike close0, dispose0 also releases the multi-input iterator and removes this iterator
        // from the counter.
        mDiskInputIterator.dispose();
        mIteratorCounter.decrementAndGet();
    }

    private void activate() {
        openFileReader();
        mIsActive = true;
    }

    private void openFileReader() {
        try {
            // openFileReader declares no checked exception, so the IOException is passed to
            // Utilities.rethrow and the value it returns is thrown.
            mDiskDataBlocksReader.setInput(mDataMemoryBlockChainHolder.get().getSpilledFile());
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    private void closeFileReader() {
        mDiskDataBlocksReader.close();
    }
}
