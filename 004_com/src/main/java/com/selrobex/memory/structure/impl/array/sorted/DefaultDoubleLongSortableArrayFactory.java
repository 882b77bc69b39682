/*
 * Creates DoubleLongSortableArrayImpl instances from the spilling buffer size, memory context,
 * usage strategy and operation tracker kept by BaseCollectionFactory. Every create call builds a
 * new array and keeps no reference to it.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.DoubleLongSortableArrayFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.multiple.DoubleLongSortableArrayImpl;
import com.selrobex.memory.structure.sort.DoubleLongSortableArray;

public class DefaultDoubleLongSortableArrayFactory extends BaseCollectionFactory<DoubleLongSortableArray>
        implements DoubleLongSortableArrayFactory {

    /**
     * Convenience form for callers who don't need operation tracking; it supplies
     * OperationTracker.DEFAULT.
     */
    public DefaultDoubleLongSortableArrayFactory(final int theSpillingBufferSize,
                                                 final MemoryContext theMemoryContext,
                                                 final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, OperationTracker.DEFAULT);
    }

    /**
     * Every setting is handed to BaseCollectionFactory, which stores the fields that create reads.
     */
    public DefaultDoubleLongSortableArrayFactory(final int theSpillingBufferSize,
                                                 final MemoryContext theMemoryContext,
                                                 final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                 final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
    }
    @Override
    public DoubleLongSortableArray create(CollectionFactory<DoubleLongSortableArray> theOriginFactory) {
        // The new array gets the passed origin factory as its collection factory, not this
        // factory; the other four arguments come from the base class fields.
        return new DoubleLongSortableArrayImpl(mSpillingBufferSize,
                mMemoryContext,
                mMemoryTypeUsageStrategy,
                theOriginFactory,
                mOperationTracker);
    }
}
