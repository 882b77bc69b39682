/*
 * Pools Aggregator instances per thread on top of a wrapped AggregatorFactory, adding the create
 * variant that takes key-count estimates. A reused aggregator has its partition count recalculated
 * from the estimated key count. A new one is built by the wrapped factory, which receives both
 * estimates. Release, plain create and dispose come from the pooled base class.
 */
package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.AggregatorFactory;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Aggregator;
import com.selrobex.memory.structure.OperationTracker;

public final class PooledAggregatorFactory extends BasePooledCollectionFactory<Aggregator, AggregatorFactory>
                                           implements AggregatorFactory {

    public PooledAggregatorFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final AggregatorFactory theAggregatorFactory, final int thePoolSize) {
        // Uses OperationTracker.DEFAULT as the tracker; the base class still passes it through
        // SpillingUtil.resolveTracker.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theAggregatorFactory, thePoolSize, OperationTracker.DEFAULT);
    }

    public PooledAggregatorFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final AggregatorFactory theAggregatorFactory, final int thePoolSize, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, thePoolSize, theAggregatorFactory, theOperationTracker);
    }

    @Override
    public Aggregator create(final CollectionFactory<Aggregator> theOriginFactory, final int theEstimatedKeysCount, final int theSKEstimatedKeysCount) {
        if (checkPooledCollection()) {
            Aggregator aAggregator = mLocalPool.get().remove();
            aAggregator.calculateDefaultPartitionCount(theEstimatedKeysCount);
            return aAggregator;
        } else {
            return mCollectionFactory.create(theOriginFactory, theEstimatedKeysCount, theSKEstimatedKeysCount);
        }
    }
}
