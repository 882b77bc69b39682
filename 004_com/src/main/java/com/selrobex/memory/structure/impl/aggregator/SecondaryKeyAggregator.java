/*
 * Lets an aggregator take over data blocks and partitions that were filled elsewhere, then
 * configure how it aggregates. The base class is built with two constructor arguments passed as
 * null. acceptPKMemory moves storage in from a source. setAggregationPolicy then sets the functor,
 * the assemblers and the unique-key mode from one policy.
 */
package com.selrobex.memory.structure.impl.aggregator;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;

final class SecondaryKeyAggregator extends BaseConventionalAggregator {

    SecondaryKeyAggregator(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                           final int thePartitionCount, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, thePartitionCount, theMemoryTypeUsageStrategy, null, null, theOperationTracker);
    }

    @Override
    public TapeIterator getTapeIterator(final boolean theDump) {
        // the dump flag is ignored; always uses the iterator of the base class
        return super.getTapeIterator();
    }

    private void setAssemblerAggregationPolicy(final AggregationPolicy theAggregationPolicy) {
        mAssembler.setAggregationPolicy(theAggregationPolicy);
        mBlobAssembler.setAggregationPolicy(theAggregationPolicy);
    }

    /**
     * The steps run in a fixed order: first the source chain's blocks join this data chain, then
     * each source partition block is reset in the hash tape, and last the source partition storage
     * is migrated into this partitions area, which is then reset.
     */
    void acceptPKMemory(final MemoryBlockChain theSourceMemoryBlockChain, final PartitionsArea theSourcePartitions) {
        mDataMemoryBlockChain.migrate(theSourceMemoryBlockChain);
        for (MemoryBlock aSourcePartition : theSourcePartitions) {
            mMemoryHashTape.resetPartition(aSourcePartition);
        }
        mPartitionsArea.get().migrate(theSourcePartitions.get());
        mPartitionsArea.reset();
    }

    void setAggregationPolicy(final AggregationPolicy theAggregationPolicy) {
        // Only the policy's first entry supplies the functor, value position and unique-key flag,
        // while both assemblers receive the whole policy.
        setFunctor(theAggregationPolicy.get(0).getFunctor(), theAggregationPolicy.get(0).getValuePosition());
        setAssemblerAggregationPolicy(theAggregationPolicy);
        aggregateUniqueKeys(theAggregationPolicy.get(0).isKeyUnique());
    }

}
