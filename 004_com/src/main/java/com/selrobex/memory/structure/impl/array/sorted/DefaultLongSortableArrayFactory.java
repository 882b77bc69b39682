/*
 * Creates LongSortableArrayImpl instances, each built from the buffer size, memory context, usage
 * strategy and tracker held in BaseCollectionFactory fields. Nothing is cached between create
 * calls.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.LongSortableArrayFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.multiple.LongSortableArrayImpl;
import com.selrobex.memory.structure.sort.LongSortableArray;

public class DefaultLongSortableArrayFactory extends BaseCollectionFactory<LongSortableArray>
        implements LongSortableArrayFactory {

    /**
     * This overload supplies OperationTracker.DEFAULT in place of a caller-provided tracker.
     */
    public DefaultLongSortableArrayFactory(final int theSpillingBufferSize,
                                           final MemoryContext theMemoryContext,
                                           final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, OperationTracker.DEFAULT);
    }

    /**
     * BaseCollectionFactory keeps these values, so every array made by create shares them.
     */
    public DefaultLongSortableArrayFactory(final int theSpillingBufferSize,
                                           final MemoryContext theMemoryContext,
                                           final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                           final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
    }

    @Override
    public LongSortableArray create(CollectionFactory<LongSortableArray> theOriginFactory) {
        // Passes the origin factory through as the array's collection factory rather than this
        // instance; the remaining arguments are the stored settings.
        return new LongSortableArrayImpl(mSpillingBufferSize,
                mMemoryContext,
                mMemoryTypeUsageStrategy,
                theOriginFactory,
                mOperationTracker);
    }
}
