/*
 * Join strategy that declines to join for the first mRetryThreshold calls to synchronizeCheck and
 * defers the sync until after the lock is released. From the next call on, it syncs and joins
 * while holding the lock. The counter spans lock cycles and changes only through increments,
 * reset, or setLockThreshold.
 */
package com.selrobex.drasator.pack.replication.syncwithlock;

import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.drasator.pack.replication.ClusterJoiner;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrategyLockAfterN extends StrategyBase implements StrategyLockAfterNMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(StrategyLockAfterN.class);

    /**
     * Set by synchronizeCheck; lock clears it, so only cycles that deferred sync after the
     * release.
     */
    private boolean aSyncAfterUnlock;
    private int mSyncRetryCounter = 0;
    private final int mRetryThreshold;

    StrategyLockAfterN(
            final StrategyId theTypeId,
            final String theNodeId,
            final int theRetryThreshold
    ) {
        super(theTypeId, theNodeId);
        mRetryThreshold = theRetryThreshold;
    }

    private int getRetryLockThreshold() {
        return mRetryThreshold;
    }

    @Override
    public void lock(
            final UUID theJoinId,
            final InterProcessTxLock theClusterJoinLock,
            final ClusterJoiner theMember,
            final long theJoinTimeout
    ) throws Exception {
        aSyncAfterUnlock = false;
        super.lock(theJoinId, theClusterJoinLock, theMember, theJoinTimeout);
    }

    @Override
    public void unlock(final UUID theJoinId) throws Throwable {
        mClusterJoinLock.release(theJoinId);
        if (aSyncAfterUnlock) {
            LOGGER.info("{} synchronizing after releasing the join lock", mNodeId);
            runSynchronize();
        }
    }

    @Override
    public boolean synchronizeCheck(final UUID theJoinId) throws Throwable {
        mSyncRetryCounter++;
        // With a threshold of 3, calls 1 to 3 return false and sync after unlock, and call 4 syncs
        // and joins under the lock. A threshold of 0 or less joins under the lock on the first
        // call.
        if (getRetryLockThreshold() > 0 && mSyncRetryCounter <= getRetryLockThreshold()) {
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

    @Override
    public void setLockThreshold(final int theLockThreshold) {
        // Writes the retry counter, not mRetryThreshold; with a threshold of 3, setting 3 makes
        // the next synchronizeCheck join under the lock.
        mSyncRetryCounter = theLockThreshold;
    }

    @Override
    public int getLockThreshold() {
        return mSyncRetryCounter;
    }
}
