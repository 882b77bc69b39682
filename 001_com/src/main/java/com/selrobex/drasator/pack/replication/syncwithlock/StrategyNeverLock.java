package com.selrobex.drasator.pack.replication.syncwithlock;

import java.util.UUID;

import org.apache.curator.RetryPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This strategy overrides StrategyBase to disable the use of the join lock.  Syncing will proceed without
 * requiring a lock from zookeeper.
 */
public class StrategyNeverLock extends StrategyBase implements StrategyNeverLockMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(StrategyNeverLock.class);

    public StrategyNeverLock(final RetryPolicy theRetryPolicy,
                             final StrategyId theTypeId,
                             final String theNodeId) {
        super(theRetryPolicy,
              theTypeId,
              theNodeId);
    }

    @Override
    public void unlock(UUID theJoinId, boolean isJoined) throws Throwable {
        // We still call release just in case we might possibly have a lock
        LOGGER.debug("unlocking");
        mClusterJoinLock.release(theJoinId);

        // No sync happens under the lock, so it always runs after release unless the caller
        // already joined.
        if (!isJoined) {
            LOGGER.debug("synchronizing");
            runSynchronize();
        }
    }

    @Override
    public boolean synchronizeCheck(UUID theJoinId) throws Throwable {
        LOGGER.debug("synchronizeCheck");
        // This always returns false, so this strategy never joins inside synchronizeCheck.
        return false;
    }

    @Override
    public void reset() {
        // Nothing to reset in this strategy.
    }
}
