/*
 * Runs the strategy's synchronization on a shared executor thread while the joining thread keeps
 * the cluster join lock until that synchronization ends or a deadline passes. Submitting in the
 * constructor starts the synchronization at construction. run reports completion through mDone and
 * mCondition under mLock. waitForSynchronizeToEnd waits on them, releases the join lock, then
 * waits for completion and rethrows any error the sync thread stored.
 */
package com.selrobex.drasator.pack.replication.backoff;

import com.selrobex.common.util.concurrent.SharedExecutor;
import com.selrobex.drasator.pack.replication.util.DistributedLock;
import java.util.concurrent.Future;

import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages waiting for the cluster lock in order to continue with the unlock.
 */
public class DelayUnlockSyncWaiter implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DelayUnlockSyncWaiter.class);

    private final Future<?> mRunnerFuture;
    private final String mNodeId;
    private final Date mEndWaitDate;
    private final Lock mLock;
    private boolean mDone = false;
    private final Condition mCondition;
    private DistributedLock mJoinLock;
    private final SyncWithJoinLockStrategyBase mSyncManager;
    private Throwable mSyncThreadException = null;

    public DelayUnlockSyncWaiter(String theNodeId, SyncWithJoinLockStrategyBase theSyncManager, DistributedLock theClusterJoinLock, long theWaitTime) {

        mSyncManager = theSyncManager;
        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();
        // The deadline is absolute and fixed at construction: with a wait time of 200 ms, the join
        // lock is held no longer than 200 ms after creation, however late waitForSynchronizeToEnd
        // is called.
        mEndWaitDate = new Date(System.currentTimeMillis() + theWaitTime);
        mNodeId = theNodeId;
        mJoinLock = theClusterJoinLock;
        mRunnerFuture = SharedExecutor.get().submit(this);
    }

    /**
     * Thread method for the synchronize operation.
     */
    @Override
    public void run() {
        LOGGER.info("{} starting to synchronizeCheck", mNodeId);

        try {

            mSyncManager.runSynchronize();

        } catch (Throwable aThr) {
            LOGGER.error("Synchronize failed.  Storing the error so that it can be thrown in the join thread", aThr);
            // The failure is stored rather than thrown so that the waiting thread can rethrow it
            // after the join lock is released.
            mSyncThreadException = aThr;
        }

        LOGGER.info("{} synchronization completed.", mNodeId);

        // mDone is set even after a failure, so the waiting loop below is always signalled.
        mLock.lock();
        try {
            mDone = true;
            mCondition.signalAll();
        } finally {
            mLock.unlock();
        }
    }

    public void waitForSynchronizeToEnd() throws Throwable {
        boolean aJoinUnlocked = false;
        mLock.lock();
        try {
            if (!mDone) {
                LOGGER.info("{} waiting until {} to unlock", mNodeId, mEndWaitDate);
                // not done yet so wait for a bit
                mCondition.awaitUntil(mEndWaitDate);
            }

            // either the synchronization finished or the wait time is up
            LOGGER.info("{} unlocking the join lock.", mNodeId);
            // The flag is set before unlocking so that the catch block does not release the join
            // lock a second time.
            aJoinUnlocked = true;
            mJoinLock.unlock();

            // and wait for the thread to stop too
            while (!mDone) {
                mCondition.await();
            }
        } catch (Throwable aThr) {
            if (!aJoinUnlocked) {
                mJoinLock.unlock();
            }
            // The exception from this thread takes precedence; clearing the stored one stops the
            // finally block from throwing it over aThr.
            if (mSyncThreadException != null) {
                LOGGER.warn("{} ignoring exception : {} in favor of exception {}", mNodeId, mSyncThreadException, aThr);
                mSyncThreadException = null;
            }
            LOGGER.error("An exception occurred while dealing with the unlock logic.", aThr);
            throw aThr;
        } finally {
            mLock.unlock();

            LOGGER.debug("Waiting for the running thread to complete");
            // Blocks until run has returned, so the stored sync exception has its final value
            // before it is checked below.
            mRunnerFuture.get();
            mRunnerFuture.cancel(true);

            if (mSyncThreadException != null) {
                LOGGER.error("{}: an error occurred in the synchronization thread.  Re-throwing it here.", mNodeId);
                throw mSyncThreadException;
            }
        }
    }
}
