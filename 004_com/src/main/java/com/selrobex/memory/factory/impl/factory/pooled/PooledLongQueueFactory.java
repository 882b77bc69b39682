/*
 * Pools LongQueue instances per thread on top of a wrapped LongQueueFactory. Queues released on a
 * thread are reused by that thread in release order, up to the pool size, and otherwise the
 * wrapped factory creates them. The create method restates the base class logic for the LongQueue
 * type, and release and dispose are inherited.
 */
package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.LongQueueFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongQueue;
import com.selrobex.memory.structure.OperationTracker;

public final class PooledLongQueueFactory extends BasePooledCollectionFactory<LongQueue, LongQueueFactory>
                                          implements LongQueueFactory {

    public PooledLongQueueFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final LongQueueFactory theHashSetFactory, final int thePoolSize) {
        // Uses OperationTracker.DEFAULT; the wrapped factory comes before the pool size here, the
        // reverse of the superclass constructor order.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theHashSetFactory, thePoolSize, OperationTracker.DEFAULT);
    }

    public PooledLongQueueFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final LongQueueFactory theHashSetFactory, final int thePoolSize, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, thePoolSize, theHashSetFactory, theOperationTracker);
    }

    @Override
    public LongQueue create(final CollectionFactory<LongQueue> theOriginFactory) {
        if (checkPooledCollection()) {
            return mLocalPool.get().remove();
        } else {
            return mCollectionFactory.create(theOriginFactory);
        }
    }
}
