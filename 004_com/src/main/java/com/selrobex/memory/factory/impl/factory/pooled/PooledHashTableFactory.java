/*
 * Pools HashTable instances per thread on top of a wrapped HashTableFactory and adds the create
 * variant that takes an estimated key count. A pooled table is reused after its partition count is
 * recomputed from that estimate. When the calling thread's pool is empty, the wrapped factory
 * builds a new table. Release and dispose come from the pooled base class.
 */
package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.HashTableFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.HashTable;
import com.selrobex.memory.structure.OperationTracker;

public final class PooledHashTableFactory extends BasePooledCollectionFactory<HashTable, HashTableFactory>
                                        implements HashTableFactory {

    public PooledHashTableFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final HashTableFactory theHashTableFactory, final int thePoolSize) {
        // Uses OperationTracker.DEFAULT, which the base class resolves through
        // SpillingUtil.resolveTracker.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theHashTableFactory, thePoolSize, OperationTracker.DEFAULT);
    }

    public PooledHashTableFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final HashTableFactory theHashTableFactory, final int thePoolSize, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, thePoolSize, theHashTableFactory, theOperationTracker);
    }

    @Override
    public HashTable create(final CollectionFactory<HashTable> theOriginFactory, final int theEstimatedKeysCount) {
        if (checkPooledCollection()) {
            HashTable aHashTable = mLocalPool.get().remove();
            aHashTable.calculateDefaultPartitionCount(theEstimatedKeysCount);
            return aHashTable;
        } else {
            return mCollectionFactory.create(theOriginFactory, theEstimatedKeysCount);
        }
    }
}
