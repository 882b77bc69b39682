/*
 * Factory for spilling long queues: each create call builds a new LongQueueImpl from the settings
 * held by the base factory, and passes along the origin factory it was given.
 */
package com.selrobex.memory.structure.impl.queue;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.LongQueueFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongQueue;
import com.selrobex.memory.structure.OperationTracker;

/**
 * Default Long Queue Factory
 */
public final class DefaultLongQueueFactory extends BaseCollectionFactory<LongQueue> implements LongQueueFactory {

    public DefaultLongQueueFactory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        // Without an explicit tracker, OperationTracker.DEFAULT is used.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, OperationTracker.DEFAULT);
    }

    public DefaultLongQueueFactory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LongQueue create(CollectionFactory<LongQueue> theOriginFactory) {
        // A new LongQueueImpl on every call, all sharing this factory's buffer size, memory
        // context, memory strategy and tracker.
        return new LongQueueImpl(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, theOriginFactory, mOperationTracker);
    }
}
