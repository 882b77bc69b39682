/*
 * Wraps another factory of the same collection type and puts a per-thread pool of released
 * collections in front of it. releaseCollection appends to the calling thread's pool until it
 * holds mPoolSize entries, and create hands out the oldest pooled entry before it asks the wrapped
 * factory for a new one. Pooled instances come back as they were released; this class does not
 * reset them. dispose drops only the calling thread's pool.
 */
package com.selrobex.memory.factory.impl.factory.pooled;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.factory.impl.factory.BaseCollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.OperationTracker;

import java.util.ArrayDeque;
import java.util.Deque;

abstract class BasePooledCollectionFactory<T extends Collection, C extends CollectionFactory<T>> extends BaseCollectionFactory<T> {

    /**
     * Upper bound on how many released collections one thread keeps, and also the initial capacity
     * of that thread's deque; with 0 nothing is ever pooled.
     */
    protected final int mPoolSize;

    protected final C mCollectionFactory;

    /**
     * Each thread gets its own deque, created lazily by ensureLocalPool, so a collection released
     * on one thread can only be reused by create on that same thread.
     */
    protected final ThreadLocal<Deque<T>> mLocalPool = new ThreadLocal<Deque<T>>();

    protected BasePooledCollectionFactory(final int theSpillingBufferSize,
                                          final MemoryContext theMemoryContext,
                                          final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                          final int thePoolSize,
                                          final C theBaseCollectionFactory,
                                          final OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theOperationTracker);
        mPoolSize = thePoolSize;
        mCollectionFactory = theBaseCollectionFactory;
    }

    @Override
    public void releaseCollection(final T theCollection) {
        ensureLocalPool();
        // Once the pool is full further releases are discarded; e.g. with mPoolSize 2, a third
        // release on a thread with no create in between is not kept.
        if (mLocalPool.get().size() < mPoolSize) {
            mLocalPool.get().add(theCollection);
        }
    }

    @Override
    public T create(final CollectionFactory<T> theOriginFactory) {
        if (checkPooledCollection()) {
            // add appends at the tail and remove takes from the head, so the earliest released
            // instance is reused first; theOriginFactory is not used on this path.
            return mLocalPool.get().remove();
        } else {
            return mCollectionFactory.create(theOriginFactory);
        }
    }

    @Override
    public void dispose() {
        // Removes only the calling thread's deque; other threads keep their pools, and the next
        // use on this thread recreates an empty one.
        mLocalPool.remove();
    }

    /**
     * Calls ensureLocalPool first so the following mLocalPool.get() never returns null.
     */
    protected boolean checkPooledCollection() {
        ensureLocalPool();
        return mLocalPool.get().size() > 0;
    }

    protected void ensureLocalPool() {
        if (mLocalPool.get() == null) {
            mLocalPool.set(new ArrayDeque<T>(mPoolSize));
        }
    }
}
