/*
 * Factory for spilling long deques: each create call builds a new LongDequeImpl from the settings
 * held by the base factory, and passes along the origin factory it was given.
 */
package com.selrobex.memory.structure.impl.queue;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.LongDequeueFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongDeque;
import com.selrobex.memory.structure.OperationTracker;

/**
 * Default Long Dequeue Factory
 */
public final class DefaultLongDequeueFactory extends BaseCollectionFactory<LongDeque> implements LongDequeueFactory {

    public DefaultLongDequeueFactory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        // Without an explicit tracker, OperationTracker.DEFAULT is used.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, OperationTracker.DEFAULT);
    }

    public DefaultLongDequeueFactory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public LongDeque create(CollectionFactory<LongDeque> theOriginFactory) {
        // A new LongDequeImpl on every call, all sharing this factory's buffer size, memory
        // context, memory strategy and tracker.
        return new LongDequeImpl(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, theOriginFactory, mOperationTracker);
    }
}
