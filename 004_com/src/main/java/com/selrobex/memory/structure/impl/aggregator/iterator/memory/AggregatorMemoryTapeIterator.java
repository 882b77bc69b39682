/*
 * Memory-side aggregator iterator that builds each record as a view over the data memory block
 * chain and follows a segment's in-memory element chain. The base locates the segment's head
 * element. Each hasNext0 call then creates an input at the current address and reads the next
 * element's address from it. Only the first element of a segment is built as a header, and the
 * uniqueness mode is passed to the factory for every element.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator.memory;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;

import java.util.function.Supplier;

public class AggregatorMemoryTapeIterator extends BaseAggregatorMemoryTapeIterator {

    /**
     * Kept apart from the base's mTapeElementInputFactory, which the base uses to read segment
     * record counts.
     */
    protected final HashTableTapeElementInputFactory mMemoryInputFactory;

    public AggregatorMemoryTapeIterator(final ConventionalOpenAddressingTable<MemoryBlock> theOpenAddressingTable,
                                        final PartitionsArea theAddressPartitions,
                                        final MemoryBlockAddressArea theOverFlowPartitionsArea,
                                        final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                                        final ConventionalHashTableContext theHashTableContext,
                                        final MemoryContext theMemoryContext) {
        super(theOpenAddressingTable, theAddressPartitions, theOverFlowPartitionsArea, theDataMemoryBlockChainHolder, theHashTableContext, theMemoryContext);
        mMemoryInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
    }

    @Override
    public boolean hasNext0() {
        if (!super.hasNext0()) {
            return false;
        }
        // The chain moves on one element per hasNext0 call, so calling hasNext0 twice without
        // next0 drops an element; the chain ends when this address is -1, which the base's
        // hasNext0 checks.
        mElementAddress = mTapeElementInput.readNextElementAddress();
        mIsHeader = false;
        return true;
    }

    @Override
    protected HashTableTapeElementInput createElement(final int theDataBlockOffset, final int theDataBlockIndex, final boolean theIsHeader) {
        // Both flags are set before every creation, because the factory is reused across calls and
        // the header flag changes after a segment's first element.
        mMemoryInputFactory.setUniquenessMode(isKeyUnique);
        mMemoryInputFactory.setElementHeader(theIsHeader);
        return mMemoryInputFactory.createMemoryInput(theDataMemoryBlockChainHolder.get(), theDataBlockOffset, theDataBlockIndex);

    }

    @Override
    public void reset0() {
        super.reset0();
        mMemoryInputFactory.reset();
    }

    @Override
    public void setUniquenessMode(final boolean theKeyUniqueness) {
        isKeyUnique = theKeyUniqueness;
        mMemoryInputFactory.setUniquenessMode(theKeyUniqueness);
    }

    @Override
    public void dispose0() {
        super.dispose0();
        mMemoryInputFactory.dispose();
    }
}
