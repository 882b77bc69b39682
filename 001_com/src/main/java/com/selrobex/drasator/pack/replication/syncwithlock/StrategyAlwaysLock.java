package com.selrobex.drasator.pack.replication.syncwithlock;

import java.util.UUID;

import org.apache.curator.RetryPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This strategy always synchronizes while holding the cluster join lock on joins, whether or not the node is
 * currently out-of-date, and joins the cluster before the lock is released.
 */

public class StrategyAlwaysLock extends StrategyBase implements StrategyAlwaysLockMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(StrategyAlwaysLock.class);

    StrategyAlwaysLock(final RetryPolicy theRetryPolicy, final StrategyId theTypeId, final String theNodeId) {
        super(theRetryPolicy, theTypeId, theNodeId);
    }

    @Override
    public void unlock(final UUID theJoinId, boolean isJoined) throws Throwable {
        LOGGER.info("{} unlocking", mNodeId);
        mClusterJoinLock.release(theJoinId);
    }


    /**
     * The sync and the join both run while the join lock is still held, because unlock comes
     * later.
     */
    @Override
    public boolean synchronizeCheck(UUID theJoinId) throws Throwable {
        //always execute the sync operation regardless of whether or not the node is current or not
        runSynchronize();
        LOGGER.info("{} joining the cluster", mNodeId);
        mMember.joinCluster();
        return true; // the node is always out-of-date
    }



    /**
     * This overrides the base reset, so the sync time history is never cleared for this strategy.
     */
    @Override
    public void reset() {
        // do nothing
    }
}
