/*
 * Exposes the output of an AggregatorAssembler as a tape iterator. reset0 wires the assembler to
 * the main segmented iterator and to this object as collector; the assembler then pushes each
 * finished element through collect, and next0 returns the last one collected. Each hasNext0 call
 * runs one assemble step. While a pass is active, the FileReader is pointed at the spilled file of
 * the current memory block chain. The reader is closed when assemble reports completion, and on
 * reset, close or dispose.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.assembler.AggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalHashTableTapeIterator;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

public final class AggregatorResultTapeIterator extends BaseConventionalTapeIterator<HashTableTapeElementInput>
                                                implements ConventionalHashTableTapeIterator, AggregatorOutputCollector {

    private boolean mIsActive;
    private final FileReader mDiskDataBlocksReader;
    private final AggregatorAssembler mAssembler;
    private final Supplier<MemoryBlockChain> mObjectSupplier;
    private final ConventionalSegmentedTapeIterator mAggregatorMainIterator;

    public AggregatorResultTapeIterator(final AggregatorAssembler theAssembler,
                                        final FileReader theDiskDataBlocksReader,
                                        final ConventionalSegmentedTapeIterator theAggregatorMainIterator,
                                        final Supplier<MemoryBlockChain> theMemoryBlockChainHolder) {
        mAssembler = theAssembler;
        mObjectSupplier = theMemoryBlockChainHolder;
        mDiskDataBlocksReader = theDiskDataBlocksReader;
        mAggregatorMainIterator = theAggregatorMainIterator;
    }

    @Override
    public boolean hasNext0() {
        // The first call of a pass opens the reader; the flag is cleared after a completed pass,
        // so a later hasNext0 starts a fresh one.
        if (!mIsActive) {
            openReader();
            mIsActive = true;
        }
        // A true result means assembly has finished, not that an element was produced; on false,
        // next0 returns whatever collect last stored.
        if (mAssembler.assemble()) {
            mIsActive = false;
            closeReader();
            return false;
        }
        return true;
    }

    @Override
    public HashTableTapeElementInput next0() {
        return mTapeElementInput;
    }

    @Override
    public void collect(final HashTableTapeElementInput theTapeElementInput) {
        mTapeElementInput = theTapeElementInput;
    }

    @Override
    public void reset0() {
        mIsActive = false;
        closeReader();
        mAssembler.resetTo(mAggregatorMainIterator, this);
    }

    @Override
    public void close0() throws IOException {
        mIsActive = false;
        closeReader();
        mAggregatorMainIterator.close();
    }

    @Override
    public void dispose0() {
        mIsActive = false;
        closeReader();
        mAggregatorMainIterator.dispose();
    }

    private void openReader() {
        // The chain is fetched from the supplier on every open, so its current spilled file is
        // used; with no spilled file the reader is given no input.
        final File aSpilledFile = mObjectSupplier.get().getSpilledFile();

        if (aSpilledFile != null) {
            try {
                mDiskDataBlocksReader.setInput(aSpilledFile);
            }
            catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }

    private void closeReader() {
        mDiskDataBlocksReader.close();
    }

}
