package com.selrobex.drasator.pack.replication.syncwithlock;

import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.drasator.pack.replication.ClusterJoiner;

import java.util.UUID;

import org.apache.curator.RetryPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncs after releasing the join lock for the first {mRetryThreshold} attempts, then synchronizes while
 * holding the join lock and joins the cluster.
 *
 * mRetryThreshold of 0 or less means always hold the lock.
 */
public class StrategyLockAfterN extends StrategyBase implements StrategyLockAfterNMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(StrategyLockAfterN.class);

    /**
     * Set by synchronizeCheck and cleared on every lock call, so it only covers the current
     * attempt.
     */
    private boolean aSyncAfterUnlock;
    /**
     * Unlike aSyncAfterUnlock, this count carries across lock calls. Only reset or
     * setLockThreshold changes it.
     */
    private int mSyncRetryCounter = 0;
    private final int mRetryThreshold;

    StrategyLockAfterN(final RetryPolicy theRetryPolicy,
                       final StrategyId theTypeId,
                       final String theNodeId,
                       final int theRetryThreshold) {
        super(theRetryPolicy,
              theTypeId,
              theNodeId);

        mRetryThreshold = theRetryThreshold;
    }

    private int getRetryLockThreshold() {
        return this.mRetryThreshold;
    }

    @Override
    public void lock(UUID theJoinId, InterProcessTxLock theClusterJoinLock, final ClusterJoiner theMember, final long theJoinTimeout) throws Exception {
        aSyncAfterUnlock = false;
        super.lock(theJoinId, theClusterJoinLock, theMember, theJoinTimeout);
    }

    @Override
    public void unlock(UUID theJoinId, boolean isJoined) throws Throwable {
        mClusterJoinLock.release(theJoinId);

        // Skip the deferred sync when the caller already joined.
        if (aSyncAfterUnlock && !isJoined) {
            LOGGER.info("{} synchronizing after releasing the join lock", mNodeId);
            runSynchronize();
        }
    }

    @Override
    public boolean synchronizeCheck(UUID theJoinId) throws Throwable {
        mSyncRetryCounter++;

        // The counter is incremented first. With a threshold of 3, checks 1 to 3 defer the sync,
        // and the 4th and later sync under the lock. A threshold of 0 or less always syncs under
        // the lock.
        if (getRetryLockThreshold() > 0 &&
            mSyncRetryCounter <= getRetryLockThreshold()) {
            // Sync without holding the lock.  Instead, sync after the lock is released.
            aSyncAfterUnlock = true;

            return false;
        }

        LOGGER.info("{} synchronizing while holding the join lock", mNodeId);

        runSynchronize();

        LOGGER.info("{} joining the cluster", mNodeId);
        mMember.joinCluster();

        return true;
    }

    @Override
    public void reset() {
        super.reset();
        mSyncRetryCounter = 0;
    }

    /**
     * Sets {mSyncRetryCounter}, the count of sync attempts made so far, to the given value.
     *
     * @param theLockThreshold The value to load into the sync retry counter.
     */
    @Override
    public void setLockThreshold(int theLockThreshold) {
        // Loading mRetryThreshold or more makes the next check sync under the lock.
        mSyncRetryCounter = theLockThreshold;
    }

    @Override
    public int getLockThreshold() {
        // This is technically wrong.  mRetryThreshold is the set value and mSyncRetryCounter is where
        // the current test is at in a run.  This reports where the current run is at, not what's set.
        return mSyncRetryCounter;
    }
}
