/*
 * Pools LongDeque instances per thread on top of a wrapped LongDequeueFactory. Released deques are
 * reused in release order, and the wrapped factory builds new ones when the pool is empty. The
 * create method here repeats the pooled base class logic for the LongDeque type. Release and
 * dispose are inherited.
 */
package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.LongDequeueFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongDeque;
import com.selrobex.memory.structure.OperationTracker;

public final class PooledLongDequeueFactory extends BasePooledCollectionFactory<LongDeque, LongDequeueFactory>
                                            implements LongDequeueFactory {

    public PooledLongDequeueFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final LongDequeueFactory theHashSetFactory, final int thePoolSize) {
        // Uses OperationTracker.DEFAULT; the wrapped factory comes before the pool size here, the
        // reverse of the superclass constructor order.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theHashSetFactory, thePoolSize, OperationTracker.DEFAULT);
    }

    public PooledLongDequeueFactory(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final LongDequeueFactory theHashSetFactory, final int thePoolSize, final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, thePoolSize, theHashSetFactory, theOperationTracker);
    }

    @Override
    public LongDeque create(final CollectionFactory<LongDeque> theOriginFactory) {
        if (checkPooledCollection()) {
            return mLocalPool.get().remove();
        } else {
            return mCollectionFactory.create(theOriginFactory);
        }
    }
}
