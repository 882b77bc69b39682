/*
 * Join strategy that never synchronizes under the join lock. synchronizeCheck always reports the
 * join as incomplete, and unlock releases the lock first and then synchronizes.
 */
package com.selrobex.drasator.pack.replication.backoff;

import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.SyncStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncWithSyncWithJoinLockStrategyNeverLock extends SyncWithJoinLockStrategyBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncWithSyncWithJoinLockStrategyNeverLock.class);

    public SyncWithSyncWithJoinLockStrategyNeverLock(SyncWithJoinLockStrategyId theTypeId, String theNodeId, SyncStrategy theSyncStrategy, Cluster theCluster) {
        super(theTypeId, theNodeId, theSyncStrategy, theCluster);
    }

    @Override
    public void unlock() throws Throwable {
        LOGGER.info("unlocking");
        mClusterJoinLock.unlock();
        LOGGER.info("synchronizing");
        // Synchronizing after the release leaves the join lock free for other nodes in the
        // meantime; the elapsed time is still added to the history.
        runSynchronize();
    }

    @Override
    public boolean synchronizeCheck() throws Throwable {
        LOGGER.info("synchronizeCheck");
        // always synchronize out of the lock
        return false;
    }

}
