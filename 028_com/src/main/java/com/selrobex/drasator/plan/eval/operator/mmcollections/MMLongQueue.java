/*
 * Adapts a memory-managed LongQueue to the LongFIFOQueue interface. The constructor builds the
 * structure from the given spilling buffer size, memory context and strategy, then creates one
 * queue and makes it current, so add, poll and size all act on it. close disposes that queue and
 * clear resets it, both by its id.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongQueue;
import com.selrobex.memory.structure.impl.queue.DefaultLongQueueFactory;
import com.selrobex.memory.structure.impl.queue.LongQueueImpl;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;

import java.util.function.Supplier;

public class MMLongQueue implements LongFIFOQueue {

    private final LongQueue mQueue;

    MMLongQueue(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        mQueue = new LongQueueImpl(
                theSpillingBufferSize,
                theMemoryContext,
                theMemoryTypeUsageStrategy,
                new DefaultLongQueueFactory(theSpillingBufferSize,
                        theMemoryContext,
                        theMemoryTypeUsageStrategy));

        mQueue.gotoQueue(mQueue.createQueue());
    }

    @Override
    public void add(long theValue) {
        mQueue.add(theValue);
    }

    @Override
    public long poll() {
        return mQueue.poll();
    }

    @Override
    public boolean isEmpty() {
        // The queue is empty exactly when the current queue's size is zero.
        return mQueue.size() == 0;
    }

    @Override
    public void close() {
        mQueue.dispose(mQueue.getId());
    }

    @Override
    public void clear() {
        mQueue.reset(mQueue.getId());
    }

    /**
     * Each get on the returned supplier builds a new, separate MMLongQueue with the same three
     * settings.
     */
    public static Supplier<LongFIFOQueue> factory(int theSpillingBufferSize,
                                                  MemoryContext theMemoryContext,
                                                  MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {

        return () -> new MMLongQueue(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy);
    }
}
