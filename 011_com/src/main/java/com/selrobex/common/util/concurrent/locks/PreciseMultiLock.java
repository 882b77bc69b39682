/*
 * Guards a set of locked numbers with this object's monitor. lock waits until its number leaves
 * the set, and unlock removes the number and wakes all waiters. Each woken thread then checks its
 * own number again.
 */
package com.selrobex.common.util.concurrent.locks;

import java.util.HashSet;
import java.util.Set;

/**
 * A {@link MultiLock} keeping the set of numbers locked: two numbers never block each other.
 */
public class PreciseMultiLock implements MultiLock {

	private final Set<Long> mLocked = new HashSet<>();

	@Override
	public synchronized void lock(final long theId) {
		boolean aInterrupted = false;
		while (mLocked.contains(theId)) {
			try {
				wait();
			}
			catch (InterruptedException e) {
				// An interrupt does not end the wait; the interrupt is restored once the number is
				// locked.
				aInterrupted = true;
			}
		}
		mLocked.add(theId);
		if (aInterrupted) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public synchronized boolean tryLock(final long theId) {
		return mLocked.add(theId);
	}

	@Override
	public synchronized void unlock(final long theId) {
		if (!mLocked.remove(theId)) {
			throw new IllegalStateException("Not locked: " + theId);
		}
		notifyAll();
	}

	@Override
	public synchronized String toString() {
		return "Locked: " + mLocked;
	}
}
