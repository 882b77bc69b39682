/*
 * Join strategy that never joins under the join lock: synchronizeCheck always returns false, and
 * unlock releases the lock first and then runs the sync.
 */
package com.selrobex.drasator.pack.replication.syncwithlock;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrategyNeverLock extends  StrategyBase implements StrategyNeverLockMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(StrategyAlwaysLock.class);

    public StrategyNeverLock(
            final StrategyId theTypeId,
            final String theNodeId
    ) {
        super(theTypeId, theNodeId);
    }

    @Override
    public void unlock(final UUID theJoinId) throws Throwable {
        LOGGER.debug("unlocking");
        // Release comes before the sync, so other joiners are not held up by a long sync, and a
        // sync failure propagates after the lock is already released.
        mClusterJoinLock.release(theJoinId);
        LOGGER.debug("synchronizing");
        runSynchronize();
    }

    @Override
    public boolean synchronizeCheck(final UUID theJoinId) throws Throwable {
        LOGGER.debug("synchronizeCheck");
        return false;
    }

    @Override
    public void reset() {
        // nothing to do in this class
    }
}
