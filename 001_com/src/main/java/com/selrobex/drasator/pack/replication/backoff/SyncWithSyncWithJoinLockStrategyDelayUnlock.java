/*
 * Join strategy that decides on each attempt how to synchronize, based on the history of
 * synchronization times, through a DelayJoinStrategy. synchronizeCheck does one of three things:
 * it synchronizes and joins under the lock, it starts a DelayUnlockSyncWaiter that synchronizes in
 * the background while the lock is held until a deadline, or it does nothing. unlock then either
 * waits on that waiter, or releases the lock and synchronizes if no join happened.
 */
package com.selrobex.drasator.pack.replication.backoff;

import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterJoiner;
import com.selrobex.drasator.pack.replication.SyncStrategy;
import com.selrobex.drasator.pack.replication.util.DistributedLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncWithSyncWithJoinLockStrategyDelayUnlock extends SyncWithJoinLockStrategyBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncWithSyncWithJoinLockStrategyDelayUnlock.class);

    private final DelayJoinStrategy mDelayUnlockStrategy;
    private DelayUnlockSyncWaiter mSyncWaiter;
    private boolean mJoined;

    SyncWithSyncWithJoinLockStrategyDelayUnlock(SyncWithJoinLockStrategyId theTypeId, String theNodeId, SyncStrategy theSyncStrategy, Cluster theCluster, DelayJoinStrategy theDelayUnlockStrategy) {
        super(theTypeId, theNodeId, theSyncStrategy, theCluster);
        mDelayUnlockStrategy = theDelayUnlockStrategy;
    }

    @Override
    public void lock(DistributedLock theClusterJoinLock, ClusterJoiner theMember, long theJoinTimeout) throws InterruptedException {
        // Cleared on every lock because the instance is reused, so a waiter or join flag left from
        // an earlier attempt cannot steer this attempt's unlock.
        mSyncWaiter = null;
        mJoined = false;
        super.lock(theClusterJoinLock, theMember, theJoinTimeout);
    }

    @Override
    public void unlock() throws Throwable {
        LOGGER.info("unlock entered");
        if (mSyncWaiter != null) {
            LOGGER.info("waiting for the sync thread to end");
            // The waiter releases the join lock itself, so this branch must not unlock it again.
            mSyncWaiter.waitForSynchronizeToEnd();

        } else {
            // no delayed synchronization is running
            LOGGER.info("no sync thread, unlocking directly and then synching");
            mClusterJoinLock.unlock();
            if (!mJoined) {
                LOGGER.info("nothing was joined so syncing now");
                // Runs only after the lock is released; with a zero delay, this is the only
                // synchronization in the attempt.
                runSynchronize();
            }
        }
        LOGGER.info("unlock exit");
    }

    @Override
    public boolean synchronizeCheck() throws Throwable {
        LOGGER.debug("{} synchronizeCheck", mNodeId);
        long aDelayTime = getDelayTime();
        if (aDelayTime < 0) {
            LOGGER.info("{} synchronize under lock", mNodeId);
            // synchronize now under the lock
            runSynchronize();
            LOGGER.info("{} joining the cluster", mNodeId);
            mMember.joinCluster();
            mJoined = true;
            return true;

        } else if (aDelayTime > 0) {
            // delay so create the thread to run synchronize while still holding the lock until then
            mSyncWaiter = new DelayUnlockSyncWaiter(mNodeId, this, mClusterJoinLock, aDelayTime);
        }
        // else presumably this run is under no contention
        return false;
    }

    private long getDelayTime() {
        // An empty history gives 0, so the first attempt on a new instance synchronizes after
        // unlocking, and the delay strategy never receives an empty list.
        if (mSyncTimes.size() == 0) {
            // no history yet
            return 0;
        }

        return mDelayUnlockStrategy.getDelayTime(mSyncTimes);

    }

}
