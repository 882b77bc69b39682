/*
 * Join strategy that always synchronizes and joins the cluster while it still holds the join lock,
 * so synchronizeCheck always returns true and unlock only releases the lock.
 */
package com.selrobex.drasator.pack.replication.syncwithlock;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrategyAlwaysLock extends StrategyBase implements StrategyAlwaysLockMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(StrategyAlwaysLock.class);

    StrategyAlwaysLock(final StrategyId theTypeId, final String theNodeId) {
        super(theTypeId, theNodeId);
    }

    @Override
    public void unlock(final UUID theJoinId) throws Throwable {
        LOGGER.info("{} unlocking", mNodeId);
        mClusterJoinLock.release(theJoinId);
    }

    @Override
    public boolean synchronizeCheck(final UUID theJoinId) throws Throwable {
        // If the sync throws, the exception propagates and joinCluster is skipped.
        runSynchronize();
        LOGGER.info("{} joining the cluster", mNodeId);
        mMember.joinCluster();
        return true;
    }

    @Override
    public void reset() {
        //nothing to do in this strategy
    }
}
