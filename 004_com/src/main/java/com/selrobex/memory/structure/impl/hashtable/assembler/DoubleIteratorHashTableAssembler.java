/*
 * Builds a hash-table assembler on the double-iterator aggregator base, fixing key uniqueness when
 * it is constructed and refusing any later change to it.
 */
package com.selrobex.memory.structure.impl.hashtable.assembler;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.assembler.BaseDoubleIteratorAggregatorAssembler;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.util.function.Supplier;

public final class DoubleIteratorHashTableAssembler extends BaseDoubleIteratorAggregatorAssembler {
    public DoubleIteratorHashTableAssembler(ConventionalHashTableContext theHashTableContext,
                                            PartitionsArea thePartitions,
                                            MemoryContext theMemoryContext,
                                            ConventionalSegmentedTapeIterator theDependentIterator,
                                            Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier,
                                            boolean theKeyUnique) {
        super(theHashTableContext, thePartitions, theMemoryContext, theDependentIterator, theMemoryBlockChainObjectSupplier);
        // The assembler's own uniqueness flag is always set to true here; the theKeyUnique
        // argument reaches only the tape element input factory on the next line.
        mKeysUniqueness = true;
        mHashTableTapeElementInputFactory.setUniquenessMode(theKeyUnique);
    }

    @Override
    public void aggregateUniqueKeys(boolean theKeysUniqueness) {
        // Uniqueness is decided once, in the constructor, so any call here fails with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("unsupported");
    }
}
