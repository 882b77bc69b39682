/*
 * Hands out offsets by bumping a shared counter and never reuses space, so free is unsupported.
 * The address space is split into power-of-two blocks, and an allocation that would reach past the
 * end of its block is moved to the start of the next block, skipping the rest. The next offset is
 * an AtomicLong and the used byte count is a LongAdder, so allocate can be called from several
 * threads.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.base.Memory;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.LongAdder;

import java.util.concurrent.atomic.AtomicLong;

class AppendOnlyAllocator implements Allocator {

	/**
	 * This is 2^62, the largest power of two a long holds, so by default a block is effectively
	 * unbounded.
	 */
	private static final long DEFAULT_BLOCK_SIZE = Long.highestOneBit(Long.MAX_VALUE);
	private final long mBlockSize;
	private final long mBlockMask;

	private final AtomicLong mNextOffset;
	private final LongAdder mAllocated;

	AppendOnlyAllocator() {
		this(0);
	}

	AppendOnlyAllocator(long minOffset) {
		this(minOffset, minOffset, DEFAULT_BLOCK_SIZE);
	}

	AppendOnlyAllocator(long minOffset, long allocated, long blockSize) {
		Preconditions.checkArgument(minOffset >= 0);
		Preconditions.checkArgument(blockSize > 0);
		Preconditions.checkArgument(Long.bitCount(blockSize) == 1,
		                      "Block size should be a power of 2");

		mBlockSize = blockSize;

		mAllocated = new LongAdder();
		// Counts only requested lengths, so bytes below minOffset and bytes skipped at block ends
		// appear in getUnusedSize.
		mAllocated.add(allocated);

		mNextOffset = new AtomicLong(minOffset);

		// for block calculation, used to determine if an allocation
		// will go past the end of the current block
		mBlockMask = mBlockSize - 1;
	}

	@Override
	public long getBlockSize() {
		return mBlockSize;
	}

	@Override
	public long getUsedSize() {
		return mAllocated.longValue();
	}

	public long getUnusedSize() {
		return getTotalSize() - getUsedSize();
	}

	@Override
	public long getTotalSize() {
		return mNextOffset.get();
	}

	public long allocate(int length) {
		assert length > 0;

		mAllocated.add(length);

		long offset, blockOffset, newBlockStart, newOffset;

		while (true) {
			offset = mNextOffset.getAndAdd(length);
			blockOffset = offset & mBlockMask;

			// The test is strictly less-than: with a 1024-byte block, offset 1000 and length 24
			// end exactly at 1024 and are still moved to the next block.
			if (blockOffset + length < mBlockSize) {
				return offset;
			}
			else {
				// allocate the rest of the block and then move to the new start
				newBlockStart = offset - blockOffset + mBlockSize;
				newOffset = newBlockStart + length;

				// This succeeds only if no other thread moved the counter after the getAndAdd;
				// otherwise the loop reserves again from the current counter.
				if (mNextOffset.compareAndSet(offset + length, newOffset)) {
					return newBlockStart;
				}
			}
		}

	}

	@Override
	public void free(long offset, int length) {
		throw new UnsupportedOperationException();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("Allocated=").append(Memory.readable(getUsedSize())).append(",");
		sb.append("Unused=").append(Memory.readable(getUnusedSize())).append(",");
		sb.append("Next=").append(mNextOffset).append(",");
		sb.append("Block=").append(Memory.readable(mBlockSize));
		sb.append("]");
		return sb.toString();
	}
}
