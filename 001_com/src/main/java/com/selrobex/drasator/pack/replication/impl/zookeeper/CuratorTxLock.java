/*
 * Wraps an InterProcessTxLock, whose acquisitions are keyed by a transaction UUID, and logs
 * attempts, successes, timeouts and single releases to a LockTracker. Because it implements the
 * same interface it wraps, it can stand in wherever the delegate is used. Exceptions other than
 * IOException, and InterruptedException on the untimed acquire, are wrapped in IOException. The
 * query methods delegate without logging.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.drasator.pack.replication.impl.LockTracker;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CuratorTxLock implements InterProcessTxLock {
	private final LockTracker mLockTracker;
	private final InterProcessTxLock mCuratorLock;

	public CuratorTxLock(final LockTracker theLockTracker, final InterProcessTxLock theCuratorLock) {
		mCuratorLock = theCuratorLock;
		mLockTracker = theLockTracker;
	}

	public CuratorTxLock(final String trackerLabel, final InterProcessTxLock theCuratorLock) {
		mCuratorLock = theCuratorLock;
		mLockTracker = new LockTracker(trackerLabel);
	}

	@Override
	public void acquire(UUID theTxId) throws IOException, InterruptedException {
		try {
			mLockTracker.logLockAcquisitionEntered();
			// The same transaction id must later be passed to release to free this acquisition.
			mCuratorLock.acquire(theTxId);
			mLockTracker.logLockAcquired();
		}
		catch (Exception theE) {
			Throwables.propagateIfInstanceOf(theE, IOException.class);
			Throwables.propagateIfInstanceOf(theE, InterruptedException.class);
			throw new IOException(theE);
		}
	}

	@Override
	public void release(UUID theTxId) throws IOException {
		try {
			mCuratorLock.release(theTxId);
			mLockTracker.logLockReleased();
		}
		catch (Exception theE) {
			Throwables.propagateIfInstanceOf(theE, IOException.class);
			throw new IOException(theE);
		}
	}

	@Override
	public void releaseAll() throws IOException {
		try {
			mCuratorLock.releaseAll();
		}
		catch (Exception theE) {
			Throwables.propagateIfInstanceOf(theE, IOException.class);
			throw new IOException(theE);
		}
	}

	@Override
	public boolean acquire(UUID theTxId, long theTimeout, TimeUnit theTimeUnit) throws Exception {
		try {
			mLockTracker.logLockAcquisitionEntered();
			boolean aAcquired = mCuratorLock.acquire(theTxId, theTimeout, theTimeUnit);
			if (aAcquired) {
				mLockTracker.logLockAcquired();
			}
			else {
				mLockTracker.logLockAcquisitionTimeout(theTimeout, theTimeUnit);
			}

			return aAcquired;
		}
		catch (Exception theE) {
			Throwables.propagateIfInstanceOf(theE, IOException.class);
			throw new IOException(theE);
		}
	}

	@Override
	public boolean isAcquiredByAny() throws IOException {
		// The query methods go straight to the delegate, with no tracker logging and no exception
		// wrapping.
		return mCuratorLock.isAcquiredByAny();
	}

	@Override
	public boolean isAcquired(UUID theTxId) throws IOException {
		return mCuratorLock.isAcquired(theTxId);
	}
}
