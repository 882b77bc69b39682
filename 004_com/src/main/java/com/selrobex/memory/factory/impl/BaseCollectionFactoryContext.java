/*
 * Holds the four settings every factory in a context is built from: spilling buffer size, memory
 * context, memory-type usage strategy and operation tracker. Subclasses read these protected
 * fields when they create their factories, so the fields must be assigned before any factory is
 * made.
 */
package com.selrobex.memory.factory.impl;

import com.selrobex.memory.factory.CollectionFactoryContext;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.SpillingUtil;

abstract class BaseCollectionFactoryContext implements CollectionFactoryContext {

    protected final int mSpillingBufferSize;
    protected final MemoryContext mMemoryContext;
    protected final OperationTracker mOperationTracker;
    protected final MemoryTypeUsageStrategy mMemoryTypeUsageStrategy;

    BaseCollectionFactoryContext(int theSpillingBufferSize, MemoryContext theMemoryContext,
                                        MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {
        mMemoryContext = theMemoryContext;
        mSpillingBufferSize = theSpillingBufferSize;
        mMemoryTypeUsageStrategy = theMemoryTypeUsageStrategy;
        // The tracker is stored as returned by SpillingUtil.resolveTracker, not as passed in, and
        // every factory built by a subclass gets that resolved value.
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
    }
}
