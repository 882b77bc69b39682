package com.selrobex.drasator.pack.replication.backoff;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterJoiner;
import com.selrobex.drasator.pack.replication.SyncStrategy;
import com.selrobex.drasator.pack.replication.util.DistributedLock;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls how quickly to attempt to obtain the cluster lock on joining.
 * <p>
 *     This gets tricky as it does not make sense to do a synchronization while holding the cluster join lock.  This class
 *     is called while joining so that when it is time to release the join lock,
 *     the strategy instance gets to decide if now is the time to do the synch.
 * </p>
 *
 * <p>
 *   Warning: This object is reused for the duration of the cluster member's lifetime, so be sure to reset any state
 *   in the lock method.
 * </p>
 */
public abstract class SyncWithJoinLockStrategyBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncWithJoinLockStrategyBase.class);

    protected final String mNodeId;
    protected ClusterJoiner mMember;
    protected DistributedLock mClusterJoinLock;
    protected SyncStrategy mSyncStrategy;
    protected Cluster mCluster;

    /**
     * History of the times it took to synchronize.
     */
    protected List<Long> mSyncTimes = new ArrayList<>();

    private final SyncWithJoinLockStrategyId mTypeId;

    SyncWithJoinLockStrategyBase(SyncWithJoinLockStrategyId theTypeId, String theNodeId, SyncStrategy theSyncStrategy, Cluster theCluster) {
        mNodeId = theNodeId;
        mTypeId = theTypeId;
        updateBase(theSyncStrategy, theCluster);
    }

    /**
     * The factory calls this to reuse an instance with a new sync strategy and cluster. The
     * mSyncTimes history is kept.
     */
    public void updateBase(SyncStrategy theSyncStrategy, Cluster theCluster) {
        mSyncStrategy = theSyncStrategy;
        mCluster = theCluster;
    }

    /**
     * Obtain the join lock and remember the member holding it.
     */
    public void lock(DistributedLock theClusterJoinLock, ClusterJoiner theMember, long theJoinTimeout) throws InterruptedException {
        try {
            // The timeout is in milliseconds. A timeout throws, and mMember and mClusterJoinLock
            // are set only after the lock is held. A failed attempt leaves the values from the
            // last attempt.
            boolean aAcquired = theClusterJoinLock.tryLock(theJoinTimeout, TimeUnit.MILLISECONDS);
            if (!aAcquired) {
                LOGGER.debug("{} was unable to obtain join lock", mNodeId);
                throw new DrasatorException("Could not obtain join lock, acquisition timed out");
            }
           mMember = theMember;
           mClusterJoinLock = theClusterJoinLock;
        } catch (IOException ioe) {
            LOGGER.debug("There was a failure obtaining the join lock", ioe);
            // Unwraps the IOException to its root cause. Interruption and DrasatorException
            // propagate as they are, and anything else is wrapped.
            Throwable t = Throwables.getRootCause((ioe));
            Throwables.propagateIfInstanceOf(t, InterruptedException.class);
            Throwables.propagateIfInstanceOf(t, DrasatorException.class);
            throw new DrasatorException(t);
        }
    }

    /**
     * Called to unlock (and then synchronize) as per the strategy.
     */
    public abstract void unlock() throws Throwable;

    /**
     * See if it is now a good time to do the synchronization.
     * @return true if the process is complete, false if not.
     */
    public abstract boolean synchronizeCheck() throws Throwable;

    /**
     * Perform the synchronization and record how long it took to run.
     */
    protected void runSynchronize() throws DrasatorException, InterruptedException {
        // Wall-clock milliseconds. The duration is recorded in finally, so failed runs also add an
        // entry and feed later delay calculations.
        long startSyncTime = System.currentTimeMillis();
        try {
            LOGGER.info("Starting synchronizeCheck for {}", mNodeId);
            mSyncStrategy.synchronize(mCluster);
        } catch (Throwable aThr) {
            LOGGER.info("Exception occurred synchronizing for {}: {}", mNodeId, aThr.getMessage());
            // Precise rethrow: only the checked exceptions the try block can throw leave here,
            // which matches the declared ones.
            throw aThr;
        } finally {
            long aTime = System.currentTimeMillis() - startSyncTime;
            mSyncTimes.add(aTime);
            LOGGER.info("Ended synchronizing for {}, took {}ms", mNodeId, aTime);
        }
    }

    public SyncWithJoinLockStrategyId getJoinStrategyId() {
        return mTypeId;
    }
}
