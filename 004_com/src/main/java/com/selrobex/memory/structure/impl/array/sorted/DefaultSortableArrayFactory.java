/*
 * Final factory that creates SortableArrayImpl instances from the settings held in
 * BaseCollectionFactory. Each call to create builds a separate array.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.SortableArrayFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.sort.SortableArray;

public final class DefaultSortableArrayFactory extends BaseCollectionFactory<SortableArray>
        implements SortableArrayFactory {

    /**
     * Fills in OperationTracker.DEFAULT for callers that pass no tracker.
     */
    public DefaultSortableArrayFactory(final int theSpillingBufferSize,
                                       final MemoryContext theMemoryContext,
                                       final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, OperationTracker.DEFAULT);
    }

    /**
     * The base class stores these values, so all arrays this factory creates share them.
     */
    public DefaultSortableArrayFactory(final int theSpillingBufferSize,
                                       final MemoryContext theMemoryContext,
                                       final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                       final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
    }

    @Override
    public SortableArray create(CollectionFactory<SortableArray> theOriginFactory) {
        // The origin factory given to create, not this factory, is what the array receives as its
        // collection factory.
        return new SortableArrayImpl(mSpillingBufferSize,
                mMemoryContext,
                mMemoryTypeUsageStrategy,
                theOriginFactory,
                mOperationTracker);
    }
}
