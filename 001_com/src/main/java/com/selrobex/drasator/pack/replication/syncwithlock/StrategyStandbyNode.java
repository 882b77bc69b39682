/*
 * Runs a standby node's synchronization through a state machine with the states WAITING, SYNCING,
 * PAUSING and PAUSED. synchronizeCheck fires SYNC_STARTED, and only from WAITING does that call
 * startSync. startSync submits runSynchronize to one daemon thread shared by all instances and
 * stores the future that synchronizeCheck then waits on. The submitted task fires SYNC_ENDED when
 * it finishes, which moves SYNCING back to WAITING or PAUSING on to PAUSED. setPause feeds pause
 * and unpause requests into the same machine, and synchronizeCheck always reports that no rejoin
 * is needed.
 */
package com.selrobex.drasator.pack.replication.syncwithlock;

import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.api.admin.pack.StandbyNodeState;
import com.selrobex.drasator.api.admin.pack.StateMachine;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterJoiner;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.PackAdminConnection;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.curator.retry.RetryForever;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.api.admin.pack.StandbyNodeState.PAUSED;
import static com.selrobex.drasator.api.admin.pack.StandbyNodeState.PAUSING;
import static com.selrobex.drasator.api.admin.pack.StandbyNodeState.SYNCING;
import static com.selrobex.drasator.api.admin.pack.StandbyNodeState.WAITING;
import static com.selrobex.drasator.pack.replication.syncwithlock.StrategyStandbyNode.EVENT.PAUSE_REQUESTED;
import static com.selrobex.drasator.pack.replication.syncwithlock.StrategyStandbyNode.EVENT.SYNC_ENDED;
import static com.selrobex.drasator.pack.replication.syncwithlock.StrategyStandbyNode.EVENT.SYNC_STARTED;
import static com.selrobex.drasator.pack.replication.syncwithlock.StrategyStandbyNode.EVENT.UNPAUSE_REQUESTED;

public class StrategyStandbyNode extends StrategyBase implements StrategyStandbyNodeMBean {
    /**
     * Inputs to mStateMachine; the constructor maps each state and event pair to a next state and
     * a handler.
     */
    enum EVENT {
        PAUSE_REQUESTED, UNPAUSE_REQUESTED, SYNC_STARTED, SYNC_ENDED
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(StrategyStandbyNode.class);

    /**
     * Static with one thread, so every instance in the JVM shares it. At most one synchronization
     * runs at a time, and further submissions queue behind it. Its thread is a daemon: nothing shuts
     * the pool down, and it must not keep a stopped node's JVM alive.
     */
    private static final ExecutorService mExecutor = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setDaemon(true).build());
    /**
     * The time, in milliseconds, to wait before attempting to acquire the lock for synchronization again.
     */
    private long mMinSyncTimeMS;
    /**
     * The last time, in milliseconds, a successful sync happened.
     */
    private long mLastTimeSync = 0;
    /**
     * Incremented by startSync when a sync is submitted, so it counts started synchronizations,
     * not finished ones.
     */
    private long mSyncCount = 0;
    /**
     * The state machine that controls what should happen when actions are taken on the strategy.
     */
    protected StateMachine<StandbyNodeState, EVENT, String> mStateMachine = new StateMachine<>(StandbyNodeState.WAITING);
    /**
     * A pointer to a future that might be waiting on the synchronization to finish, our only way of keeping track of if
     * a synch is happening.
     */
    protected Future<Void> mSyncFuture = null;
    /**
     * The home directory where we can store info for this strategy.
     */
    protected final File mDrasatorHome;

    /**
     * theSyncIntervalInMS is both the minimum sync time and the sleep between retries; it is
     * narrowed to int for Curator's RetryForever, which takes milliseconds.
     */
    public StrategyStandbyNode(final String theNodeId, final long theSyncIntervalInMS, final File theStadogHome) {
        super(new RetryForever((int) theSyncIntervalInMS), StrategyId.STANDBY_NODE, theNodeId);
        mMinSyncTimeMS = theSyncIntervalInMS;
        mDrasatorHome = theStadogHome;

        // The last argument of each transition is the message logTransition logs; only WAITING on
        // SYNC_STARTED calls startSync, so a sync can begin only from WAITING.
        mStateMachine.addTransition(WAITING, PAUSE_REQUESTED, PAUSED, this::logTransition, "Standby node pausing synchronization");
        mStateMachine.addTransition(WAITING, SYNC_STARTED, SYNCING, this::startSync, "Standby starting synchronization with the cluster");
        mStateMachine.addTransition(WAITING, UNPAUSE_REQUESTED, WAITING, this::logTransition, "A synchronization unpause was requested but we are not paused");

        // Ending the outstanding sync completes the pause, while revoking the pause returns to
        // SYNCING because that sync is still running.
        mStateMachine.addTransition(PAUSING, SYNC_ENDED, PAUSED, this::logTransition, "The outstanding synchronization ended we are now pausing synchronization");
        mStateMachine.addTransition(PAUSING, PAUSE_REQUESTED, PAUSING, this::logTransition, "A pause was requested but we are already waiting to pause");
        mStateMachine.addTransition(PAUSING, UNPAUSE_REQUESTED, SYNCING, this::logTransition, "Revoking the pause before it happened");

        mStateMachine.addTransition(PAUSED, SYNC_STARTED, PAUSED, this::logTransition, "A synchronization was requested but the standby node has synchronizations paused, skipping.");
        mStateMachine.addTransition(PAUSED, PAUSE_REQUESTED, PAUSED, this::logTransition, "A pause was requested but we are already paused");
        mStateMachine.addTransition(PAUSED, UNPAUSE_REQUESTED, WAITING, this::logTransition, "The pause on the standby node synchronization was lifted and it will begin synching again");

        // SYNC_ENDED is fired by the task startSync submitted, so a finished sync returns to
        // WAITING and lets the next SYNC_STARTED begin another.
        mStateMachine.addTransition(SYNCING, SYNC_ENDED, WAITING, this::logTransition, "The standby node finished synching with the cluster");
        mStateMachine.addTransition(SYNCING, PAUSE_REQUESTED, PAUSING, this::logTransition, "A pause was requested while synching, when the current synchronization finishes the standby node will be set to paused");
        mStateMachine.addTransition(SYNCING, UNPAUSE_REQUESTED, SYNCING, this::logTransition, "An unpause was requested but the standby node is not paused");

    }

    @Override
    public void lock(final UUID theJoinId,
                     final InterProcessTxLock theClusterJoinLock,
                     final ClusterJoiner theMember,
                     final long theJoinTimeout)
            throws Exception {
        // NOOP when we are a standby node
        LOGGER.debug("standby node lock");
    }

    @Override
    public void unlock(final UUID theJoinId, final boolean isJoined)
            throws Throwable {
        // NOOP when we are a standby node
        LOGGER.debug("standby node unlock");
    }

    @Override
    public synchronized boolean synchronizeCheck(final UUID theJoinId)
            throws Throwable {
        // Starts a synchronization unless paused and waits for it to finish.
        LOGGER.info("standby node synchronizeCheck");

        // Cleared first, so a non-null value after the event below shows that startSync ran for
        // this call; in PAUSED the transition only logs and the future stays null.
        mSyncFuture = null;

        mStateMachine.eventOccurred(SYNC_STARTED);

        if (mSyncFuture != null) {
            try {
                // Blocks until the sync task has finished, including any time it spends queued
                // behind another instance's sync on the shared thread.
                mSyncFuture.get();
            }
            catch (ExecutionException thr) {
                // Rethrows what runSynchronize threw, not the ExecutionException that wraps it.
                throw thr.getCause();
            }
            finally {
                // Cleared on success and on failure, so the next call starts from null.
                mSyncFuture = null;
            }
        }

        // Never rejoin the cluster no matter what as the standby node can only be a standby node.
        return false;
    }

    @Override
    public boolean needsSync(final Cluster theCluster)
            throws DrasatorException {
        LOGGER.debug("standby node needsSync");
        // A standby node asks to synchronize on every check.
        return true;
    }

    @Override
    public void reset() {
    }

    @Override
    public long getMinSyncTimeMS() {
        return mMinSyncTimeMS;
    }

    @Override
    public void setMinSyncTimeMS(final long theMinSyncTimeMS) {
        mMinSyncTimeMS = theMinSyncTimeMS;
        // The retry policy is rebuilt so that retries use the new interval, since the inherited
        // one was built with the old value.
        mRetryPolicy = new RetryForever((int) theMinSyncTimeMS);
    }

    @Override
    public long getLastTimeSync() {
        return mLastTimeSync;
    }

    @Override
    public void setLastTimeSync(final long theLastTimeSync) {
        mLastTimeSync = theLastTimeSync;
    }

    @Override
    public long getSyncCount() {
        return mSyncCount;
    }

    /**
     * Both this and synchronizeCheck lock this instance, and synchronizeCheck holds the lock while
     * it waits for the sync, so a call made during that wait goes ahead only after the sync ends.
     */
    public synchronized void setPause(boolean thePause)
            throws Exception {
        if  (thePause) {
            mStateMachine.eventOccurred(PAUSE_REQUESTED);
        }
        else {
            mStateMachine.eventOccurred(UNPAUSE_REQUESTED);
        }
    }

    public synchronized StandbyNodeState getState() {
        return mStateMachine.getCurrentState();
    }

    /**
     * Handler for every transition except the one that starts a sync; the user object is the
     * message string passed to addTransition.
     */
    public void logTransition(StateMachine.StateTransition aTrans) {
        LOGGER.info((String) aTrans.getUserObject());
    }

    /**
     * Starts a synchronization
     */
    public void startSync(StateMachine.StateTransition aTrans) {
        LOGGER.info("Synchronizing the standby node");
        // The finally fires SYNC_ENDED even when runSynchronize throws, so a failed sync still
        // moves the state machine out of SYNCING or PAUSING.
        mSyncFuture = mExecutor.submit(() -> {
            try {
                runSynchronize();
            }
            finally {
                mStateMachine.eventOccurred(SYNC_ENDED);
            }
            return null;
        });
        mSyncCount++;
    }

    @Override
    public void enforceLicense(final Cluster theCluster,
                               final DrasatorLicense theLicense) {
        // The license check goes through the current coordinator, whose admin connection is asked
        // to authorize this standby's member id, read from the home directory by the impl
        // StandbyNodeState class rather than the imported enum.
        ClusterMember aMember = theCluster.getCurrentCoordinator();
        if (aMember != null) {
            PackAdminConnection aPackConn = aMember.getAdminConnection();
            String aMemberId = com.selrobex.drasator.pack.replication.impl.StandbyNodeState.getMemberId(mDrasatorHome);
            aPackConn.authorizeStandbyMember(aMemberId);
        }
        else {
            // Without a coordinator the standby cannot be authorized, so the check fails.
            throw new DrasatorLicenseException("Unable to determine the cluster coordinator to check the standby node license");
        }
    }
}
