/*
 * Join strategy that synchronizes and joins the cluster while still holding the join lock, so
 * unlock only has to release the lock.
 */
package com.selrobex.drasator.pack.replication.backoff;

import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.SyncStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncWithJoinLockStrategyAlwaysLock extends SyncWithJoinLockStrategyBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncWithJoinLockStrategyAlwaysLock.class);

    SyncWithJoinLockStrategyAlwaysLock(SyncWithJoinLockStrategyId theTypeId, String theNodeId, SyncStrategy theSyncStrategy, Cluster theCluster) {
        super(theTypeId, theNodeId, theSyncStrategy, theCluster);
    }

    @Override
    public void unlock() throws Throwable {
        LOGGER.info("{} unlocking", mNodeId);
        mClusterJoinLock.unlock();
    }

    @Override
    public boolean synchronizeCheck() throws Throwable {
        // Synchronization runs before joinCluster, so the member joins with synchronized data; if
        // synchronization throws, the join is skipped.
        runSynchronize();

        LOGGER.info("{} joining the cluster", mNodeId);
        mMember.joinCluster();
        // true tells the caller that the join is already complete.
        return true;
    }

}
