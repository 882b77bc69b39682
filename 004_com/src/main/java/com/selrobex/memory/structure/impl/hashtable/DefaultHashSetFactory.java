/*
 * Factory that creates DefaultHashSet instances, all sharing one spilling buffer size, memory
 * context, usage strategy, comparator and operation tracker. The origin factory passed to create
 * is handed to the set as its collection factory.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.HashSetFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.HashSet;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.Utilities;

public class DefaultHashSetFactory extends BaseCollectionFactory<HashSet> implements HashSetFactory {

    /**
     * The comparator is null when a constructor without one is used, and a null comparator reaches
     * every created set.
     */
    private final Comparator mComparator;

    public DefaultHashSetFactory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        // A missing tracker defaults to OperationTracker.DEFAULT and a missing comparator to null;
        // each short constructor delegates to the full one.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, OperationTracker.DEFAULT);
    }

    public DefaultHashSetFactory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, Comparator theComparator) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theComparator, OperationTracker.DEFAULT);
    }

    public DefaultHashSetFactory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, theOperationTracker);
    }

    public DefaultHashSetFactory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, Comparator theComparator, OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
        mComparator = theComparator;
    }

    @Override
    public HashSet create(CollectionFactory<HashSet> theOriginFactory) {
        return new DefaultHashSet(
                mSpillingBufferSize,
                mMemoryContext,
                mMemoryTypeUsageStrategy,
                mComparator,
                theOriginFactory,
                Utilities.DUMMY_INDEX,
                mOperationTracker);
    }

    @Override
    public HashSet create(CollectionFactory<HashSet> theOriginFactory, int theEstimatedKeysCount) {
        return new DefaultHashSet(
                mSpillingBufferSize,
                mMemoryContext,
                mMemoryTypeUsageStrategy,
                mComparator,
                theOriginFactory,
                theEstimatedKeysCount,
                mOperationTracker);
    }
}
