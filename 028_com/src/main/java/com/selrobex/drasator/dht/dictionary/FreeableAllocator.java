package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.base.Memory;
import com.google.common.base.Preconditions;

/**
 * An allocator that supports freeing allocated memory.
 */
class FreeableAllocator implements Allocator {

    private static final long DEFAULT_BLOCK_SIZE = Long.MAX_VALUE;
    private static final int DEFAULT_MIN_FREE_BLOCK_SIZE = 20;

    /**
     * A free range [mOffset, mOffset + mLength). Blocks form a circular doubly linked list in
     * ascending offset order, with mHead as the sentinel.
     */
    private class Block {

        private long mOffset;
        private long mLength;

        private Block mPrev;
        private Block mNext;

        private Block(long offset, long length, Block prev, Block next) {
            mOffset = offset;
            mLength = length;
            mPrev = prev;
            mNext = next;
        }

        private int index() {
            // With blockSize 50, offset 53 is in block 1. With the default Long.MAX_VALUE block
            // size, every offset is in block 0.
            return (int) (mOffset / mBlockSize);
        }

        private boolean lastBlock() {
            return (mOffset + mLength) % mBlockSize == 0;
        }

        private boolean firstBlock() {
            return mOffset % mBlockSize == 0;
        }

        /**
         * Allocation takes from the front of the block. A remainder shorter than mMinFreeBlockSize
         * is unlinked, and its bytes are not handed out again.
         */
        long allocate(int length) {
            long result = mOffset;
            mAllocated += length;
            mOffset += length;
            mLength -= length;
            if (mLength < mMinFreeBlockSize) {
                remove();
            }
            return result;
        }

        /**
         * The caller must ensure the freed range ends exactly at mOffset.
         */
        void freeBegin(int length) {
            mAllocated -= length;
            mOffset -= length;
            mLength += length;
        }

        void freeEnd(int length) {
            mAllocated -= length;
            mLength += length;
            if (mOffset + mLength == mNext.mOffset && !lastBlock()) {
                // Merge blocks, never across a block boundary
                mLength += mNext.mLength;
                mNext.remove();
            }
        }

        private Block addAfter(long offset, long length) {
            Block newBlock = new Block(offset, length, this, mNext);
            newBlock.mPrev.mNext = newBlock;
            newBlock.mNext.mPrev = newBlock;
            return newBlock;
        }

        private void remove() {
            mPrev.mNext = mNext;
            mNext.mPrev = mPrev;
        }

        @Override
        public String toString() {
            return "(" + index() + ":" + mOffset + "," + mLength + ")";
        }
    }

    private Block mHead;
    private long mBlockSize;
    private long mNextOffset;
    private int mMinFreeBlockSize;
    private long mAllocated;

    /**
     * Create the allocator.
     */
    FreeableAllocator() {
        this(0);
    }

    /**
     * Create the allocator with the provided start offset.
     *
     * @param minOffset the start offset
     */
    FreeableAllocator(long minOffset) {
        this(minOffset, minOffset, DEFAULT_BLOCK_SIZE);
    }

    /**
     * Create the allocator.
     *  @param minOffset        the minimum offset
     * @param allocated the allocted size
     * @param blockSize the block size
     */
    FreeableAllocator(long minOffset, long allocated, long blockSize) {
        Preconditions.checkArgument(minOffset >= 0);
        Preconditions.checkArgument(blockSize > 0);

        mBlockSize = blockSize;
        mMinFreeBlockSize = DEFAULT_MIN_FREE_BLOCK_SIZE;

        // The sentinel has offset -1 and length 0. mHead.mNext is the lowest free block, and
        // mHead.mPrev is the highest.
        mHead = new Block(-1L, 0L, null, null);
        mHead.mPrev = mHead.mNext = mHead;
        // The first free range runs from minOffset to the end of its block. For minOffset 3 and
        // blockSize 50, this gives (3,47), and mNextOffset becomes 50.
        mHead.addAfter(minOffset, blockSize - minOffset % blockSize);
        mNextOffset = mHead.mNext.mOffset + mHead.mNext.mLength;

        mAllocated = allocated;
    }

    @Override
    public long getBlockSize() {
        return mBlockSize;
    }

    /**
     * The current minimum offset
     * @return current minimum offset
     */
    long getMinOffset() {
        return mHead.mNext.mOffset;
    }

    @Override
    public long getTotalSize() {
        // Total size is the start of the highest free block, so it grows as allocations move that
        // start forward.
        return mHead.mPrev.mOffset;
    }

    @Override
    public long getUsedSize() {
        return mAllocated;
    }

    @Override
    public long getUnusedSize() {
        return getTotalSize() - getUsedSize();
    }

    /**
     * @return Minimum size of free block before it is removed
     */
    int getMinFreeBlockSize() {
        return mMinFreeBlockSize;
    }

    /**
     * Sets the minimum size of free block before it is removed
     * @param theMinFreeBlockSize minimum size in bytes
     */
    void setMinFreeBlockSize(int theMinFreeBlockSize) {
        mMinFreeBlockSize = theMinFreeBlockSize;
    }

    @Override
    public synchronized long allocate(int length) {
        assert length > 0;
        // First fit: the lowest-offset free block long enough is used.
        Block aBlock = findFreeBlock(length);
        long offset = aBlock.allocate(length);
        return offset;
    }

    private Block findFreeBlock(int length) {
        Block aBlock = mHead.mNext;
        while (aBlock != mHead) {
            if (aBlock.mLength >= length) {
                return aBlock;
            }
            aBlock = aBlock.mNext;
        }

        // When nothing fits, a whole fresh block is appended at mNextOffset and the request is
        // served from its start.
        Block aLastBlock = mHead.mPrev;
        aBlock = aLastBlock.addAfter(mNextOffset, mBlockSize);
        mNextOffset += mBlockSize;

        // Remove old free-blocks
        while (aBlock.index() - mHead.mNext.index() > 10) {
            mHead.mNext.remove();
        }
        return aBlock;
    }

    @Override
    public synchronized void free(long offset, int length) {
        assert length > 0;
        assert offset >= 0;

        Block aInsertionBlock = null;
        int aCount = 0;
        Block aBlock = mHead.mNext;
        while (aBlock != mHead) {
            // A freed range extends an adjacent free block only when that block does not touch a
            // block boundary on the joining side. Free ranges therefore never join across block
            // boundaries.
            if (aBlock.mOffset + aBlock.mLength == offset && !aBlock.lastBlock()) {
                // Combine free space with current block
                aBlock.freeEnd(length);
                return;
            }
            else if (offset + length == aBlock.mOffset && !aBlock.firstBlock()) {
                aBlock.freeBegin(length);
                return;
            }
            else if (aBlock.mOffset > offset) {
                // No matches, insert a new block before current block, if there is space
                aInsertionBlock = aBlock.mPrev;
                break;
            }
            aBlock = aBlock.mNext;
            aCount++;
        }

        // No free block starts above offset, so the new range goes at the tail to keep the list in
        // offset order.
        if (aInsertionBlock == null) {
            aInsertionBlock = mHead.mPrev;
        }

        // Add free block if there is space or value is big, but only if total block count hasn't grown to large
        if (length > mMinFreeBlockSize
            && (aCount < 20 || length > mMinFreeBlockSize * 10)) {
            // Reached only when length exceeds mMinFreeBlockSize and either fewer than 20 blocks
            // precede the position or length exceeds ten times the minimum (200 bytes by default).
            // Smaller frees are dropped and stay counted as allocated.
            aInsertionBlock.addAfter(offset, length);
            // Any space in block is counted as Allocated. Adjust for this now.
            mAllocated -= length;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("Allocated=").append(Memory.readable(mAllocated)).append(",");
        sb.append("Unused=").append(Memory.readable(getTotalSize() - mAllocated)).append(",");
        sb.append("Blocks=");
        Block aBlock = mHead.mNext;
        while (aBlock != mHead) {
            sb.append(aBlock);
            aBlock = aBlock.mNext;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Runs a short allocate and free sequence on 50-byte blocks starting at offset 3, without
     * printing anything.
     */
    public static void main(String[] args) {
        FreeableAllocator allocator = new FreeableAllocator(3L, 24L, 50L);
        long id2 = allocator.allocate(12);
        long id3 = allocator.allocate(16);
        allocator.free(id2, 12);
        allocator.allocate(4);
        allocator.allocate(10);
        allocator.free(id3, 16);
        long id4 = allocator.allocate(9);
        allocator.free(id4, 9);
    }
}
