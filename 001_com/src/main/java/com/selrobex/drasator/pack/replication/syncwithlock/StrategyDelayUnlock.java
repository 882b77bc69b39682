package com.selrobex.drasator.pack.replication.syncwithlock;

import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.drasator.pack.replication.ClusterJoiner;

import java.util.List;
import java.util.UUID;

import org.apache.curator.RetryPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This operates like {StrategyLockAfterN} except that unlocking and synchronizing is not linear.  The strategy
 * uses {mDelayUnlockStrategy} to determine how long to delay unlocking if a sync is needed.  When
 * {mDelayUnlockStrategy} reports a negative delay the sync runs while the join lock is held and the node joins
 * the cluster under that lock.  This allows syncs to continue in parallel up until the point where a sync can't
 * be allowed to fail, in which case the join lock is held to lock out updates.
 */
public class StrategyDelayUnlock extends StrategyBase implements StrategyDelayUnlockMBean {
    /**
     * mJoined is set only when the node joined under the lock, so unlock can skip the sync after
     * release.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StrategyDelayUnlock.class);

    private final DelayJoinUnlockTimeCalculator mDelayUnlockStrategy;
    private DelayUnlockSyncWaiter mSyncWaiter;
    private boolean mJoined;

    StrategyDelayUnlock(final RetryPolicy theRetryPolicy,
                        final StrategyId theTypeId,
                        final String theNodeId,
                        final int theMaxSyncHistory,
                        final DelayJoinUnlockTimeCalculator theDelayUnlockStrategy) {
        super(theRetryPolicy, theTypeId, theNodeId, theMaxSyncHistory);
        mDelayUnlockStrategy = theDelayUnlockStrategy;
    }

    @Override
    public void lock(UUID theJoinId, InterProcessTxLock theClusterJoinLock, final ClusterJoiner theMember, final long theJoinTimeout) throws Exception {
        // Clear the waiter and join flag from an earlier attempt so they don't steer this
        // attempt's unlock.
        mSyncWaiter = null;
        mJoined = false;
        super.lock(theJoinId, theClusterJoinLock, theMember, theJoinTimeout);
    }

    @Override
    public void unlock(UUID theJoinId, boolean isJoined) throws Throwable {
        LOGGER.info("unlock entered");
        // When a waiter exists this method never releases the lock itself, because the waiter owns
        // it.
        if (mSyncWaiter != null) {

            // The waiter was given the join lock and handles unlocking on its own.
            LOGGER.info("waiting for the sync thread to end");
            mSyncWaiter.waitForSynchronizeToEnd();
        } else {
            LOGGER.info("no sync thread, unlocking directly and then synching");
            mClusterJoinLock.release(theJoinId);
            // Sync after release only if no join happened here or in the caller.
            if (!(mJoined || isJoined)) {
                LOGGER.info("nothing was joined so syncing now");
                runSynchronize();
            }
        }
        LOGGER.info("unlock exit");
    }

    @Override
    public boolean synchronizeCheck(UUID theJoinId) throws Throwable {
        LOGGER.debug("{} synchronizeCheck", mNodeId);
        long aDelayTime = getDelayTime();

        // Negative delay: sync and join while still holding the lock. This is the only path that
        // returns true.
        if (aDelayTime < 0L) {
            LOGGER.info("{} synchronize under lock", mNodeId);
            runSynchronize();

            LOGGER.info("{} joining the cluster", mNodeId);
            mMember.joinCluster();
            this.mJoined = true;

            return true;
        } else if (aDelayTime > 0L) {
            // Starting this thread takes ownership of the lock.
            mSyncWaiter = new DelayUnlockSyncWaiter(theJoinId,
                                                    mNodeId,
                                                    this,
                                                    mClusterJoinLock,
                                                    aDelayTime);

        }
        return false;
    }

    /**
     * Gets how long to delay unlocking.  0 means to unlock immediately.  Less than 0 means don't unlock but
     * sync under lock; greater than 0 is a delay to unlock.
     *
     * @return The delay before unlocking, or a negative value to sync under lock.
     */
    private long getDelayTime() {
        final List<Long> aTimesList = mSyncTimes.get();

        // With no recorded sync times the delay is 0, so the first attempt always unlocks
        // immediately.
        if (aTimesList.size() == 0) {
            return 0;
        }

        return mDelayUnlockStrategy.getDelayTime(aTimesList);
    }
}
