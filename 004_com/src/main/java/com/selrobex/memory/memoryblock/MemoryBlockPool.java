/*
 * Hands out fixed-size memory blocks of one memory type. Freed blocks are reused before any new
 * bytes are reserved from the backing MemoryPool. Freed blocks wait in a shared concurrent queue,
 * and a thread may first move a batch of them into its own deque with allocateLocalBlocks. After
 * that, getNextMemoryBlock and releaseMemoryBlock work on that deque without touching the queue. A
 * per-thread counter records how many blocks the thread's local pool holds or has handed out, and
 * releaseLocalBlocks moves them back. For native memory, each new block's bytes are reported to
 * MMBits, and dispose reports the bytes it frees.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.util.MMBits;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.mutable.MutableInt;

public final class MemoryBlockPool implements Disposable {
    /**
     * Usable size of each block; the bytes reserved from the memory pool are
     * MemoryBlock.computeTotalBlockSize of this value.
     */
    private final int mBlockSize;
    private final boolean mUseBigEndian;
    private final MemoryPool mMemoryPool;
    private final MemoryType mMemoryType;

    /**
     * The count is kept beside the queue because ConcurrentLinkedQueue.size() walks the whole
     * queue. The offer or poll and the counter update are separate steps, so other threads may
     * briefly read a slightly wrong count.
     */
    private final Queue<MemoryBlock> mSegmentQueue;
    private final AtomicLong mApproximateSegmentQueueSize = new AtomicLong(0);

    /**
     * Each thread's deque is used only by that thread, so a plain ArrayDeque is enough; the deque
     * and the counter below are always set and removed together.
     */
    private final ThreadLocal<Deque<MemoryBlock>> mThreadLocalPool = new ThreadLocal<Deque<MemoryBlock>>();
    private final ThreadLocal<MutableInt> mThreadLocalPoolCounter = new ThreadLocal<MutableInt>();       // Holds number of blocks allocated to the thread's local pool

    public MemoryBlockPool(int theBlockSize,
                           boolean theUseBigEndian,
                           MemoryPool theMemoryPool,
                           boolean theAllocateImmediately) {


        this.mBlockSize = theBlockSize;
        this.mMemoryPool = theMemoryPool;
        this.mUseBigEndian = theUseBigEndian;
        this.mMemoryType = theMemoryPool.getMemoryType();
        this.mSegmentQueue = new ConcurrentLinkedQueue<MemoryBlock>();

        // When asked, fills the shared queue up front until the memory pool refuses a reservation.
        if (theAllocateImmediately) {
            allocateAll();
        }
        Disposables.markCreated(this);
    }

    public MemoryBlock getNextMemoryBlock() {
        // Returns null only when the shared queue is empty and the memory pool refuses a
        // reservation. The local counter is not decremented here, so a block taken from the deque
        // still counts toward the thread's local pool.
        final Deque<MemoryBlock> aLocalBlocks = mThreadLocalPool.get();
        if (aLocalBlocks != null && !aLocalBlocks.isEmpty()) {
            return aLocalBlocks.poll();
        } else {
            return getNextGlobalMemoryBlock();
        }
    }

    /**
     * Returns how many blocks were moved into the calling thread's deque; a short count means the
     * memory pool refused, and blocks already moved stay local.
     */
    public int allocateLocalBlocks(int theAcquiredNumberOfBlocks) {
        if (mThreadLocalPool.get() == null) {
            mThreadLocalPool.set(new ArrayDeque<MemoryBlock>());
            mThreadLocalPoolCounter.set(new MutableInt(0));
        }

        int aAllocatedBlockNumber = 0;
        while (aAllocatedBlockNumber < theAcquiredNumberOfBlocks) {
            final MemoryBlock aMemoryBlock = getNextGlobalMemoryBlock();
            if (aMemoryBlock == null) {
                return aAllocatedBlockNumber;
            }

            mThreadLocalPool.get().add(aMemoryBlock);
            mThreadLocalPoolCounter.get().increment();

            aAllocatedBlockNumber++;
        }

        return aAllocatedBlockNumber;
    }

    public void releaseMemoryBlock(MemoryBlock theMemoryBlock) {
        if (tryLocalRelease(theMemoryBlock)) {
            return;
        }
        releaseBlockToQueue(theMemoryBlock);
    }

    private void releaseBlockToQueue(MemoryBlock theMemoryBlock) {
        mSegmentQueue.offer(theMemoryBlock);
        mApproximateSegmentQueueSize.incrementAndGet();
    }

    /**
     * The counter also includes blocks now handed out, so this may ask for more than the deque
     * holds. The empty-deque branch below then clears the thread-local state.
     */
    public void releaseLocalBlocks() {
        final MutableInt aMutableCounter = mThreadLocalPoolCounter.get();
        if (aMutableCounter != null) {
            releaseLocalBlocks(aMutableCounter.intValue());
        }
    }

    public void releaseLocalBlocks(int theBlocksCount) {
        final Deque<MemoryBlock> aMemoryBlockDeque = mThreadLocalPool.get();
        if (aMemoryBlockDeque == null) {
            return;
        }

        // Example: counter 5 with 2 blocks handed out leaves 3 in the deque. Asking for 5 moves
        // those 3 to the shared queue and the counter drops to 2. The fourth poll finds nothing
        // and both thread locals are removed, so the 2 outstanding blocks later go to the shared
        // queue.
        for (int i = 0; i < theBlocksCount; i++) {
            final MemoryBlock aMemoryBlock = aMemoryBlockDeque.poll();
            if (aMemoryBlock == null) {
                // Set array to null only if we try to remove unexisting element
                // instead of checking .isEmpty()
                mThreadLocalPool.remove();
                mThreadLocalPoolCounter.remove();
                return;
            }
            // Not null here because the counter is always set together with the deque.
            mThreadLocalPoolCounter.get().decrement();
            releaseBlockToQueue(aMemoryBlock);
        }

        // A partial release can leave the counter above zero, and then the thread keeps its local
        // pool.
        if (mThreadLocalPoolCounter.get().getValue().intValue() == 0) {
            mThreadLocalPool.remove();
            mThreadLocalPoolCounter.remove();
        }
    }

    public long getTotal() {
        return mMemoryPool.getTotal();
    }

    /**
     * Frees the calling thread's local blocks and every block in the shared queue, giving their
     * bytes back to the memory pool and disposing each. Blocks in other threads' local pools or
     * held by callers are not reached.
     */
    @Override
    public void dispose() {
        Disposables.markReleased(this);

        long aReleased = 0;
        while (true) {
            releaseLocalBlocks();
            final MemoryBlock aMemoryBlock = mSegmentQueue.poll();
            if (aMemoryBlock == null) {
               break;
            }

            // Only native blocks were reported to MMBits, so only their bytes are summed and
            // reported back in one call at the end.
            if (aMemoryBlock.type() == MemoryType.NATIVE) {
                aReleased += aMemoryBlock.getTotalBlockSize();
            }

            mApproximateSegmentQueueSize.decrementAndGet();
            mMemoryPool.release(aMemoryBlock.getTotalBlockSize());
            aMemoryBlock.dispose();
        }

        if (aReleased > 0) {
            MMBits.releaseMemory(aReleased);
        }
    }

    /**
     * Native bytes are summed and reported to MMBits once, not per block.
     */
    private void allocateAll() {

        long aAllocated = 0;
        while (mMemoryPool.reserve(MemoryBlock.computeTotalBlockSize(mBlockSize))) {
            final MemoryBlock aMemoryBlock = createBlock();
            releaseBlockToQueue(aMemoryBlock);
            if (mMemoryType == MemoryType.NATIVE) {
                aAllocated += aMemoryBlock.getTotalBlockSize();
            }
        }
        if (mMemoryType == MemoryType.NATIVE && aAllocated > 0) {
            MMBits.reserveMemory(aAllocated);
        }
    }

    private MemoryBlock getNextGlobalMemoryBlock() {
        final MemoryBlock aMemoryBlock = mSegmentQueue.poll();
        if (aMemoryBlock != null) {
            mApproximateSegmentQueueSize.decrementAndGet();
            return aMemoryBlock;
        } else {
            // A refused reservation is the only case in which this method returns null.
            if (!mMemoryPool.reserve(MemoryBlock.computeTotalBlockSize(mBlockSize))) {
                return null;
            }
            final MemoryBlock theMemoryBlock = createBlock();
            if (mMemoryType == MemoryType.NATIVE) {
                MMBits.reserveMemory(theMemoryBlock.getTotalBlockSize());
            }
            return theMemoryBlock;
        }
    }

    private MemoryBlock createBlock() {
        return mMemoryType == MemoryType.HEAP ?
                new HeapMemoryBlock(mBlockSize, mUseBigEndian) :
            new NativeMemoryBlock(mBlockSize, mUseBigEndian);
    }

    /**
     * Counter minus deque size is the number of this thread's local blocks now handed out. A block
     * is accepted back only while that is positive, so the deque never grows past the counter.
     * Example: counter 4 and deque size 1 give 3 out, so the block stays local.
     */
    private boolean tryLocalRelease(MemoryBlock theMemoryBlock) {
        final Deque<MemoryBlock> aMemoryBlockDeque = mThreadLocalPool.get();
        if (aMemoryBlockDeque != null) {
            final MutableInt aPoolCounter = mThreadLocalPoolCounter.get();
            if (aPoolCounter.intValue() - aMemoryBlockDeque.size() > 0) {
                aMemoryBlockDeque.add(theMemoryBlock);
                return true;
            }
        }
        return false;
    }

    /**
     * Example: 3 blocks queued, 2 in this thread's deque and a total block size S give 5S plus the
     * pool's free bytes. Other threads' local deques are not counted.
     */
    public long getAvailableMemory() {
        return (availableBlockCount() * MemoryBlock.computeTotalBlockSize(mBlockSize) + mMemoryPool.getFree());
    }

    private long availableBlockCount() {
        final Deque<MemoryBlock> aLocalPool = mThreadLocalPool.get();
        if (aLocalPool == null) {
            return mApproximateSegmentQueueSize.get();
        } else {
            return mApproximateSegmentQueueSize.get() + aLocalPool.size();
        }
    }
}
