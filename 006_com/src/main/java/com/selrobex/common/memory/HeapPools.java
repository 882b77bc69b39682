package com.selrobex.common.memory;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>Heap memory pools</p>
 *
 */
public class HeapPools {

    private static final int MAX_RATIO = 75;

    /**
     * 75% of Memory.max(); for example, a max of 1000 gives 750.
     */
    private static final long MAX = com.selrobex.common.base.Memory.max() * MAX_RATIO / 100;

    /**
     * One counter is shared by every pool from newPool, so they draw on a single budget. size()
     * still reports the full MAX for each.
     */
    private static final AtomicLong FREE = new AtomicLong(MAX);

    /**
     * The concrete implementation
     */  
    private static class HeapPoolImpl implements HeapPool {

    	private final long mSize;

    	private AtomicLong mFree;

    	private long mAllocated;

    	HeapPoolImpl(long theSize, AtomicLong theFree) {
    		mSize = theSize;
    		
    		mFree = theFree;

    		mAllocated = 0;
    	}

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public boolean allocate(long length) {
            long aSize;
            long aNew;
            // Retries if another thread changed the counter in between. Returns false, with no
            // change, when the request exceeds what is left.
            do {
                aSize = mFree.get();
                aNew = aSize - length;
                if (aNew < 0) {
                    return false;
                }
            } while (!mFree.compareAndSet(aSize, aNew));

            // Updated only after the shared counter succeeds, so this counts only this pool's own
            // bytes.
            mAllocated += length;
            return true;
        }

        @Override
        public void free(long length) {
            // A pool can never return more than it took.
            Preconditions.checkArgument(length <= mAllocated);
            long aSize;
            long aNew;
            do {
                aSize = mFree.get();
                aNew = aSize + length;
            } while (!mFree.compareAndSet(aSize, aNew));

            mAllocated -= length;
        }

        @Override
        public long memAllocated() {
            return mAllocated;
        }

        @Override
        public long memLeft() {
            return mFree.get();
        }

        @Override
        public void close() {
            // Returns everything this pool still holds to its counter.
            free(mAllocated);
        }
    }

    /**
     * Returns a new default pool of memory, which is used to track allocation based on the heap and off-heap
     * memory
     * @return a new pool of allocations
     */
    public static HeapPool newPool() {
        return new HeapPoolImpl(MAX, FREE);
    }

    /**
     * Returns an infinite pool where there is no practical upper-limit to allocations
     * @return a new allocation pool
     */
    public static HeapPool newInfinitePool() {
    	// Uses its own counter, separate from the shared budget.
    	return new HeapPoolImpl(Long.MAX_VALUE, new AtomicLong(Long.MAX_VALUE));
    }
}
