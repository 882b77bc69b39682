package com.selrobex.memory.structure.impl.array;

import com.selrobex.memory.factory.ArrayFactory;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.OperationTracker;

/**
 * Default implementation of the array factory.
 */
public final class DefaultArrayFactory extends BaseCollectionFactory<Array> implements ArrayFactory {

    /**
     * Constructor.
     * @param theSpillingBufferSize the size of spilling buffer
     * @param theMemoryContext the memory context
     * @param theMemoryTypeUsageStrategy the memory type strategy
     */
    public DefaultArrayFactory(int theSpillingBufferSize,
                               MemoryContext theMemoryContext,
                               MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        // Falls back to OperationTracker.DEFAULT when the caller supplies no tracker.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, OperationTracker.DEFAULT);
    }

    /**
     * Constructor.
     * @param theSpillingBufferSize the size of spilling buffer
     * @param theMemoryContext the memory context
     * @param theMemoryTypeUsageStrategy the memory type strategy
     * @param theOperationTracker the operation tracker
     */
    public DefaultArrayFactory(int theSpillingBufferSize,
                               MemoryContext theMemoryContext,
                               MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                               OperationTracker theOperationTracker) {
        // The spill size, memory context, usage strategy and tracker are kept by the base class
        // and handed to every array this factory creates.
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
    }

    /**
     * Each call builds a new array from the factory's stored settings and records theOriginFactory
     * as the factory it came from.
     */
    @Override
    public Array create(CollectionFactory<Array> theOriginFactory) {
        return new DefaultArrayImpl(mSpillingBufferSize,
                                    mMemoryContext,
                                    mMemoryTypeUsageStrategy,
                                    theOriginFactory,
                                    mOperationTracker);
    }
}
