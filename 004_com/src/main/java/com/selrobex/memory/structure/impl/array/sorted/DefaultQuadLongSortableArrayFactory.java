/*
 * Creates QuadLongSortableArrayImpl instances using the spilling buffer size, memory context,
 * usage strategy and tracker saved by BaseCollectionFactory. Each create call returns a freshly
 * constructed array.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.QuadLongSortableArrayFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.multiple.QuadLongSortableArrayImpl;
import com.selrobex.memory.structure.sort.QuadLongSortableArray;

public class DefaultQuadLongSortableArrayFactory extends BaseCollectionFactory<QuadLongSortableArray>
        implements QuadLongSortableArrayFactory {

    /**
     * Uses OperationTracker.DEFAULT so callers who don't track operations can omit a tracker.
     */
    public DefaultQuadLongSortableArrayFactory(final int theSpillingBufferSize,
                                               final MemoryContext theMemoryContext,
                                               final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, OperationTracker.DEFAULT);
    }

    /**
     * The settings are stored by BaseCollectionFactory and read back as fields in create.
     */
    public DefaultQuadLongSortableArrayFactory(final int theSpillingBufferSize,
                                               final MemoryContext theMemoryContext,
                                               final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                               final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
    }

    @Override
    public QuadLongSortableArray create(CollectionFactory<QuadLongSortableArray> theOriginFactory) {
        // The array receives the caller's origin factory as its collection factory, plus the four
        // values fixed when this factory was constructed.
        return new QuadLongSortableArrayImpl(mSpillingBufferSize,
                mMemoryContext,
                mMemoryTypeUsageStrategy,
                theOriginFactory,
                mOperationTracker);
    }
}
