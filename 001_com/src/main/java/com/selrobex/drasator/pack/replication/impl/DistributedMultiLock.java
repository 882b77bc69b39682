/*
 * Makes a caller wait first for a transaction-scoped write lock and then for an admin lock, with
 * one timeout shared between the two. Success is reported only when both are taken. On a partial
 * result it releases whatever is still held and returns false, and the no-timeout acquire turns
 * that false into an IOException. Release also goes write lock first, then admin lock, and tries
 * both even when the first fails. A LockTracker named by the caller gets trace events at entry,
 * success, timeout and successful release.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.drasator.pack.replication.util.DistributedLock;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines one InterProcessTxLock (the write lock) with a DistributedLock (the admin lock); the lock is only
 * considered acquired when both are held.
 */
public class DistributedMultiLock implements InterProcessTxLock {
    private static final Logger LOGGER = LoggerFactory.getLogger(DistributedMultiLock.class);

    private final InterProcessTxLock mWriteLock;
    private final DistributedLock mAdminLock;
    private final LockTracker mLockTracker;

    public DistributedMultiLock(final String theLockTrackerName, final InterProcessTxLock theWriteLock, final DistributedLock theAdminLock) {
        mWriteLock = theWriteLock;
        mAdminLock = theAdminLock;
        mLockTracker = new LockTracker(theLockTrackerName);
    }

    @Override
    public void acquire(final UUID theTxId) throws Exception {
        // Long.MAX_VALUE days overflows nanoseconds, and TimeUnit.toNanos clamps that to
        // Long.MAX_VALUE, so the wait has no practical bound; a false result still becomes an
        // IOException naming the transaction.
        if (!acquire(theTxId, Long.MAX_VALUE, TimeUnit.DAYS)) {
            throw new IOException("Failed to acquire lock for tx " + theTxId);
        }
    }

    @Override
    public void release(final UUID theTxId) throws Exception {
        // Both unlocks are tried even if the write release throws an IOException; the first
        // IOException is thrown with any second one added as suppressed, and the tracker records
        // the release only when neither failed.
        IOException aIOException = null;
        try {
            mWriteLock.release(theTxId);
        } catch (IOException ioe) {
            aIOException = ioe;
        }
        try {
            mAdminLock.unlock();
        } catch (IOException ioe) {
            if (aIOException == null) {
                aIOException = ioe;
            } else {
                aIOException.addSuppressed(ioe);
            }
        }
        if (aIOException != null) {
            throw aIOException;
        }
        mLockTracker.logLockReleased();
    }

    @Override
    public void releaseAll() throws Exception {
        // Same error handling as release(UUID), but clears the write lock through releaseAll
        // before unlocking the admin lock.
        IOException aIOException = null;
        try {
            mWriteLock.releaseAll();
        } catch (IOException ioe) {
            aIOException = ioe;
        }
        try {
            mAdminLock.unlock();
        } catch (IOException ioe) {
            if (aIOException == null) {
                aIOException = ioe;
            } else {
                aIOException.addSuppressed(ioe);
            }
        }
        if (aIOException != null) {
            throw aIOException;
        }
        mLockTracker.logLockReleased();
    }

    @Override
    public boolean acquire(final UUID theTxId, final long theTimeout, final TimeUnit theTimeUnit) throws Exception {
        LOGGER.debug("Attempting to get lock for tx {} with timeout={} and units={}", theTxId, theTimeout, theTimeUnit.toString());

        mLockTracker.logLockAcquisitionEntered();

        int lockCount = 0;
        // One budget in nanoseconds covers both locks: with a 5 second timeout where the write
        // lock takes 2 seconds, the admin lock gets about 3 seconds.
        long aRemainingNanos = theTimeUnit.toNanos(theTimeout);
        final long aStartWriteNanoTime = System.nanoTime();

        if (mWriteLock.acquire(theTxId, aRemainingNanos, TimeUnit.NANOSECONDS)) {
            lockCount++;
        } else {
            LOGGER.debug("Failed to acquire write lock");
        }
        aRemainingNanos -= (System.nanoTime() - aStartWriteNanoTime);

        // The admin lock is tried only once the write lock is held, and is skipped when the write
        // wait used the whole budget; that case then ends in the rollback below.
        if (lockCount == 1 && aRemainingNanos > 0) {
            if (mAdminLock.tryLock(aRemainingNanos, TimeUnit.NANOSECONDS)) {
                lockCount++;
            } else {
                LOGGER.debug("Failed to acquire admin lock");
            }
        }

        // Rollback checks each lock's own state instead of lockCount, and logs unlock failures
        // rather than throwing them, so the method still returns false.
        if (lockCount != 2) {
            if (mAdminLock.isInLock()) {
                try {
                    LOGGER.trace("Unlocking admin lock");
                    mAdminLock.unlock();
                } catch (Exception e) {
                    LOGGER.warn("Failed to unlock admin lock", e);
                }
            }
            if (mWriteLock.isAcquired(theTxId)) {
                try {
                    LOGGER.trace("Unlocking write lock for tx {}", theTxId);
                    mWriteLock.release(theTxId);
                } catch (Exception e) {
                    LOGGER.warn("Failed to unlock write lock", e);
                }
            }

            // The tracker is given the requested timeout, not the time actually spent.
            mLockTracker.logLockAcquisitionTimeout(theTimeout, theTimeUnit);
            return false;
        } else {
            LOGGER.trace("Got all locks, proceeding");
            mLockTracker.logLockAcquired();
            return true;
        }
    }

    @Override
    public boolean isAcquiredByAny() throws IOException {
        // Reports held only when the write lock is held by anyone and the admin lock is held too.
        if (!mWriteLock.isAcquiredByAny()) {
            return false;
        }
        return mAdminLock.isHeld();
    }

    @Override
    public boolean isAcquired(final UUID theTxId) throws IOException {
        // Same rule, but the write lock must be held for this transaction.
        if (!mWriteLock.isAcquired(theTxId)) {
            return false;
        }
        return mAdminLock.isHeld();
    }
}
