package com.selrobex.drasator.pack.replication.syncwithlock;

import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.common.util.concurrent.SharedExecutor;
import java.util.concurrent.Future;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the sync on the shared executor while the join thread holds the join lock. The join thread
 * releases the lock when the sync finishes or the wait time passes, whichever comes first, then
 * still waits for the sync to end.
 */
public class DelayUnlockSyncWaiter implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DelayUnlockSyncWaiter.class);
    private final Future<?> mRunnerFuture;
    private final String mNodeId;
    private final Date mEndWaitDate;
    private final Lock mLock;
    private boolean mDone = false;
    private final Condition mCondition;
    private InterProcessTxLock mJoinLock;
    private final StrategyBase mSyncManager;
    private Throwable mSyncThreadException = null;
    private UUID mJoinId;

    public DelayUnlockSyncWaiter(final UUID theJoinId,
                                 final String theNodeId,
                                 final StrategyBase theSyncManager,
                                 final InterProcessTxLock theClusterJoinLock,
                                 final long theWaitTime) {
        mSyncManager = theSyncManager;
        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();
        mEndWaitDate = new Date(System.currentTimeMillis() + theWaitTime);
        mJoinId = theJoinId;
        mNodeId = theNodeId;
        mJoinLock = theClusterJoinLock;
        // Submission must stay last so that every field is set before run() can start.
        mRunnerFuture = SharedExecutor.get().submit(this);
    }

    @Override
    public void run() {
        LOGGER.info("{} starting to synchronizeCheck", mNodeId);
        try {
            mSyncManager.runSynchronize();
        }
        catch (Throwable aThr) {
            //we must store the error the sync action as it may result in an unlock time that runs out.
            //in that case, re-throw this exception rather than the success from unlocking.
            //otherwise they appear exactly as a "successful" sync/join
            //this is becasue if we get an error here but complete the sync and turn on the cluster stuff,
            //there would be no indication outside of anything looking at the sync time counts
            LOGGER.error("Synchronize failed.  Storing the error so that it can be thrown in the join thread", aThr);
            // The sync error is kept so the join thread rethrows it. Otherwise a failed sync that
            // outlasts the wait would look like a successful join.
            mSyncThreadException = aThr;
        }
        LOGGER.info("{} synchronization completed.", mNodeId);
        // mDone is set under mLock, so the waiter cannot miss the signal between checking the flag
        // and awaiting.
        mLock.lock();
        try {
            mDone = true;
            mCondition.signalAll();
        }
        finally {
            mLock.unlock();
        }
    }

    public void waitForSynchronizeToEnd() throws Throwable {

        boolean aJoinReleased = false;
        mLock.lock();
        try {
            if (!mDone) {
                LOGGER.info("{} waiting until {} to unlock", mNodeId, mEndWaitDate);
                mCondition.awaitUntil(mEndWaitDate);
            }
            LOGGER.info("{} unlocking the join lock.", mNodeId);
            // The release uses the same join id as the acquire. From here on other nodes may join
            // while this sync keeps running.
            aJoinReleased = true;
            mJoinLock.release(mJoinId);
            // Looping on the flag guards against spurious wakeups.
            while (!mDone) {
                mCondition.await();
            }
        }
        catch (Throwable aThr) {
            if (!aJoinReleased) {
                mJoinLock.release(mJoinId);
            }
            if (mSyncThreadException != null) {
                //we have stored an error from the sync thread, we must ensure that we handle it separately
                LOGGER.warn("{} ignoring exception : {} in favor of exception {}", mNodeId, mSyncThreadException, aThr);
                // The stored error is cleared so that the finally block does not replace the
                // exception being thrown here.
                mSyncThreadException = null;
            }
            LOGGER.error("An exception occurred while dealing with the unlock logic.", aThr);
            throw aThr;
        }
        finally {

            // mLock must be released before blocking on the future, because run() needs it to
            // finish.
            mLock.unlock();
            LOGGER.debug("Waiting for the running thread to complete");
            mRunnerFuture.get();
            mRunnerFuture.cancel(true);

            if (mSyncThreadException != null) {
                LOGGER.error("{}: an error occurred in the synchronization thread.  Re-throwing it here.", mNodeId);
                throw mSyncThreadException;
            }
        }
    }
}
