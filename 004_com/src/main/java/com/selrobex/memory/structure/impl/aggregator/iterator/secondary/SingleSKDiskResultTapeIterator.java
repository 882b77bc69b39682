/*
 * Adds file handling to the single-segment iterator when source data has been spilled to disk. The
 * first hasNext0 of a pass points mDiskDataBlocksReader at the spilled file of the current memory
 * block chain. The reader is closed when iteration reports no more elements, and again on reset,
 * close or dispose. The assembling, collecting and aggregating logic is all inherited.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator.secondary;

import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ConventionalAggregator;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.aggregator.AggregationPolicy;
import com.selrobex.memory.structure.impl.aggregator.assembler.AggregatorAssembler;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

/**
 *
 * Such iterator reads segments from one place and use shared reader between aggregators.
 *
 */
public final class SingleSKDiskResultTapeIterator extends SingleSKResultTapeIterator {

    /**
     * Guards against reopening within one pass; it is cleared only by closeReader.
     */
    private boolean mIsReaderOpened;

    private final DefaultFileReader mDiskDataBlocksReader;
    private final Supplier<MemoryBlockChain> mMemoryDataObjectSupplier;

    public SingleSKDiskResultTapeIterator(MemoryContext theMemoryContext,
                                          AggregatorAssembler theAssembler,
                                          ConventionalAggregator theAggregator,
                                          DefaultFileReader theDiskDataBlocksReader,
                                          ConventionalSegmentedTapeIterator theAggregatorMainIterator,
                                          Supplier<MemoryBlockChain> theDataObjectSupplier,
                                          ObjectSupplier<AggregationPolicy> thePolicyObjectSupplier,
                                          MemoryBlockChainFactory theMemoryBlockChainFactory) {

        super(theMemoryContext, theAssembler, theAggregator, theAggregatorMainIterator,
                thePolicyObjectSupplier,
                new DefaultHashTableTapeElementInputFactory(theMemoryContext,
                        theMemoryBlockChainFactory));

        mDiskDataBlocksReader = theDiskDataBlocksReader;
        mMemoryDataObjectSupplier = theDataObjectSupplier;
    }

    @Override
    public boolean hasNext0() {

        // Opening happens lazily on the first check, not in the constructor, so the spilled file
        // is looked up when iteration actually starts.
        checkFileOpened();

        if (super.hasNext0()) {
            return true;
        }

        // The flag stays true here, so later hasNext0 calls in the same pass do not reopen the
        // file; reset0 is needed for that.
        mDiskDataBlocksReader.close();
        return false;
    }

    @Override
    public void reset0() {
        // The reader is closed after the parent reset has re-armed the assembler.
        super.reset0();
        closeReader();
    }

    private void closeReader() {
        mIsReaderOpened = false;
        mDiskDataBlocksReader.close();
    }

    @Override
    public void close0() throws IOException {
        super.close0();
        closeReader();
    }

    @Override
    public void dispose0() {
        super.dispose0();
        closeReader();
    }

    private void checkFileOpened() {
        if (!mIsReaderOpened) {

            openFileReader();

            mIsReaderOpened = true;
        }
    }

    private void openFileReader() {

        // The supplier is queried on every open, so the current chain's spilled file is used. When
        // it returns no file, the reader is left without input.
        final File aFile = mMemoryDataObjectSupplier.get().getSpilledFile();

        if (aFile != null) {
            try {
                mDiskDataBlocksReader.setInput(aFile);
            } catch (IOException theE) {
                // IOException is wrapped unchecked because hasNext0 declares no checked
                // exceptions.
                throw new RuntimeException(theE);
            }
        }

    }
}
