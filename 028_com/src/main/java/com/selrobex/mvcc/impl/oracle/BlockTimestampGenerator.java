package com.selrobex.mvcc.impl.oracle;

import com.selrobex.mvcc.api.oracle.TimestampGenerator;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out timestamps from an in-memory counter and calls allocateBlock only once per block of
 * blockSize values, so the backing store is touched once per block rather than once per timestamp.
 */
public abstract class BlockTimestampGenerator implements TimestampGenerator {

    private final long blockSize;
    private final AtomicLong tsGen;
    private final AtomicLong lastBlockElement;

    public BlockTimestampGenerator(final long theBlockSize, final long theInitialValue) {
        this.blockSize = theBlockSize;

        this.tsGen = new AtomicLong(theInitialValue);
        this.lastBlockElement = new AtomicLong(0);
    }

    @Override
    public long nextTimestamp() throws IOException {
        long n;
        for (;;) {
            // Every attempt consumes a value, even one rejected below, so values taken while a
            // block is being allocated are never returned.
            n = this.tsGen.getAndIncrement();
            final long blockStart = this.lastBlockElement.get();

            // For example, with block size 100 starting at 0, values 0 to 99 are accepted. 100
            // triggers allocation and moves the block start to 100. The retry returns 101, so 100
            // is never used.
            if (n - blockStart < blockSize) {
                break;
            }

            allocateNewBlock(blockStart);

        }
        return n;
    }

    @Override
    public long lastGeneratedTimestamp() {
        // Clamped at 0 so a fresh generator starting at 0 does not report -1. The value may be one
        // consumed by a rejected attempt rather than one returned.
        return Math.max(this.tsGen.get() - 1L, 0L);
    }

    /**
     * Allocate a block with the given new timestamp. This may be called by multiple threads, and may end up
     * allocating more than once. When calling `allocateBlock`, you should be careful to account for this
     * behavior: you will allocate a block *and* increment the allocation pointer in the event that you can
     * successfully allocate a new block.
     *
     * Failing to do so will result in two writing transactions receiving
     * the same commit timestamp, which can result in inconsistent writes.
     *
     * @param blockStart the start of the new block
     * @param size the size of the new block
     */
    protected abstract void allocateBlock(long blockStart, long size) throws IOException;

    /**
     * Sets the block start and the counter together, so the first timestamp returned is
     * initialBlockStart itself.
     */
    protected void initialize(final long initialBlockStart) throws IOException {
        this.lastBlockElement.set(initialBlockStart);
        this.tsGen.set(initialBlockStart);
    }

    /**
     * Synchronized so that, together with the start check below, each block is allocated once even
     * when many threads overflow it at the same moment.
     */
    private synchronized void allocateNewBlock(final long expectedBlockStart)
            throws IOException {

        final long blockStart = this.lastBlockElement.get();

        // double-allocate check. This can happen fairly easily if there is considerable contention on the allocation
        // pointer.
        if (blockStart != expectedBlockStart) {
            return;
        }

        allocateBlock(blockStart + this.blockSize, this.blockSize);
        // Advanced only after allocateBlock returns, so a failed allocation leaves the block start
        // unchanged and the next caller retries the same block.
        lastBlockElement.set(blockStart + this.blockSize);
    }

}
