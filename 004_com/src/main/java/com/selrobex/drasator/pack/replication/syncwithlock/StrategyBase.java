/*
 * Shared state and steps for the join-lock strategies. updateBase must supply the sync strategy
 * and cluster before any sync runs. lock then acquires the join lock and records the member and
 * lock that the subclass's synchronizeCheck and unlock use. runSynchronize times every sync and
 * appends the duration to mSyncTimes, which reset replaces and StrategyDelayUnlock reads.
 */
package com.selrobex.drasator.pack.replication.syncwithlock;

import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.drasator.DrasatorException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base strategy class
 *
 */
public abstract class StrategyBase implements StrategyBaseMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(StrategyBase.class);

    protected final String mNodeId;
    protected ClusterJoiner mMember;
    protected InterProcessTxLock mClusterJoinLock;
    protected SyncStrategy mSyncStrategy;
    protected Cluster mCluster;
    /**
     * Holds the duration in milliseconds of each runSynchronize call since the last reset; reset
     * swaps in a fresh list rather than clearing the old one.
     */
    protected AtomicReference<List<Long>> mSyncTimes = new AtomicReference<>(new ArrayList<>());
    private final StrategyId mTypeId;

    StrategyBase(
            final StrategyId theTypeId,
            final String theNodeId
    ) {
        mNodeId = theNodeId;
        mTypeId = theTypeId;
    }

    /**
     * Must run before runSynchronize, which dereferences mSyncStrategy and mCluster.
     */
    public void updateBase(
            SyncStrategy theSyncStrategy,
            Cluster theCluster
    ){
        mSyncStrategy = theSyncStrategy;
        mCluster = theCluster;
    }

    public  void lock(
        final UUID theJoinId,
        final InterProcessTxLock theClusterJoinLock,
        final ClusterJoiner theMember,
        final long theJoinTimeout
    ) throws Exception {
        try {
            // If the acquire returns false or throws, the member and lock fields keep their values
            // from any earlier call.
            boolean aAcquired = theClusterJoinLock.acquire(theJoinId, theJoinTimeout, TimeUnit.MILLISECONDS);
            if (!aAcquired) {
                LOGGER.debug("{} was unable to obtain join lock", mNodeId);
                // A timeout is reported as DrasatorException rather than as a false return.
                throw new DrasatorException("Could not obtain join lock, acquisition timed out");
            }
            // These fields are recorded only after a successful acquire, so unlock and
            // synchronizeCheck act on the lock this call obtained.
            mMember = theMember;
            mClusterJoinLock = theClusterJoinLock;
        } catch (IOException ioe){
            LOGGER.debug("There was a failure obtaining the join lock", ioe);
            // Unwraps the IOException so that interruption and Drasator errors reach the caller as
            // their own type. Any other root cause is wrapped.
            Throwable t = Throwables.getRootCause(ioe);
            Throwables.propagateIfInstanceOf(t, InterruptedException.class);
            Throwables.propagateIfInstanceOf(t, DrasatorException.class);
            throw new DrasatorException(t);
        }
    }

    protected void runSynchronize() throws DrasatorException, InterruptedException {
        final long startSyncTime = System.currentTimeMillis();
        try {
            LOGGER.info("Starting synchronizeCheck for {}", mNodeId);
            mSyncStrategy.synchronize(mCluster);
        } catch (Throwable aThr){
            LOGGER.info("Exception occurred synchronizing for {}: {}", mNodeId, aThr.getMessage());
            throw aThr;
        } finally {
            // The duration is recorded in finally, so a failed sync also adds to the list; a sync
            // that fails after 1200 ms still adds 1200.
            final long aTime = System.currentTimeMillis() - startSyncTime;
            mSyncTimes.get().add(aTime);
            LOGGER.info("Ended synchronizing for {}, took {}ms", mNodeId, aTime);
        }
    }

    public abstract boolean synchronizeCheck(final UUID theJoinId) throws Throwable;
    public abstract void unlock(final UUID theJoinId) throws Throwable;

    public StrategyId getJoinStrategyId(){
        return mTypeId;
    }

    public String getName() {
        return mTypeId.name();
    }

    @Override
    public void reset() {
        // Subclasses that override reset without calling super, such as StrategyAlwaysLock and
        // StrategyNeverLock, keep their sync history.
        mSyncTimes.set(new ArrayList<>());
    }
}
