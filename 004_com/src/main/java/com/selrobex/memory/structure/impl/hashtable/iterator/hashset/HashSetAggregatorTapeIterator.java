/*
 * Iterates aggregator elements in memory for a hash set, always in unique-key mode. The base class
 * drives the walk and calls createElement with a data offset, a block index and a header flag.
 * createElement builds the element input from a factory created here. Uniqueness is forced on in
 * the constructor and stays on, since setUniquenessMode ignores its argument.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.hashset;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.iterator.memory.BaseAggregatorMemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;

import java.util.function.Supplier;

/**
 * Iterator over aggregator elements allocated on memory
 *
 */
public final class HashSetAggregatorTapeIterator extends BaseAggregatorMemoryTapeIterator {

    /**
     * Tape Element input factory for memory
     */
    private final HashTableTapeElementInputFactory mMemoryInputFactory;

    /**
     * Constructor
     */
    public HashSetAggregatorTapeIterator(final ConventionalOpenAddressingTable<MemoryBlock> theOpenAddressingTable,
                                         final PartitionsArea mAddressPartitions,
                                         final MemoryBlockAddressArea theOverFlowPartitionsArea,
                                         final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                                         final ConventionalHashTableContext theHashTableContext,
                                         final MemoryContext theMemoryContext) {
        super(theOpenAddressingTable, mAddressPartitions, theOverFlowPartitionsArea,
                theDataMemoryBlockChainHolder, theHashTableContext, theMemoryContext);
        mMemoryInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
        // Both the base flag and the factory are set to unique, so every input created here treats
        // keys as unique.
        isKeyUnique = true;
        mMemoryInputFactory.setUniquenessMode(true);
    }

    @Override
    protected HashTableTapeElementInput createElement(final int theDataBlockOffset, final int theDataBlockIndex,
                                                      final boolean theIsHeader) {
        // The header flag is set on the shared factory just before creation, so it applies to this
        // input only until the next call.
        mMemoryInputFactory.setElementHeader(theIsHeader);
        // The chain is fetched from the supplier on each call, so each new input reads the current
        // data chain.
        return mMemoryInputFactory.createMemoryInput(theDataMemoryBlockChainHolder.get(), theDataBlockOffset, theDataBlockIndex);
    }

    @Override
    public void setUniquenessMode(final boolean theKeyUniqueness) {
        // The argument is ignored on purpose of the code path: any request still leaves uniqueness
        // on.
        isKeyUnique = true;
        mMemoryInputFactory.setUniquenessMode(true);
    }

    @Override
    public void dispose() {
        // The base class is disposed first, then the factory this class owns.
        super.dispose();
        mMemoryInputFactory.dispose();
    }

}
