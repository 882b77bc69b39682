package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.TripleLongSortableArrayFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.sort.TripleLongSortableArray;

/**
 * Pooled variant for TripleLongSortableArray, built on the inherited per-thread pool: released arrays are kept
 * for reuse, new ones come from the wrapped factory.
 */
public final class PooledTripleLongSortableArrayFactory extends BasePooledCollectionFactory<TripleLongSortableArray, TripleLongSortableArrayFactory>
                                      implements TripleLongSortableArrayFactory {

    public PooledTripleLongSortableArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final TripleLongSortableArrayFactory theSortableArrayFactory, final int thePoolSize) {
        // Same as the full constructor, with OperationTracker.DEFAULT as the tracker.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theSortableArrayFactory, thePoolSize, OperationTracker.DEFAULT);
    }

    public PooledTripleLongSortableArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final TripleLongSortableArrayFactory theSortableArrayFactory, final int thePoolSize, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, thePoolSize, theSortableArrayFactory, theOperationTracker);
    }
}
