/*
 * Pools QuadLongSortableArray instances per thread in front of a wrapped factory of the same type.
 * All create, release and dispose behaviour is inherited from the pooled base class. Released
 * arrays are reused unchanged, oldest first, by the thread that released them, and new ones come
 * from the wrapped factory. The class is not final.
 */
package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.QuadLongSortableArrayFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.sort.QuadLongSortableArray;

public class PooledQuadLongSortableArrayFactory extends BasePooledCollectionFactory<QuadLongSortableArray, QuadLongSortableArrayFactory>
                                                implements QuadLongSortableArrayFactory {

    public PooledQuadLongSortableArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final QuadLongSortableArrayFactory theLongSortableArrayFactory, final int thePoolSize) {
        // Uses OperationTracker.DEFAULT; the wrapped factory comes before the pool size here, the
        // reverse of the superclass constructor order.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theLongSortableArrayFactory, thePoolSize, OperationTracker.DEFAULT);
    }

    public PooledQuadLongSortableArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final QuadLongSortableArrayFactory theLongSortableArrayFactory, final int thePoolSize, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, thePoolSize, theLongSortableArrayFactory, theOperationTracker);
    }
}
