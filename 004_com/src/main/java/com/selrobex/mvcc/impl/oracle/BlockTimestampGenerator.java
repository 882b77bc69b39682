package com.selrobex.mvcc.impl.oracle;

import com.selrobex.mvcc.api.oracle.TimestampGenerator;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link TimestampGenerator} which hands out timestamps from pre-allocated blocks.
 */
public abstract class BlockTimestampGenerator implements TimestampGenerator {

	/**
	 * lastBlockElement is the first timestamp of the current block; values in [blockStart,
	 * blockStart + blockSize) may be issued before another block is needed.
	 */
	private final long blockSize;
	private final AtomicLong tsGen;
	private final AtomicLong lastBlockElement;

	public BlockTimestampGenerator(long theBlockSize, long theInitialValue) {
		this.blockSize = theBlockSize;
		this.tsGen = new AtomicLong(theInitialValue);
		this.lastBlockElement = new AtomicLong(0l);
	}

	@Override
	public long nextTimestamp() throws IOException {
		for(;;) {
			// No silly CAS loops here - we can just increment the counter safely, since it's all happening under concurrency control of the block expansion.
			// None the less the AtomicLong getAndIncrement provides for safe looping.
			long n = tsGen.getAndIncrement();
			long blockStart = lastBlockElement.get();
			// Example: block size 100 and block start 200. n = 299 is returned, n = 300 triggers
			// allocation of the block starting at 300, and the loop then draws 301. Timestamps
			// stay unique and increasing but can have gaps.
			if (n - blockStart < blockSize) {
				// -- its within the current block
				return n;
			} else {
				allocateNewBlock(blockStart);
			}
		}
	}

	@Override
	public long lastGeneratedTimestamp() {
		// One below the next counter value; before any call with initial value 0 this is -1.
		return tsGen.get() - 1;
	}

	protected abstract void allocateBlock(long previousBlockStart, long blockSize) throws IOException;

	protected void initialize(long initialBlockStart) throws IOException {
		lastBlockElement.set(initialBlockStart);
		tsGen.set(initialBlockStart);
	}

	/**
	 * Synchronized, with a recheck of the expected start, so only the first thread to see an
	 * exhausted block advances it. Threads that were waiting return and retry with a fresh counter
	 * value.
	 */
	private synchronized void allocateNewBlock(long expectedBlockStart) throws IOException {
		// re-read and bail if someone else already updated while we were waiting on the lock.
		// This also has the handy effect of ensuring memory-fencing and safe visibility whenever
		// this is taken to naively wait on a new block being allocated.
		long blockStart = lastBlockElement.get();
		if (blockStart != expectedBlockStart) {
			return;
		}
		// The block is persisted before lastBlockElement moves. If allocateBlock throws, the old
		// block stays current and the next caller tries again.
		allocateBlock(blockStart + blockSize, blockSize);
		lastBlockElement.set(blockStart + blockSize);
	}
}
