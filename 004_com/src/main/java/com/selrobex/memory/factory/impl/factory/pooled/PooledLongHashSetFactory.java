/*
 * Pools LongHashSet instances per thread on top of a wrapped LongHashSetFactory and adds the
 * create variant that takes an estimated key count. Reused sets are resized through
 * calculatePartitionCount, not the calculateDefaultPartitionCount used by the other hash-based
 * pooled factories. New sets come from the wrapped factory. The class is not final.
 */
package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.LongHashSetFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongHashSet;
import com.selrobex.memory.structure.OperationTracker;

public class PooledLongHashSetFactory extends BasePooledCollectionFactory<LongHashSet, LongHashSetFactory>
                                      implements LongHashSetFactory {

    public PooledLongHashSetFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final LongHashSetFactory theHashSetFactory, final int thePoolSize) {
        // Uses OperationTracker.DEFAULT, which the base class resolves through
        // SpillingUtil.resolveTracker.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theHashSetFactory, thePoolSize, OperationTracker.DEFAULT);
    }

    public PooledLongHashSetFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final LongHashSetFactory theHashSetFactory, final int thePoolSize, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, thePoolSize, theHashSetFactory, theOperationTracker);
    }

    @Override
    public LongHashSet create(final CollectionFactory<LongHashSet> theOriginFactory, final int theEstimatedKeysCount) {
        if (checkPooledCollection()) {
            LongHashSet aHashSet = mLocalPool.get().remove();
            aHashSet.calculatePartitionCount(theEstimatedKeysCount);
            return aHashSet;
        } else {
            return mCollectionFactory.create(theOriginFactory, theEstimatedKeysCount);
        }
    }
}
