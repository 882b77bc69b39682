/*
 * Builds one default implementation of each of the thirteen collection factories from the four
 * base-class settings, returns the same instance from every accessor call, and disposes all of
 * them together. Every factory receives the identical spilling buffer size, memory context, usage
 * strategy and operation tracker. Nine factories are made by field initializers and four in the
 * constructor body; both run after the base constructor, so each sees the settings already
 * assigned.
 */
package com.selrobex.memory.factory.impl;

import com.selrobex.memory.factory.AggregatorFactory;
import com.selrobex.memory.factory.ArrayFactory;
import com.selrobex.memory.factory.DoubleLongSortableArrayFactory;
import com.selrobex.memory.factory.HashSetFactory;
import com.selrobex.memory.factory.HashTableFactory;
import com.selrobex.memory.factory.LongDequeueFactory;
import com.selrobex.memory.factory.LongHashSetFactory;
import com.selrobex.memory.factory.LongOptimizedSortableArrayFactory;
import com.selrobex.memory.factory.LongQueueFactory;
import com.selrobex.memory.factory.LongSortableArrayFactory;
import com.selrobex.memory.factory.QuadLongSortableArrayFactory;
import com.selrobex.memory.factory.SortableArrayFactory;
import com.selrobex.memory.factory.TripleLongSortableArrayFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.aggregator.DefaultAggregatorFactory;
import com.selrobex.memory.structure.impl.array.DefaultArrayFactory;
import com.selrobex.memory.structure.impl.array.sorted.DefaultDoubleLongSortableArrayFactory;
import com.selrobex.memory.structure.impl.array.sorted.DefaultLongOptimizedSortableArrayFactory;
import com.selrobex.memory.structure.impl.array.sorted.DefaultLongSortableArrayFactory;
import com.selrobex.memory.structure.impl.array.sorted.DefaultQuadLongSortableArrayFactory;
import com.selrobex.memory.structure.impl.array.sorted.DefaultSortableArrayFactory;
import com.selrobex.memory.structure.impl.array.sorted.DefaultTripleLongSortableArrayFactory;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashSetFactory;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashTableFactory;
import com.selrobex.memory.structure.impl.hashtable.DefaultLongHashSetFactory;
import com.selrobex.memory.structure.impl.queue.DefaultLongDequeueFactory;
import com.selrobex.memory.structure.impl.queue.DefaultLongQueueFactory;

public final class DefaultCollectionFactoryContext extends BaseCollectionFactoryContext {

    /**
     * Java runs these initializers in declaration order right after super(...) returns and before
     * the constructor body, so the four base fields are already set; an initializer that read a
     * field of this class declared later, or one assigned in the constructor, would see null.
     */
    private final ArrayFactory mArrayFactory = createArrayFactory();
    private final HashSetFactory mHashSetFactory = createHashSetFactory();
    private final HashTableFactory mHashTableFactory = createHashTableFactory();
    /**
     * Assigned in the constructor body, after all field initializers have run; being final, it
     * must be assigned exactly once there.
     */
    private final LongQueueFactory mLongQueueFactory;
    private final LongDequeueFactory mLongDequeueFactory;
    private final AggregatorFactory mAggregatorFactory = createAggregatorFactory();
    private final LongHashSetFactory mLongHashSetFactory = createLongHashSetFactory();
    private final SortableArrayFactory mSortableArrayFactory = createSortableArrayFactory();
    private final LongSortableArrayFactory mLongSortableArrayFactory= createLongSortableArrayFactory();
    private final QuadLongSortableArrayFactory mQuadLongSortableArrayFactory = createQuadLongSortableArrayFactory();
    private final DoubleLongSortableArrayFactory mDoubleLongSortableArrayFactory;
    private final TripleLongSortableArrayFactory mTripleLongSortableArrayFactory;
    private final LongOptimizedSortableArrayFactory mLongOptimizedSortableArray = createLongOptimizedSortableArrayFactory();

    /**
     * Only forwards the four settings to the base class; every factory is then built from the
     * fields the base constructor stored, including the resolved tracker.
     */
    public DefaultCollectionFactoryContext(int theSpillingBufferSize, MemoryContext theMemoryContext,
                                           MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {
        // Must come first, as Java requires; it assigns the base fields that every create helper
        // reads.
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
        // These four are created last, after the nine initialized fields, in the order double,
        // triple, queue, deque.
        mDoubleLongSortableArrayFactory = createDoubleLongSortableArrayFactory();
        mTripleLongSortableArrayFactory = createTripleLongSortableArrayFactory();
        mLongQueueFactory = createLongQueueFactory();
        mLongDequeueFactory = createLongDequeueFactory();
    }

    /**
     * Each create helper builds a new factory from the four base-class fields and is called once,
     * during construction; calling one again would give a separate factory that dispose never
     * reaches.
     */
    private QuadLongSortableArrayFactory createQuadLongSortableArrayFactory() {
        return new DefaultQuadLongSortableArrayFactory(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
    }

    private TripleLongSortableArrayFactory createTripleLongSortableArrayFactory() {
        return new DefaultTripleLongSortableArrayFactory(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
    }

    private DoubleLongSortableArrayFactory createDoubleLongSortableArrayFactory() {
        return new DefaultDoubleLongSortableArrayFactory(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
    }

    private LongSortableArrayFactory createLongSortableArrayFactory() {
        return new DefaultLongSortableArrayFactory(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
    }

    private AggregatorFactory createAggregatorFactory() {
        return new DefaultAggregatorFactory(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
    }

    private HashSetFactory createHashSetFactory() {
        return new DefaultHashSetFactory(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
    }

    private LongHashSetFactory createLongHashSetFactory() {
        return new DefaultLongHashSetFactory(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
    }

    private HashTableFactory createHashTableFactory() {
        return new DefaultHashTableFactory(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
    }

    private LongOptimizedSortableArrayFactory createLongOptimizedSortableArrayFactory() {
        return new DefaultLongOptimizedSortableArrayFactory(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
    }

    private SortableArrayFactory createSortableArrayFactory() {
        return new DefaultSortableArrayFactory(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
    }

    private ArrayFactory createArrayFactory() {
        return new DefaultArrayFactory(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
    }

    /**
     * Deque and queue factories are made in the constructor body rather than by initializers;
     * since the base fields are set at either point, both placements yield the same kind of
     * factory.
     */
    private LongDequeueFactory createLongDequeueFactory() {
        return new DefaultLongDequeueFactory(mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
    }

    private LongQueueFactory createLongQueueFactory() {
        return new DefaultLongQueueFactory (mSpillingBufferSize, mMemoryContext, mMemoryTypeUsageStrategy, mOperationTracker);
    }

    /**
     * Each accessor returns the factory built at construction, so repeated calls give the same
     * instance.
     */
    @Override
    public ArrayFactory arrayFactory() {
        return mArrayFactory;
    }

    @Override
    public SortableArrayFactory sortableArrayFactory() {
        return mSortableArrayFactory;
    }

    @Override
    public LongSortableArrayFactory longSortableArrayFactory() {
        return mLongSortableArrayFactory;
    }

    @Override
    public DoubleLongSortableArrayFactory doubleLongSortableArrayFactory() {
        return mDoubleLongSortableArrayFactory;
    }

    @Override
    public TripleLongSortableArrayFactory tripleLongSortableArrayFactory() {
        return mTripleLongSortableArrayFactory;
    }

    @Override
    public QuadLongSortableArrayFactory quadLongSortableArrayFactory() {
        return mQuadLongSortableArrayFactory;
    }

    @Override
    public LongOptimizedSortableArrayFactory longOptimizedSortableArrayFactory() {
        return mLongOptimizedSortableArray;
    }

    @Override
    public HashTableFactory hashTableFactory() {
        return mHashTableFactory;
    }

    @Override
    public HashSetFactory hashSetFactory() {
        return mHashSetFactory;
    }

    @Override
    public LongHashSetFactory longHashSetFactory() {
        return mLongHashSetFactory;
    }

    @Override
    public AggregatorFactory aggregatorFactory() {
        return mAggregatorFactory;
    }

    @Override
    public LongQueueFactory longQueueFactory() {
        return mLongQueueFactory;
    }

    @Override
    public LongDequeueFactory longDequeueFactory() {
        return mLongDequeueFactory;
    }

    /**
     * Disposes each of the thirteen factories in turn; the memory context and operation tracker
     * given to the constructor are left alone here.
     */
    @Override
    public void dispose() {
        // The calls run one after another with no error handling, so an exception from one dispose
        // leaves the factories after it undisposed.
        mArrayFactory.dispose();
        mHashSetFactory.dispose();
        mHashTableFactory.dispose();
        mLongQueueFactory.dispose();
        mAggregatorFactory.dispose();
        mLongDequeueFactory.dispose();
        mLongHashSetFactory.dispose();
        mSortableArrayFactory.dispose();
        mLongSortableArrayFactory.dispose();
        mLongOptimizedSortableArray.dispose();
        mQuadLongSortableArrayFactory.dispose();
        mDoubleLongSortableArrayFactory.dispose();
        mTripleLongSortableArrayFactory.dispose();
    }
}
