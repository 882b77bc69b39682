package com.selrobex.common.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link MultiLock} over a fixed number of stripes: a number locks the stripe it hashes to, so
 * numbers of the same stripe block each other. Cheap and bounded in memory.
 */
public class SimpleMultiLock implements MultiLock {

	public static final Logger LOGGER = LoggerFactory.getLogger(SimpleMultiLock.class);

	private final ReentrantLock[] mStripes;

	public SimpleMultiLock() {
		this(64);
	}

	public SimpleMultiLock(final int theStripes) {
		mStripes = new ReentrantLock[Math.max(1, theStripes)];
		for (int i = 0; i < mStripes.length; i++) {
			mStripes[i] = new ReentrantLock();
		}
	}

	private ReentrantLock stripe(final long theId) {
		return mStripes[Math.floorMod(Long.hashCode(theId) * 0x9E3779B9, mStripes.length)];
	}

	@Override
	public void lock(final long theId) {
		stripe(theId).lock();
	}

	@Override
	public boolean tryLock(final long theId) {
		return stripe(theId).tryLock();
	}

	@Override
	public void unlock(final long theId) {
		final ReentrantLock aLock = stripe(theId);
		if (!aLock.isHeldByCurrentThread()) {
			throw new IllegalStateException("Not locked by this thread: " + theId);
		}
		aLock.unlock();
	}

	@Override
	public String toString() {
		int aLocked = 0;
		for (ReentrantLock aStripe : mStripes) {
			if (aStripe.isLocked()) {
				aLocked++;
			}
		}
		return "Locked stripes: " + aLocked + "/" + mStripes.length;
	}
}
