/*
 * Pools HashSet instances per thread on top of a wrapped HashSetFactory and adds the create
 * variant that takes an estimated key count. A set taken from the pool is resized in place through
 * calculateDefaultPartitionCount before it is returned. When the pool is empty, the wrapped
 * factory builds a new set. Release and dispose come from the pooled base class.
 */
package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.HashSetFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.HashSet;
import com.selrobex.memory.structure.OperationTracker;

public final class PooledHashSetFactory extends BasePooledCollectionFactory<HashSet, HashSetFactory>
                                        implements HashSetFactory {

    public PooledHashSetFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final HashSetFactory theHashSetFactory, final int thePoolSize) {
        // Uses OperationTracker.DEFAULT, which the base class resolves through
        // SpillingUtil.resolveTracker.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theHashSetFactory, thePoolSize, OperationTracker.DEFAULT);
    }

    public PooledHashSetFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final HashSetFactory theHashSetFactory, final int thePoolSize, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, thePoolSize, theHashSetFactory, theOperationTracker);
    }

    @Override
    public HashSet create(final CollectionFactory<HashSet> theOriginFactory, final int theEstimatedKeysCount) {
        if (checkPooledCollection()) {
            HashSet aHashSet = mLocalPool.get().remove();
            aHashSet.calculateDefaultPartitionCount(theEstimatedKeysCount);
            return aHashSet;
        } else {
            return mCollectionFactory.create(theOriginFactory, theEstimatedKeysCount);
        }
    }
}
