/*
 * Memory input iterator for unique-key tables, where the element address in each slot yields a
 * single data input over the data memory block chain. The base class supplies the slot walk, and
 * this class only builds the data input, using a factory in uniqueness mode with the element
 * header enabled. hasNextDataInput is not overridden, so the interface default returns false and
 * no further data inputs follow the first.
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
 * <p>
 * It's designed to work with hash table which supports only unique keys mode,
 * once there's only one element for a key stored in memory block chain.
 */
public final class HashSetMemoryInputIterator extends BaseMemoryInputIterator {

    /**
     * Last data input handed out; cleared on reset.
     */
    private HashTableTapeElementInput mDataTapeElementInput;

    private final HashTableTapeElementInputFactory mDataTapeElementInputFactory;

    public HashSetMemoryInputIterator(final int theSlotSizeInBytes,
                                      final int theSlotSizeBitPosition,
                                      final ObjectSupplier<MemoryBlock> thePartitionHolder,
                                      final MemoryBlockAddressArea theOverFlowPartitionsArea,
                                      final MemoryContext theMemoryContext,
                                      final Supplier<MemoryBlockChain> theDataObjectSupplier,
                                      final OpenAddressingTable<MemoryBlock> theOpenAddressingLongKey) {
        super(theSlotSizeInBytes, theSlotSizeBitPosition, thePartitionHolder, theMemoryContext,
                theOverFlowPartitionsArea, theDataObjectSupplier, theOpenAddressingLongKey);
        mDataTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
        mDataTapeElementInputFactory.setUniquenessMode(true);
    }

    @Override
    protected HashTableTapeElementInput getMemoryDataInput(final long theElementAddress) {
        // The element at this address is read together with its header.
        mDataTapeElementInputFactory.setElementHeader(true);
        mDataTapeElementInput = mDataTapeElementInputFactory
                .createMemoryInput(mMemoryContext, mDataObjectSupplier.get(), theElementAddress);
        return mDataTapeElementInput;
    }

    @Override
    public void reset() {
        // The base reset runs first, so partition blocks and cursors are rebuilt before the last
        // data input is dropped.
        super.reset();
        mDataTapeElementInput = null;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Base dispose runs first, then the separate data factory owned by this class is disposed.
        mDataTapeElementInputFactory.dispose();
    }
}
