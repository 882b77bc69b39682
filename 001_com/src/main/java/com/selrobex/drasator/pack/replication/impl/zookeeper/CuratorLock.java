/*
 * Adapts a Curator InterProcessLock to DistributedLock and records each acquisition attempt,
 * success, timeout and release in a LockTracker. The lock state lives entirely in the Curator
 * lock, and the tracker only logs. Curator declares plain Exception, so each method passes
 * IOException through, lock also passes InterruptedException through, and every other exception is
 * wrapped in an IOException.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.selrobex.drasator.pack.replication.impl.LockTracker;
import com.selrobex.drasator.pack.replication.util.DistributedLock;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.locks.InterProcessLock;

public class CuratorLock implements DistributedLock {
	private final LockTracker mLockTracker;
	private final InterProcessLock curatorLock;

	public CuratorLock(final LockTracker theLockTracker, final InterProcessLock theCuratorLock) {
		this.curatorLock = theCuratorLock;
		mLockTracker = theLockTracker;
	}

	public CuratorLock(final String trackerLabel, final InterProcessLock theCuratorLock) {
		this.curatorLock = theCuratorLock;
		mLockTracker = new LockTracker(trackerLabel);
	}

	@Override
	public void lock() throws IOException, InterruptedException {
		try {
			// The attempt is logged before blocking, so a stalled acquire shows up as "entered"
			// with no matching "acquired".
			mLockTracker.logLockAcquisitionEntered();
			curatorLock.acquire();
			mLockTracker.logLockAcquired();
		}
		catch (Exception theE) {
			Throwables.propagateIfInstanceOf(theE, IOException.class);
			// The interrupt is rethrown as-is so that callers can still react to it.
			Throwables.propagateIfInstanceOf(theE, InterruptedException.class);
			throw new IOException(theE);
		}
	}

	@Override
	public void unlock() throws IOException {
		try {
			curatorLock.release();
			// The release is logged only after Curator's release returns without throwing.
			mLockTracker.logLockReleased();
		}
		catch (Exception theE) {
			Throwables.propagateIfInstanceOf(theE, IOException.class);
			throw new IOException(theE);
		}
	}

	@Override
	public boolean tryLock(final long theTimeout, final TimeUnit theUnit) throws IOException, InterruptedException {
		try {
			mLockTracker.logLockAcquisitionEntered();
			boolean aAcquired = curatorLock.acquire(theTimeout, theUnit);

			if (aAcquired) {
				mLockTracker.logLockAcquired();
			}
			else {
				mLockTracker.logLockAcquisitionTimeout(theTimeout, theUnit);
			}

			return aAcquired;
		}
		catch (Exception theE) {
			// Only IOException is passed through here. An InterruptedException during a timed wait
			// reaches the caller wrapped in an IOException.
			Throwables.propagateIfInstanceOf(theE, IOException.class);
			throw new IOException(theE);
		}
	}

	@Override
	public boolean isHeld() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isInLock() throws IOException {
		// This reports whether any thread in this JVM holds the lock, not just the calling thread.
		return curatorLock.isAcquiredInThisProcess();
	}
}
