/*
 * Concrete paired-iterator assembler that adds no behaviour of its own. Streaming, segment pairing
 * through the hash-table context, and in-place folding of main and dependent values all come from
 * BaseDoubleIteratorAggregatorAssembler.
 */
package com.selrobex.memory.structure.impl.aggregator.assembler;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.util.function.Supplier;

public final class DoubleIteratorAggregatorAssembler
        extends BaseDoubleIteratorAggregatorAssembler {

    /**
     * The dependent iterator given here is disposed along with this assembler.
     */
    public DoubleIteratorAggregatorAssembler(final ConventionalHashTableContext aHashTableContext,
                                             final PartitionsArea aPartitions,
                                             final MemoryContext aMemoryContext,
                                             final ConventionalSegmentedTapeIterator aDependentIterator,
                                             Supplier<MemoryBlockChain> aMemoryBlockChainObjectSupplier) {
        super(aHashTableContext, aPartitions, aMemoryContext, aDependentIterator, aMemoryBlockChainObjectSupplier);
    }
}
