package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.SortableArrayFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.sort.SortableArray;

/**
 * Pooled variant for SortableArray, built on the inherited per-thread pool: released arrays are kept
 * for reuse, new ones come from the wrapped factory.
 */
public final class PooledSortableArrayFactory extends BasePooledCollectionFactory<SortableArray, SortableArrayFactory>
                                      implements SortableArrayFactory {

    public PooledSortableArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final SortableArrayFactory theSortableArrayFactory, final int thePoolSize) {
        // Same as the full constructor, with OperationTracker.DEFAULT as the tracker.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theSortableArrayFactory, thePoolSize, OperationTracker.DEFAULT);
    }

    public PooledSortableArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final SortableArrayFactory theSortableArrayFactory, final int thePoolSize, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, thePoolSize, theSortableArrayFactory, theOperationTracker);
    }
}
