package com.selrobex.mvcc.impl.oracle;

import com.selrobex.mvcc.api.oracle.TimestampGenerator;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>Block timestamp generation hands out timestamps from pre-allocated blocks.  To ensure uniqueness within individual
 * processes, the timestamp generator acquires a mutex to prevent concurrent requests for a new block.</p>
 *
 */
public abstract class BlockTimestampGenerator implements TimestampGenerator {

    /**
     * The size of a block to allocate
     */
    private final long blockSize;

    /**
     * Next value to hand out; it is claimed atomically by getAndIncrement.
     */
    private final AtomicLong tsGen;

    /**
     * Start of the current block. A claimed value t is usable while t - start < blockSize.
     */
    private final AtomicLong lastBlockElement;

    public BlockTimestampGenerator(long theBlockSize, long theInitialValue) {
        blockSize = theBlockSize;
        tsGen = new AtomicLong(theInitialValue);
        lastBlockElement = new AtomicLong(0);
    }

    @Override
    public long nextTimestamp() throws IOException {
        // If the claimed value falls outside the block, a new block is allocated and the loop
        // claims again. The overflowing value is dropped, so gaps appear. With blockSize 100 from
        // 0, the values 0 to 99 are returned, 100 triggers allocation, and 101 comes next.
        for (;;) {
            long timestamp = tsGen.getAndIncrement();

            long blockStart = lastBlockElement.get();

            if (timestamp - blockStart < blockSize) {
                return timestamp;
            }
            else {
                // handout a new block
                allocateNewBlock(blockStart);
            }
        }
    }

    @Override
    public long lastGeneratedTimestamp() {
        // tsGen holds the next value, so one less is the last handed out. The result is 0 before
        // anything has been handed out.
        return Math.max(tsGen.get() - 1, 0);
    }

    @Override
    public synchronized void updateGeneratedTimestamp(long ts) throws IOException {
        long ignore = tsGen.get();
        // If the given timestamp is ahead of ours, invalidate all prior timestamps and allocate new ones.
        if (ts > tsGen.get()) {
            // Find the next block start
            long div = ts / blockSize + 1;
            // Start of the new block, using the divisor
            final long newTs = (blockSize) * div;

            // ts is moved to the first block boundary above it. With blockSize 100, ts 250 gives 300 and ts
            // 300 gives 400. Since ts > tsGen, newTs is too.
            assert newTs > tsGen.get();
            // The block is persisted before the counters move. If persisting throws, the generator
            // is left unchanged.
            allocateBlock(newTs, blockSize);
            // Reset the block to this start point.
            initialize(newTs);
        }
        // Otherwise ignore
    }

    /**
     * Must durably record that timestamps from nextTimestamp up to nextTimestamp + blockSize are
     * reserved before any of them is handed out.
     */
    protected abstract void allocateBlock(long nextTimestamp, long blockSize) throws IOException;

    /**
     * The initial block start is set
     */
    protected void initialize(long initialBlockStart) throws IOException {
        lastBlockElement.set(initialBlockStart);
        tsGen.set(initialBlockStart);
    }

    /**
     * Synchronized, and compares against the start the caller saw. Threads that overflowed the
     * same block therefore allocate the next one only once.
     */
    private synchronized void allocateNewBlock(long expectedBlockStart) throws IOException {
        long blockStart = lastBlockElement.get();
        // We've handed out a new block to some other thread (while this thread was waiting)
        if (blockStart != expectedBlockStart) {
            return;
        }

        // The reservation is written before the new start is published, so no timestamp from the
        // new block is handed out unrecorded.
        allocateBlock(blockStart + blockSize, blockSize);
        lastBlockElement.set(blockStart + blockSize);
    }
}
