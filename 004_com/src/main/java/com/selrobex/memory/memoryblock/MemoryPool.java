package com.selrobex.memory.memoryblock;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The memory budget of one {@link MemoryType}: a fixed total from which blocks reserve their size
 * before they are created and to which they release it when they are disposed. The reserved amount
 * never exceeds the total.
 */
public final class MemoryPool {
	private final long mTotal;
	private final MemoryType mMemoryType;
	private final AtomicLong mReserved = new AtomicLong();

	public MemoryPool(final long theTotal, final MemoryType theMemoryType) {
		if (theTotal < 0) {
			throw new IllegalArgumentException("Memory pool size can't be negative: " + theTotal);
		}
		mTotal = theTotal;
		mMemoryType = theMemoryType;
	}

	public MemoryType getMemoryType() {
		return mMemoryType;
	}

	/**
	 * @return the size of the pool in bytes
	 */
	public long getTotal() {
		return mTotal;
	}

	/**
	 * @return the bytes reserved and not released
	 */
	public long getReserved() {
		return mReserved.get();
	}

	/**
	 * @return the bytes that can still be reserved
	 */
	public long getFree() {
		return mTotal - mReserved.get();
	}

	/**
	 * Reserve the given number of bytes if the pool has them free.
	 *
	 * @return whether they were reserved; nothing is reserved otherwise
	 */
	public boolean reserve(final long theBytes) {
		if (theBytes < 0) {
			throw new IllegalArgumentException("Can't reserve a negative size: " + theBytes);
		}
		while (true) {
			final long aReserved = mReserved.get();
			if (aReserved + theBytes > mTotal) {
				return false;
			}
			if (mReserved.compareAndSet(aReserved, aReserved + theBytes)) {
				return true;
			}
		}
	}

	/**
	 * Give back bytes reserved earlier.
	 */
	public void release(final long theBytes) {
		final long aReserved = mReserved.addAndGet(-theBytes);
		if (aReserved < 0) {
			mReserved.addAndGet(theBytes);
			throw new IllegalStateException("Released more memory than was reserved from the " + mMemoryType + " pool");
		}
	}

	@Override
	public String toString() {
		return "MemoryPool[" + mMemoryType + ", " + mReserved.get() + " of " + mTotal + " bytes reserved]";
	}
}
