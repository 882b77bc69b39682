/*
 * Creates TripleLongSortableArrayImpl instances from the spilling buffer size, memory context,
 * usage strategy and operation tracker recorded by BaseCollectionFactory. Every create call
 * constructs a new array and keeps nothing.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.TripleLongSortableArrayFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.multiple.TripleLongSortableArrayImpl;
import com.selrobex.memory.structure.sort.TripleLongSortableArray;

public class DefaultTripleLongSortableArrayFactory extends BaseCollectionFactory<TripleLongSortableArray>
        implements TripleLongSortableArrayFactory {

    /**
     * The three-argument form defaults the tracker to OperationTracker.DEFAULT.
     */
    public DefaultTripleLongSortableArrayFactory(final int theSpillingBufferSize,
                                                 final MemoryContext theMemoryContext,
                                                 final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, OperationTracker.DEFAULT);
    }

    /**
     * All arguments go to BaseCollectionFactory, which exposes them to create as fields.
     */
    public DefaultTripleLongSortableArrayFactory(final int theSpillingBufferSize,
                                                 final MemoryContext theMemoryContext,
                                                 final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                 final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
    }

    @Override
    public TripleLongSortableArray create(CollectionFactory<TripleLongSortableArray> theOriginFactory) {
        // The caller's origin factory is handed on as the new array's collection factory,
        // alongside the four settings this factory was built with.
        return new TripleLongSortableArrayImpl(mSpillingBufferSize,
                mMemoryContext,
                mMemoryTypeUsageStrategy,
                theOriginFactory,
                mOperationTracker);
    }
}
