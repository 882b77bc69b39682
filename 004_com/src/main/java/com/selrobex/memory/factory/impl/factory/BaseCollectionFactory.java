/*
 * Holds the configuration shared by the collection factories: spilling buffer size, memory
 * context, memory-type usage strategy and an operation tracker, all kept in protected final fields
 * that subclasses read directly. The tracker is stored as returned by SpillingUtil.resolveTracker,
 * not as passed in. Releasing a collection has no effect at this level.
 */
package com.selrobex.memory.factory.impl.factory;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.SpillingUtil;

public abstract class BaseCollectionFactory<T extends Collection> implements CollectionFactory<T> {

    protected final OperationTracker mOperationTracker;

    protected final MemoryContext mMemoryContext;

    protected final MemoryTypeUsageStrategy mMemoryTypeUsageStrategy;

    protected final int mSpillingBufferSize;

    protected BaseCollectionFactory(final int theSpillingBufferSize,
                                    final MemoryContext theMemoryContext,
                                    final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                    final OperationTracker theOperationTracker) {
        mMemoryContext = theMemoryContext;
        mSpillingBufferSize = theSpillingBufferSize;
        mMemoryTypeUsageStrategy = theMemoryTypeUsageStrategy;
        // Subclasses see the tracker that SpillingUtil.resolveTracker returns, so code that needs
        // the tracker must read mOperationTracker rather than keep the constructor argument.
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
    }

    /**
     * Nothing is kept or freed here, so calling this is always harmless; the pooled subclasses
     * override it to recycle instances.
     */
    @Override
    public void releaseCollection(T theCollection) {
        // do nothing
    }
}
