/*
 * Creates LongOptimizedSortableArrayImpl instances from the settings stored by
 * BaseCollectionFactory. The class is final and has no state of its own, so each create call
 * yields an independent new array.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.LongOptimizedSortableArrayFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.sort.LongOptimizedSortableArray;

public final class DefaultLongOptimizedSortableArrayFactory extends BaseCollectionFactory<LongOptimizedSortableArray>
        implements LongOptimizedSortableArrayFactory {

    /**
     * Delegates with OperationTracker.DEFAULT for callers who pass no tracker.
     */
    public DefaultLongOptimizedSortableArrayFactory(final int theSpillingBufferSize,
                                                    final MemoryContext theMemoryContext,
                                                    final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, OperationTracker.DEFAULT);
    }

    /**
     * All four settings go to BaseCollectionFactory, where create later reads them as fields.
     */
    public DefaultLongOptimizedSortableArrayFactory(final int theSpillingBufferSize,
                                                    final MemoryContext theMemoryContext,
                                                    final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                    final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
    }

    @Override
    public LongOptimizedSortableArray create(CollectionFactory<LongOptimizedSortableArray> theOriginFactory) {
        // The caller's origin factory becomes the array's collection factory. The buffer size,
        // context, strategy and tracker are the values fixed when this factory was built.
        return new LongOptimizedSortableArrayImpl(mSpillingBufferSize,
                mMemoryContext,
                mMemoryTypeUsageStrategy,
                theOriginFactory,
                mOperationTracker);
    }
}
