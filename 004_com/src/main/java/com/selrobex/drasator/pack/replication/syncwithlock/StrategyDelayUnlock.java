/*
 * Join strategy that decides from past sync durations whether to sync and join under the join
 * lock. A negative delay from the calculator means sync and join now, a positive delay starts a
 * DelayUnlockSyncWaiter, and zero does neither. unlock then either waits on that waiter, or
 * releases the lock and syncs when no join happened in this cycle.
 */
package com.selrobex.drasator.pack.replication.syncwithlock;

import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.drasator.pack.replication.ClusterJoiner;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrategyDelayUnlock extends StrategyBase implements StrategyDelayUnlockMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(StrategyDelayUnlock.class);
    private final DelayJoinUnlockTimeCalculator mDelayUnlockStrategy;
    private DelayUnlockSyncWaiter mSyncWaiter;
    /**
     * True only when synchronizeCheck joined during the current lock cycle.
     */
    private boolean mJoined;

    StrategyDelayUnlock(
            final StrategyId theTypeId,
            final String theNodeId,
            final DelayJoinUnlockTimeCalculator theDelayUnlockStrategy
    ) {
        super(theTypeId, theNodeId);
        mDelayUnlockStrategy = theDelayUnlockStrategy;
    }

    @Override
    public  void lock(
            final UUID theJoinId,
            final InterProcessTxLock theClusterJoinLock,
            final ClusterJoiner theMember,
            final long theJoinTimeout
    ) throws Exception {
        // The previous cycle's waiter and join flag are cleared before acquiring, so unlock acts
        // on this cycle only.
        mSyncWaiter = null;
        mJoined = false;
        super.lock(theJoinId, theClusterJoinLock, theMember, theJoinTimeout);
    }

    @Override
    public void unlock(final UUID theJoinId) throws Throwable {
        LOGGER.info("unlock entered");
        if (mSyncWaiter != null) {
            LOGGER.info("waiting for the sync thread to end");
            // This branch neither releases the lock nor syncs directly; it only waits on the
            // waiter created in synchronizeCheck.
            mSyncWaiter.waitForSynchronizeToEnd();
        } else {
            LOGGER.info("no sync thread, unlocking directly and then synching");
            mClusterJoinLock.release(theJoinId);
            //need to make sure a sync has run before exiting
            //this will catch the case where we got the lock and someone else joined
            if (!mJoined){
                LOGGER.info("nothing was joined so syncing now");
                runSynchronize();
            }
        }
        LOGGER.info("unlock exit");
    }

    @Override
    public boolean synchronizeCheck(final UUID theJoinId) throws Throwable {
        LOGGER.debug("{} synchronizeCheck", mNodeId);
        final long aDelayTime = getDelayTime();
        // With no recorded times the delay is 0, so the first cycle neither joins nor starts a
        // waiter and returns false, and the sync then runs in unlock.
        if (aDelayTime < 0) {
            LOGGER.info("{} synchronize under lock", mNodeId);
            runSynchronize();
            LOGGER.info("{} joining the cluster", mNodeId);
            mMember.joinCluster();
            mJoined = true;
            return true;
        } else if (aDelayTime > 0) {
            // start the sync so that it's ready
            mSyncWaiter = new DelayUnlockSyncWaiter(theJoinId, mNodeId, this, mClusterJoinLock, aDelayTime);
        }
        return false;
    }

    private long getDelayTime() {
        List<Long> aTimesList = mSyncTimes.get();
        if (aTimesList.size() == 0) {
            // An empty history maps to 0 without consulting the calculator.
            return 0;
        }
        return mDelayUnlockStrategy.getDelayTime(aTimesList);
    }
}
