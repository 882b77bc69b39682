package com.selrobex.drasator.pack.replication.backoff;

import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterJoiner;
import com.selrobex.drasator.pack.replication.SyncStrategy;
import com.selrobex.drasator.pack.replication.util.DistributedLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronizes outside the join lock N times and then synchronizes and joins under the lock.
 */
public class SyncWithSyncWithJoinLockStrategyLockAfterN extends SyncWithJoinLockStrategyBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncWithSyncWithJoinLockStrategyLockAfterN.class);

    /**
     * Whether to synchronize after releasing the join lock.
     */
    private boolean aSyncAfterUnlock;
    /**
     * Not reset in lock(). It counts every check over the instance's lifetime.
     */
    private int mSyncRetryCounter = 0;
    private final int mRetryThreshold;

    SyncWithSyncWithJoinLockStrategyLockAfterN(SyncWithJoinLockStrategyId theTypeId, String theNodeId, SyncStrategy theSyncStrategy, Cluster theCluster, int theRetryThreshold) {
        super(theTypeId, theNodeId, theSyncStrategy, theCluster);
        mRetryThreshold = theRetryThreshold;
    }

    /**
     * get the number of times that the synchronize will happen outside of the cluster lock before requiring it.
     */
    private int getRetryLockThreshold() {
        return mRetryThreshold;
    }

    @Override
    public void lock(DistributedLock theClusterJoinLock, ClusterJoiner theMember, long theJoinTimeout) throws InterruptedException {
        // Cleared so a deferred sync from an earlier attempt is not repeated.
        aSyncAfterUnlock = false;
        super.lock(theClusterJoinLock, theMember, theJoinTimeout);
    }

    @Override
    public void unlock() throws Throwable {
        // Released before the deferred sync so the sync runs without the join lock.
        mClusterJoinLock.unlock();
        if (aSyncAfterUnlock) {
            LOGGER.info("{} synchronizing after releasing the join lock", mNodeId);
            runSynchronize();
        }
    }

    @Override
    public boolean synchronizeCheck() throws Throwable {
        mSyncRetryCounter++;
        // Threshold 3: checks 1 to 3 defer sync until after unlock, and from the 4th on it syncs
        // and joins under the lock. Zero or negative means always under the lock.
        if (getRetryLockThreshold() > 0 && mSyncRetryCounter <= getRetryLockThreshold()) {
            aSyncAfterUnlock = true;
            return false;
        }

        LOGGER.info("{} synchronizing while holding the join lock", mNodeId);

        // synchronize now and join under the lock
        runSynchronize();
        LOGGER.info("{} joining the cluster", mNodeId);
        mMember.joinCluster();
        return true;

    }

}
