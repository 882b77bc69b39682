/*
 * Pools DoubleLongSortableArray instances per thread in front of a wrapped factory of the same
 * type, relying entirely on the pooled base class for create, release and dispose. Released arrays
 * are handed back unchanged on the next create from the same thread. The class is not final, so
 * subclasses can extend it.
 */
package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.DoubleLongSortableArrayFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.sort.DoubleLongSortableArray;

public class PooledDoubleLongSortableArrayFactory extends BasePooledCollectionFactory<DoubleLongSortableArray, DoubleLongSortableArrayFactory>
                                                  implements DoubleLongSortableArrayFactory {

    public PooledDoubleLongSortableArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final DoubleLongSortableArrayFactory theLongSortableArrayFactory, final int thePoolSize) {
        // Uses OperationTracker.DEFAULT; the wrapped factory comes before the pool size here, the
        // reverse of the superclass constructor order.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theLongSortableArrayFactory, thePoolSize, OperationTracker.DEFAULT);
    }

    public PooledDoubleLongSortableArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final DoubleLongSortableArrayFactory theLongSortableArrayFactory, final int thePoolSize, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, thePoolSize, theLongSortableArrayFactory, theOperationTracker);
    }
}
