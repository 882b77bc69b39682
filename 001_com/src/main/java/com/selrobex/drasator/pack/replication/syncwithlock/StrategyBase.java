package com.selrobex.drasator.pack.replication.syncwithlock;

import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterJoiner;
import com.selrobex.drasator.pack.replication.SyncStrategy;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.RetryPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class that handles most of the joining strategy details, with the exception of:
 * - the check that synchronizes the node and rejoins the cluster.
 * - the release of the join lock.
 */

public abstract class StrategyBase implements StrategyBaseMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(StrategyBase.class);
    protected final int mMaxSyncTimeHistory;

    protected final String mNodeId;
    protected ClusterJoiner mMember;
    protected InterProcessTxLock mClusterJoinLock;
    protected SyncStrategy mSyncStrategy;
    protected Cluster mCluster;
    /**
     * Sync durations in milliseconds, oldest first, capped at mMaxSyncTimeHistory. reset() swaps
     * in a new list, while runSynchronize adds to the current one.
     */
    protected AtomicReference<List<Long>> mSyncTimes = new AtomicReference<>(new ArrayList<>());

    protected RetryPolicy mRetryPolicy;
    private final StrategyId mTypeId;

    /**
     * Create a new join strategy with the provided arguments.
     * Retry policy : a retry policy for acquiring the join lock if it is busy due to another node joining
     * TypeId, the unique id of strategy
     * TheNodeId, the id of this node used in logging
     */
    public StrategyBase(final RetryPolicy theRetryPolicy, final StrategyId theTypeId, final String theNodeId) {
        // Keeps the last 64 sync durations by default.
        this(theRetryPolicy, theTypeId, theNodeId, 64);
    }

    public StrategyBase(final RetryPolicy theRetryPolicy, final StrategyId theTypeId, final String theNodeId, final int theMaxSyncTimeHistory) {
        mRetryPolicy = theRetryPolicy;
        mNodeId = theNodeId;
        mTypeId = theTypeId;
        mMaxSyncTimeHistory = theMaxSyncTimeHistory;
    }

    /**
     * Sets the sync strategy and cluster used for synchronization
     * @param theSyncStrategy
     * @param theCluster
     */
    public void updateBase(final SyncStrategy theSyncStrategy, final Cluster theCluster){
        mSyncStrategy = theSyncStrategy;
        mCluster = theCluster;
    }

    public void enforceLicense(final  Cluster theCluster, final DrasatorLicense theLicense){
        // The license quantity counts the new node too. With quantity 3, a cluster that already
        // has 3 members rejects the start.
        if (theLicense.getInfo().getQuantity() <= theCluster.allMembers().size()) {
            throw new DrasatorLicenseException("Cannot start a new node, cluster size is already at maximum allowed by the license");
        }
    }

    public boolean needsSync(final Cluster theCluster) throws DrasatorException, InterruptedException {
        return mSyncStrategy.needsSync(theCluster);
    }


    /**
     * The join id must be the same one later passed to unlock. The member and lock are stored only
     * after a successful acquire, so synchronizeCheck and unlock depend on this being called
     * first.
     */
    public void lock(final UUID theJoinId, final InterProcessTxLock theClusterJoinLock, final ClusterJoiner theMember, final long theJoinTimeout) throws Exception {
        try {
            //must always acquire the join lock
            boolean aAcquired = theClusterJoinLock.acquire(theJoinId, theJoinTimeout, TimeUnit.MILLISECONDS);
            if (!aAcquired) {
                LOGGER.debug("{} was unable to obtain join lock", mNodeId);
                throw new DrasatorException("Could not obtain join lock, acquisition timed out");
            }

            mMember = theMember;
            mClusterJoinLock = theClusterJoinLock;
            return;
        }
        catch (IOException ioe) {
            LOGGER.debug("There was a failure obtaining the join lock", ioe);
            // The root cause is unwrapped so an interrupt still surfaces as InterruptedException
            // rather than a wrapped error.
            Throwable t = Throwables.getRootCause(ioe);
            Throwables.propagateIfInstanceOf(t, InterruptedException.class);
            Throwables.propagateIfInstanceOf(t, DrasatorException.class);
            throw new DrasatorException(t);
        }
    }

    /**
     * Runs the synchronization against the cluster and records how long it took in the sync time history,
     * keeping at most the configured number of entries.
     */
    protected void runSynchronize() throws DrasatorException, InterruptedException {
        long startSyncTime = System.currentTimeMillis();
        try {
            LOGGER.info("Starting synchronizeCheck for {}", mNodeId);
            mSyncStrategy.synchronize(mCluster);
        }
        catch (Throwable aThr) {
            LOGGER.info("Exception occurred synchronizing for {}: {}", mNodeId, aThr.getMessage());
            throw aThr;
        }
        finally {
            // The duration is recorded in finally, so failed syncs also count toward the history
            // the delay calculator reads. Past the cap, the oldest entry is dropped.
            long aTime = System.currentTimeMillis() - startSyncTime;
            mSyncTimes.getAndUpdate(x -> {
                x.add(aTime);
                if (x.size() > mMaxSyncTimeHistory) {
                    x.remove(0);
                }
                return x;
            });
            LOGGER.info("Ended synchronizing for {}, took {}ms", mNodeId, aTime);
        }
    }

    public abstract boolean synchronizeCheck(UUID theJoinId) throws Throwable;

    public abstract void unlock(final UUID theJoinId, boolean isJoined) throws Throwable;

    public StrategyId getJoinStrategyId() {
        return mTypeId;
    }

    public String getName() {
        return mTypeId.name();
    }

    @Override
    public void reset() {
        mSyncTimes.set(new ArrayList<>());
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    private static class MetricsCollector {
    }
}
