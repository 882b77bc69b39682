/*
 * Pools LongOptimizedSortableArray instances per thread in front of a wrapped factory of the same
 * type. Create, release and dispose are all inherited from the pooled base class. Released arrays
 * are handed back unchanged, oldest first, until the pool is empty, and then the wrapped factory
 * builds new ones.
 */
package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.LongOptimizedSortableArrayFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.sort.LongOptimizedSortableArray;

public final class PooledLongOptimizedSortableArrayFactory
        extends BasePooledCollectionFactory<LongOptimizedSortableArray, LongOptimizedSortableArrayFactory>
                                      implements LongOptimizedSortableArrayFactory {

    public PooledLongOptimizedSortableArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final LongOptimizedSortableArrayFactory theLongSortableArrayFactory, final int thePoolSize) {
        // Uses OperationTracker.DEFAULT; the wrapped factory comes before the pool size here, the
        // reverse of the superclass constructor order.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theLongSortableArrayFactory, thePoolSize, OperationTracker.DEFAULT);
    }

    public PooledLongOptimizedSortableArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final LongOptimizedSortableArrayFactory theLongSortableArrayFactory, final int thePoolSize, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, thePoolSize, theLongSortableArrayFactory, theOperationTracker);
    }
}
