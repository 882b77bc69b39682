/*
 * Pools Array instances per thread in front of a wrapped ArrayFactory and adds no behaviour of its
 * own. Create, release and dispose all come from the pooled base class. Arrays are reused up to
 * the pool size, and otherwise the wrapped factory builds them.
 */
package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.ArrayFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.OperationTracker;

public final class PooledArrayFactory extends BasePooledCollectionFactory<Array, ArrayFactory>
                                      implements ArrayFactory {

    public PooledArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final ArrayFactory theArrayFactory, final int thePoolSize) {
        // Uses OperationTracker.DEFAULT; the wrapped factory comes before the pool size here, the
        // reverse of the superclass constructor order.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theArrayFactory, thePoolSize, OperationTracker.DEFAULT);
    }

    public PooledArrayFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final ArrayFactory theArrayFactory, final int thePoolSize, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, thePoolSize, theArrayFactory, theOperationTracker);
    }
}
