/*
 * Merges blob values lazily. When a segment has dependent elements, nothing is merged in memory; a
 * BlobElementsMerger is emitted instead and streams the merge when the collector writes it out.
 */
package com.selrobex.memory.structure.impl.aggregator.assembler;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.accessor.BlobElementsMerger;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.util.function.Supplier;

public final class BlobAggregatorAssembler extends BaseDoubleIteratorAggregatorAssembler {

    private final BlobElementsMerger mBlobElementsMerger;

    public BlobAggregatorAssembler(ConventionalHashTableContext theHashTableContext, PartitionsArea thePartitionsArea,
                                   MemoryContext theMemoryContext, ConventionalSegmentedTapeIterator theElementsIterator,
                                   Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier) {
        super(theHashTableContext, thePartitionsArea, theMemoryContext, theElementsIterator, theMemoryBlockChainObjectSupplier);
        this.mBlobElementsMerger = new BlobElementsMerger(theMemoryContext);
    }

    @Override
    public void aggregateUniqueKeys(boolean theKeysUniqueness) {
        // Sets only the factory's uniqueness mode; unlike the parent, it leaves the dependent
        // iterator's mode as it was.
        super.aggregateUniqueKeys0(theKeysUniqueness);
    }

    @Override
    protected void calculate() {
        if (!mDependentIterator.hasNext()) {
            mOutputCollector.collect(mMainAggregationIterator.current());
            return;
        }

        // Merges only the main segment's first element with one dependent element. The same merger
        // object is reused, so each call replaces the inputs held for the previous segment.
        mBlobElementsMerger.setElements(this.mMainAggregationIterator.current(), this.mDependentIterator.next(), this.mFunctor, this.mValuePosition);
        mOutputCollector.collect(mBlobElementsMerger);
    }
}
