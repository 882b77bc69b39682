/*
 * Concrete assembler over the main tape alone. hasNextIterator reports no second iterator, so each
 * segment's stream ends with its main elements and folds never involve a dependent tape.
 */
package com.selrobex.memory.structure.impl.aggregator.assembler;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;

import java.util.function.Supplier;

public final class SingleIteratorAggregatorAssembler
        extends BaseConventionalAggregatorAssembler {

    public SingleIteratorAggregatorAssembler(final MemoryContext aMemoryContext,
                                             Supplier<MemoryBlockChain> aMemoryBlockChainObjectSupplier) {
        super(aMemoryContext, aMemoryBlockChainObjectSupplier);
    }

    @Override
    protected boolean hasNextIterator() {
        return false;
    }
}
