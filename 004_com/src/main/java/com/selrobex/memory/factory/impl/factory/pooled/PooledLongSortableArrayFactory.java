/*
 * Pools LongSortableArray instances per thread in front of a wrapped factory of the same type,
 * with no behaviour beyond the pooled base class. Released arrays are kept up to the pool size and
 * reused unchanged by the same thread. The class is not final, so subclasses can extend it.
 */
package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.LongSortableArrayFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.sort.LongSortableArray;

public class PooledLongSortableArrayFactory extends BasePooledCollectionFactory<LongSortableArray, LongSortableArrayFactory>
                                            implements LongSortableArrayFactory {

    public PooledLongSortableArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final LongSortableArrayFactory theLongSortableArrayFactory, final int thePoolSize) {
        // Uses OperationTracker.DEFAULT; the wrapped factory comes before the pool size here, the
        // reverse of the superclass constructor order.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theLongSortableArrayFactory, thePoolSize, OperationTracker.DEFAULT);
    }

    public PooledLongSortableArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final LongSortableArrayFactory theLongSortableArrayFactory, final int thePoolSize, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, thePoolSize, theLongSortableArrayFactory, theOperationTracker);
    }
}
