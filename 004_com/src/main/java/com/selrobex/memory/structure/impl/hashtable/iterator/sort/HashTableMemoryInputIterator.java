/*
 * Memory input iterator for tables that allow several elements per key, where each slot leads to a
 * chain of elements linked by address in the data memory block chain. The base class walks the
 * slots, and getDataInput yields the first element with its header. hasNextDataInput reads the
 * next link from that input, and getNextDataInput opens the linked element without a header. The
 * data factory runs with uniqueness mode turned off.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.openaddressing.OpenAddressingTable;

import java.util.function.Supplier;

/**
 * Memory input iterator wrapper around non-disk sources (memory blocks).
 */
public final class HashTableMemoryInputIterator extends BaseMemoryInputIterator {

    /**
     * Address loaded by hasNextDataInput and consumed by getNextDataInput, so the two must be
     * called in that order.
     */
    private long mNextElementAddress;

    /**
     * Input for the first element of the current slot; chain links are read from it.
     */
    private HashTableTapeElementInput mDataTapeElementInput;

    private final HashTableTapeElementInputFactory mDataTapeElementInputFactory;

    public HashTableMemoryInputIterator(final int theSlotSizeInBytes,
                                        final int theSlotSizeBitPosition,
                                        final ObjectSupplier<MemoryBlock> thePartitionHolder,
                                        final MemoryBlockAddressArea theOverFlowPartitionsArea,
                                        final MemoryContext theMemoryContext,
                                        final Supplier<MemoryBlockChain> theDataObjectSupplier,
                                        final OpenAddressingTable<MemoryBlock> theOpenAddressingLongKey) {
        super(theSlotSizeInBytes, theSlotSizeBitPosition, thePartitionHolder, theMemoryContext,
                theOverFlowPartitionsArea, theDataObjectSupplier, theOpenAddressingLongKey);
        mDataTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
        mDataTapeElementInputFactory.setUniquenessMode(false);
    }

    @Override
    protected HashTableTapeElementInput getMemoryDataInput(final long theElementAddress) {
        mDataTapeElementInputFactory.setElementHeader(true);
        mDataTapeElementInput = mDataTapeElementInputFactory
                .createMemoryInput(mMemoryContext, mDataObjectSupplier.get(), theElementAddress);
        return mDataTapeElementInput;
    }

    @Override
    public boolean hasNextDataInput() {
        // Requires getDataInput first, because reset leaves mDataTapeElementInput null; a returned
        // address of -1 ends the chain.
        mNextElementAddress = mDataTapeElementInput.readNextElementAddress();
        // -1 marks the end of the element chain
        return mNextElementAddress != -1L;
    }

    @Override
    public HashTableTapeElementInput getNextDataInput() {
        if (mDataTapeElementInput == null) {
            return null;
        }
        // Linked elements are read without the header that the first element carries.
        mDataTapeElementInputFactory.setElementHeader(false);
        return mDataTapeElementInputFactory.createMemoryInput(mMemoryContext, mDataObjectSupplier.get(), mNextElementAddress);
    }

    @Override
    public void reset() {
        super.reset();
        mDataTapeElementInput = null;
    }

    @Override
    public void dispose() {
        // Base dispose runs first, then the data factory owned by this class is disposed.
        super.dispose();
        mDataTapeElementInputFactory.dispose();
    }
}
