/*
 * A paired-iterator assembler whose functor path merges instead of folding in memory. Rather than
 * writing into a dependent element, it hands the main iterator's current element, the next
 * dependent element, the functor and the value position to a BlobElementsMerger, and collects the
 * merger itself.
 */
package com.selrobex.memory.structure.impl.aggregator.assembler;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.accessor.BlobElementsMerger;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.util.function.Supplier;

public final class BlobAggregatorAssembler
        extends BaseDoubleIteratorAggregatorAssembler {
    private final BlobElementsMerger mBlobElementsMerger;

    public BlobAggregatorAssembler(final ConventionalHashTableContext aHashTableContext,
                                   final PartitionsArea aPartitionsArea,
                                   final MemoryContext aMemoryContext,
                                   final ConventionalSegmentedTapeIterator aElementsIterator,
                                   Supplier<MemoryBlockChain> aMemoryBlockChainObjectSupplier) {
        super(aHashTableContext, aPartitionsArea, aMemoryContext, aElementsIterator, aMemoryBlockChainObjectSupplier);
        mBlobElementsMerger = new BlobElementsMerger(aMemoryContext);
    }

    /**
     * Sets uniqueness only on this assembler's own factory; the dependent iterator's mode is left
     * as it is.
     */
    @Override
    public void aggregateUniqueKeys(final boolean aUniqueness) {
        super.aggregateUniqueKeys0(aUniqueness);
    }

    @Override
    protected void calculateElementIterator() {
        // Only one dependent element is passed per segment. The merger instance is shared across
        // calls, so each collect receives the elements set just before it.
        mBlobElementsMerger.setElements(mMainAggregationIterator.current(), mDependentIterator.next(), mFunctor, mValuePosition);
        mOutputCollector.collect(mBlobElementsMerger);
    }
}
