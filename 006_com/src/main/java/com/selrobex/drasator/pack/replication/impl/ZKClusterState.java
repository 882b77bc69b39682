/*
 * Keeps this process's view of a replication cluster in ZooKeeper through Curator: membership,
 * coordinator election, cluster-wide locks, and per-database last-transaction records. Most
 * storage goes through the ZKUtils helper. The join lock is layered on the admin lock, the write
 * side of the transaction lock, and a lease-counting semaphore. A process must call join before
 * registering a coordinator listener, because join creates the election latch that listener
 * attaches to. Close undoes these steps in a set order: it leaves the election, releases held
 * locks, removes the participant node, and finally stops the Curator client.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.base.Closeable;
import com.selrobex.common.curator.framework.locks.InterProcessSemaphoreMutexWithData;
import com.selrobex.common.curator.framework.locks.InterProcessSemaphoreReadWriteLock;
import com.selrobex.common.curator.framework.locks.ReadWriteLock;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.CoordinatorChangeListener;
import com.selrobex.drasator.pack.replication.RemoveListener;
import com.selrobex.drasator.pack.replication.tx.MultiNodeTransaction;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.curator.RetryLoop;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.api.PathAndBytesable;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessMultiLock;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.recipes.locks.Lease;
import org.apache.curator.framework.recipes.shared.SharedCountListener;
import org.apache.curator.framework.recipes.shared.SharedCountReader;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Cluster State storage via Zookeeper
 * </p>
 */
public final class ZKClusterState extends AbstractClusterState implements ClusterState {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZKClusterState.class);

    /**
     * One second (1000 ms) is the total time getCoordinator keeps polling for an elected
     * coordinator.
     */
    private static final long WAIT_PERIOD_FOR_COORDINATOR_ELECTION = TimeUnit.SECONDS.toMillis(1);

    private final CuratorFramework mCuratorFramework;

    private final ClusterNodeFactory mClusterNodeFactory;

    private final ZKUtils mZKUtils;

    /**
     * Created by join and null before it; the participant-node watcher and close both act on it.
     */
    private ZKLeaderLatch mCoordinatorLatch;

    /**
     * Notified when this process's own participant node is deleted, which means it was removed
     * from the cluster.
     */
    private RemoveListener mRemoveListener;

    private final InterProcessLock mAdminLock;

    private final InterProcessLock mJoinLock;

    /**
     * Read-write lock under /locks/transaction: its shared side serves writeLock, and its
     * exclusive side is part of the join lock.
     */
    private final ReadWriteLock mTxnLock;

    public ZKClusterState(final CuratorFramework theCuratorFramework, final ClusterNodeFactory theClusterNodeFactory) throws Exception {

        super(new ZKMultiNodeTransactionStatus(theCuratorFramework));
        mCuratorFramework = theCuratorFramework;
        mZKUtils = new ZKUtils(mCuratorFramework);
        mClusterNodeFactory = theClusterNodeFactory;
        mTxnLock = new InterProcessSemaphoreReadWriteLock(theCuratorFramework, "/locks/transaction");
        mAdminLock = new InterProcessSemaphoreMutexWithData(theCuratorFramework, "/locks/admin");
        // The join lock's inner lock is a multi-lock, so whoever holds it holds both the admin
        // lock and the exclusive transaction lock together.
        mJoinLock = new RevocableJoinLock(theCuratorFramework, new InterProcessMultiLock(Lists.newArrayList(mAdminLock, mTxnLock.writeLock())));
    }

    @Override
    public InterProcessLock writeLock() {

        // Hands out the shared side of the transaction lock, so any number of processes can hold
        // it at once; the join lock needs the exclusive side, so a join waits until every holder
        // has released it.
        return mTxnLock.readLock();
    }

    @Override
    public InterProcessLock adminLock() {

        return mAdminLock;
    }

    @Override
    public InterProcessLock joinLock() {

        return mJoinLock;
    }

    @Override
    public void registerListener(final RemoveListener theRemoveListener) {

        Preconditions.checkNotNull(theRemoveListener);
        // Only one remove listener is kept, and a later call replaces the earlier one.
        mRemoveListener = theRemoveListener;
    }

    @Override
    public void join(final String theParticipantID) throws Exception {

        // The superclass records the ID, and the calls below read it back through
        // getParticipantID.
        super.join(theParticipantID);

        final String theParticipantPath = mZKUtils.getParticipantPath(getParticipantID());
        if (mZKUtils.nodeExists(theParticipantPath)) {
            // A duplicate ID is rejected before anything is written, so an existing member's node
            // is left alone.
            throw new IllegalStateException("The participant " + theParticipantID + " already exists.");
        }

        mZKUtils.createNode(theParticipantPath);

        // The latch is built before the watcher is registered because the watcher's delete branch
        // closes it.
        mCoordinatorLatch = new ZKLeaderLatch();

        mZKUtils.registerDataWatcher(theParticipantPath, new CuratorWatcher() {
            @Override
            public void process(final WatchedEvent theWatchedEvent) throws Exception {
                // this would mean that my node got removed
                if (theWatchedEvent.getType() == Watcher.Event.EventType.NodeDeleted) {
                    try {
                        if (mRemoveListener != null) {
                            mRemoveListener.nodeRemoved();
                        }
                    }
                    finally {
                        // Runs in finally so that this process leaves the coordinator election
                        // even when the remove listener throws.
                        mCoordinatorLatch.abandonCoordinatorElection();
                    }
                }
                else {
                    // ZooKeeper watches fire only once, so every event other than a delete
                    // re-registers this same watcher to keep observing the node.
                    mZKUtils.registerDataWatcher(theParticipantPath, this);
                }
            }
        });

        mCoordinatorLatch.joinCoordinatorElection();

    }

    @Override
    public void registerListener(final CoordinatorChangeListener theListener) {

        // Fails with a NullPointerException if join has not yet created the latch.
        Preconditions.checkNotNull(mCoordinatorLatch);
        mCoordinatorLatch.setListener(theListener);
    }

    @Override
    public List<ClusterNode> getParticipants() throws Exception {

        final String aSelfId = getParticipantID();

        // get all of the participants which are available
        final Collection<String> aParticipants = mZKUtils.getParticipants();
        // The size hint leaves out this process itself and is kept at zero or above when the list
        // is empty.
        final List<ClusterNode> result = Lists.newArrayListWithExpectedSize(Math.max(0, aParticipants.size() - 1));

        // return all these as the other participants
        for (final String aParticipantID : aParticipants) {
            // Objects.equal accepts nulls, so when no participant ID is set yet, every listed
            // participant is returned.
            if (!Objects.equal(aSelfId, aParticipantID)) {
                result.add(mClusterNodeFactory.createNode(aParticipantID));
            }
        }
        return result;

    }

    @Override
    public ClusterNode getCoordinator() throws Exception {

        // Polls for an elected coordinator until the wait period runs out
        final Stopwatch aStopwatch = Stopwatch.createStarted();

        // As a do-while loop it tries at least once, even if the wait period has already passed.
        do {
            try {
                final List<String> theCoordinators = mZKUtils.getCoordinators();
                // exactly one coordinator is registered
                if (theCoordinators.size() == 1) {
                    final String aCoordinator = theCoordinators.get(0);
                    // An entry equal to the empty string is not accepted as a coordinator.
                    if (!aCoordinator.equals("")) {
                        return mClusterNodeFactory.createNode(aCoordinator);
                    }
                }
            }
            catch (KeeperException.NoNodeException e) {
                // the coordinator node is not there yet; try again
            }
            finally {
                // The sleep is in finally, so every attempt, including a successful one, adds 100
                // ms; that allows about ten attempts within the one-second period.
                Uninterruptibles.sleepUninterruptibly(100, TimeUnit.MILLISECONDS);
            }
        } while (aStopwatch.elapsed(TimeUnit.MILLISECONDS) < WAIT_PERIOD_FOR_COORDINATOR_ELECTION);

        // no coordinator was elected within the wait period
        throw new IllegalStateException("No coordinator");
    }

    @Override
    public void setParticipantEnabled(final String theId, final boolean theEnabled) throws Exception {

        mZKUtils.setParticipantEnabled(theId, theEnabled);
    }

    @Override
    public boolean isParticipantEnabled(final String theId) throws Exception {

        return mZKUtils.isParticipantEnabled(theId);
    }

    @Override
    public void remove(final String theParticipantID) throws Exception {

        Preconditions.checkNotNull(theParticipantID);

        LOGGER.debug("Removing participant {} from the cluster", theParticipantID);

        // Any participant can be removed by ID, not only this process; deleting another member's
        // node fires that member's own delete watcher.
        final String theParticipantPath = mZKUtils.getParticipantPath(theParticipantID);

        // Failures are logged and thrown; close catches them and still shuts the client down.
        try {
            if(mZKUtils.nodeExists(theParticipantPath)) {
                mZKUtils.removeNode(theParticipantPath);
            }
            else {
                LOGGER.debug("{} was set to leave the cluster, but had already left", theParticipantID);
            }
        }
        catch (Exception e) {
            LOGGER.error("There was an error removing the participant node", e);
            throw e;
        }
        finally {
            // Clearing the local ID in finally means this process no longer counts itself a
            // participant even when deleting its node failed; when the ID is not its own, the
            // field is left unchanged.
            if (theParticipantID.equals(mParticipant)) {
                mParticipant = null;
            }
        }
    }

    @Override
    public MultiNodeTransaction createTransaction(final String theDatabaseName, final UUID theTxId) throws Exception {

        LOGGER.debug("Starting transaction {} for {}", theDatabaseName, theTxId);

        final String theTransactionPath = mZKUtils.getTransactionPath(theTxId);

        // The transaction node is created before its database field is written beneath it, and the
        // superclass builds the transaction object only after both writes succeed.
        mZKUtils.createNode(theTransactionPath);

        mZKUtils.setNodeField(mZKUtils.getTransactionDBPath(theTxId), theDatabaseName);

        return super.createTransaction(theDatabaseName, theTxId);
    }

    @Override
    public boolean isParticipant(final String theParticipantId) throws Exception {

       // Reads the full participant list, so this process's own ID counts too, unlike in
       // getParticipants.
       return mZKUtils.getParticipants().contains(theParticipantId);
    }

    @Override
    public void reset() throws Exception {

        mZKUtils.reset();
    }

    /**
     * Connects this process to the Curator leader election at /coordinator_election and mirrors
     * leadership into the coordinator record that getCoordinator reads.
     */
    class ZKLeaderLatch implements LeaderLatchListener, Closeable {

        final static String COORDINATOR_ELECTION_PATH = "/coordinator_election";

        private LeaderLatch mLeaderLatch;

        private CoordinatorChangeListener mCoordinatorWatch;

        /**
         * True while the current latch has been built and not yet closed, which makes close run
         * its steps once per latch.
         */
        private boolean mNeedsClose = false;

        ZKLeaderLatch() {

            init();
        }

        void setListener(final CoordinatorChangeListener theWatcher) {

            mCoordinatorWatch = theWatcher;
        }

        void joinCoordinatorElection() throws Exception {

            // Builds a new latch with this process's ID before starting it, so each call starts
            // with a latch whose listener is set.
            init();

            mLeaderLatch.start();
        }

        void abandonCoordinatorElection() throws Exception {

            close();
        }

        /**
         * Curator calls this when the latch gains leadership; the coordinator record is written
         * before the listener is told.
         */
        @Override
        public void isLeader() {

            try {
                mZKUtils.setCoordinator(getParticipantID());
                if(mCoordinatorWatch != null) {
                    mCoordinatorWatch.becameCoordinator();
                }
            }
            catch (Exception e) {
                // Failures are wrapped unchecked because the listener callback cannot throw
                // checked exceptions.
                throw new IllegalStateException("There was a problem setting up the coordinator.", e);
            }
        }

        @Override
        public void notLeader() {

            try {
                // Removes this process from the coordinator record when leadership is lost.
                mZKUtils.unsetCoordinator(getParticipantID());
            }
            catch (Exception e) {
                // failures are ignored here
            }
        }

        private void init() {

            mLeaderLatch = new LeaderLatch(mCuratorFramework, COORDINATOR_ELECTION_PATH, getParticipantID());
            mLeaderLatch.addListener(this);
            // The listener is added before the latch is started, so no leadership change can be
            // missed.
            mNeedsClose = true;
        }

        @Override
        public void close() throws IOException {

            if (mNeedsClose) {
                // If this process leads, its coordinator entry is removed first, so getCoordinator
                // on other nodes stops returning it.
                if (mLeaderLatch.hasLeadership()) {
                    notLeader();
                }
                // The listener is detached before the latch is closed, so the close itself
                // triggers no further callbacks here.
                mLeaderLatch.removeListener(this);
                mLeaderLatch.close();
                // A second close becomes a no-op, which matters because both the node-deleted
                // watcher and close on the cluster state can reach this method.
                mNeedsClose = false;
            }
        }
    }

    @Override
    public void close() throws Exception {

        // A stopped client means close already ran, and nothing below could reach ZooKeeper
        // anyway.
        if (mCuratorFramework.getState() == CuratorFrameworkState.STOPPED) {
            LOGGER.debug("Cluster state already closed.");
            return;
        }

        LOGGER.debug("Closing cluster state");
        try {
            if (mCoordinatorLatch != null) {
                // Leaves the election first, so another node can take over as coordinator while
                // the rest of the shutdown runs.
                mCoordinatorLatch.close();
            }
        }
        catch (IOException e) {
            LOGGER.warn("There was an error closing the leader latch");
        }
        // Locks are released while the client is still started, because releasing them needs
        // ZooKeeper.
        releaseLocks();
        try {
            if (getParticipantID() != null) {
                // Failures are only logged, and the client is still closed in finally, so this
                // process's ephemeral nodes end with its session.
                remove(getParticipantID());
            }
        }
        catch (Exception e) {
            LOGGER.warn("There was an error removing the participant node", e);
        }
        finally {
            mCuratorFramework.close();
        }
    }

    private void releaseLocks() {

        LOGGER.debug("Releasing any locks which are currently held");

        try {
            // The join lock is released first because its inner lock also holds the admin lock and
            // the exclusive transaction lock; each lock has its own try so that one failure does
            // not stop the others from being released.
            if (mJoinLock.isAcquiredInThisProcess()) {
                mJoinLock.release();
            }
        }
        catch (Exception e) {
            LOGGER.warn("Join lock was held, but not cleanly released", e);
        }
        try {
            if (mAdminLock.isAcquiredInThisProcess()) {
                mAdminLock.release();
            }
        }
        catch (Exception e) {
            LOGGER.warn("Admin lock was held, but not cleanly released", e);
        }

        try {
            if (mTxnLock.readLock().isAcquiredInThisProcess()) {
                mTxnLock.readLock().release();
            }
        }
        catch (Exception e) {
            LOGGER.warn("Transaction read lock was held, but not cleanly released", e);
        }
        try {
            if (mTxnLock.writeLock().isAcquiredInThisProcess()) {
                mTxnLock.writeLock().release();
            }
        }
        catch (Exception e) {
            LOGGER.warn("Transaction write lock was held, but not cleanly released", e);
        }
    }

	@Override
	public String getLastTransaction(String theDatabase) throws Exception {
    	final String theTransactionPath = mZKUtils.getLastTransactionPath(theDatabase);
    	// Reads the ID recorded by setLastTransaction or setDatabases for this database.
    	return mZKUtils.getNodeField(theTransactionPath);
	}

	@Override
	public void setLastTransaction(String theDatabase, String theTxId) throws Exception {

		Preconditions.checkNotNull(theDatabase, "Database cannot be null");
		Preconditions.checkNotNull(theTxId, "Tx id cannot be null");

		String theTransactionPath = mZKUtils.getLastTransactionPath(theDatabase);
        // The node is created before its field is written so the write has a target; a database
        // with no node yet gets one here.
        mZKUtils.createNode(theTransactionPath);
        mZKUtils.setNodeField(theTransactionPath, theTxId);
	}

	@Override
	public List<String> getDatabases() throws Exception {
		return mZKUtils.getDatabases();
	}

	@Override
	public void setDatabases(Map<String, String> theDbs) throws Exception {
		LOGGER.debug("Setting the current list of databases to {}", theDbs);
		// Each entry maps a database name to its last transaction ID, and each one is written as
		// its own step, so a failure part way leaves earlier entries written.
		for(final Map.Entry<String, String> aDb : theDbs.entrySet()) {
			setLastTransaction(aDb.getKey(), aDb.getValue());
		}
	}

    @Override
	public void dropDatabase(final String theDatabase) throws Exception {

    	LOGGER.debug("Drop database {}", theDatabase);
    	// Deleting the last-transaction node takes the database off the list that getDatabases
    	// returns.
    	mZKUtils.removeNode(mZKUtils.getLastTransactionPath(theDatabase));
	}

    /**
     * A special purpose lock for the join and leave logic.  It wraps an actual lock (the admin lock together with
     * the transaction write lock) and a semaphore counting the current holders of the join lock.
     *
     * Each acquire takes a lease from the semaphore.  The first holder (the one that brings the number of leases
     * to one) also acquires the actual lock and watches a revoke node.  Later holders only take a lease.
     *
     * When the last lease is returned, the actual lock is released if it is held in this process; otherwise a
     * revoke message is written to the revoke node, which makes the process holding the actual lock release it.
     */
    private final static class RevocableJoinLock implements InterProcessLock {

        /**
         * Written to the revoke node to tell the holder of the inner lock to release it, and
         * compared byte for byte by the watcher set in initRevoke.
         */
        private static byte[] REVOKE_MESSAGE = "__REVOKE__".getBytes();

        private final InterProcessLock mActualLock;

        /**
         * Leases in this semaphore count the current holders of the join lock, up to a limit of
         * 1024.
         */
        private final InterProcessSemaphoreV3 mCounter;

        private final CuratorFramework mCurator;

        /**
         * The lease this process holds right now, or null; it is what isAcquiredInThisProcess
         * reports on.
         */
        private volatile Lease mLease;

        private RevocableJoinLock(final CuratorFramework theCuratorFramework, final InterProcessLock theLock) throws Exception {

            mCurator = theCuratorFramework;
            mActualLock = theLock;
            mCounter = new InterProcessSemaphoreV3(theCuratorFramework, "/locks/join", 1024);
        }

        @Override
        public void acquire() throws Exception {

            // Long.MAX_VALUE milliseconds means waiting with no practical limit, so false only
            // comes back if a step inside gives up.
            if (!acquire(Long.MAX_VALUE, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Could not acquire the join lock");
            }
        }

        @Override
        public boolean acquire(final long time, final TimeUnit unit) throws Exception {

            final Stopwatch sw = Stopwatch.createStarted();

            // The semaphore's internal mutex keeps taking a lease and counting the lease nodes as
            // one step, so two processes cannot both see a count of one.
            if (!mCounter.lock.acquire(time, unit)) {
                return false;
            }

            final int aPostValue;

            try {
                // Curator's InterProcessMutex is reentrant for the thread holding it, so the
                // semaphore's own acquire of the same mutex inside this call does not block.
                mLease = mCounter.acquire();
                aPostValue = mCounter.getParticipantNodes().size();
            }
            finally {
                mCounter.lock.release();
            }

            if (aPostValue == 1) {
                // This indicates that this was the first one through, such that
                // while it acquired a lease it should also acquire the admin
                // lock
                final boolean aAcquired = mActualLock.acquire(time - sw.elapsed(unit), unit);

                if (!aAcquired) {
                    // If the inner lock cannot be had, the lease is returned so the count goes
                    // back down and later callers can again become first.
                    mCounter.returnLease(mLease);
                    mLease = null;
                    return false;
                }
                else {
                    try {
                        initRevoke();
                    }
                    catch (Exception e) {
                        // The inner lock is released because its holder would have no revoke
                        // watcher, so no later release could ever reach it.
                        mActualLock.release();
                        throw e;
                    }
                }
            }

            return true;
        }

        @Override
        public void release() throws Exception {

            // Holding the same mutex as acquire means a returned lease and the count that follows
            // cannot interleave with another process's acquire.
            mCounter.lock.acquire();

            final int aPostValue;

            try {
                mCounter.returnLease(mLease);
                mLease = null;
                aPostValue = mCounter.getParticipantNodes().size();
            }
            finally {
                mCounter.lock.release();
            }

            if (aPostValue == 0) {
                // When the last holder is also the process holding the inner lock, it releases the
                // lock directly and deletes the revoke node.
                if (mActualLock.isAcquiredInThisProcess()) {
                    try {
                        mActualLock.release();
                    }
                    finally {
                        // A guaranteed delete keeps retrying in the background, so the revoke node
                        // is removed even if the inner lock release threw.
                        mCurator.delete().guaranteed().forPath("/locks/join/revoke");
                    }
                }
                else {
                    // When the last lease was returned by another process, the revoke node is
                    // written so the process holding the inner lock releases it through its
                    // watcher.
                    revoke();
                }
            }
        }

        private void initRevoke() throws Exception {

            final String aPath = "/locks/join/revoke";

            // The node is created only if it is absent, so a node left by earlier holders is
            // reused as it is.
            if (mCurator.checkExists().forPath(aPath) == null) {
                mCurator.create().creatingParentsIfNeeded().forPath(aPath);
            }

            mCurator.getData().usingWatcher(new CuratorWatcher() {
                @Override
                public void process(final WatchedEvent theWatchedEvent) throws Exception {
                    // The watch is registered once and fires for one event; only a data change
                    // whose content is exactly the revoke message releases the inner lock.
                    if (theWatchedEvent.getType() == Watcher.Event.EventType.NodeDataChanged) {
                        if (Arrays.equals(REVOKE_MESSAGE,
                                mCurator.getData().forPath("/locks/join/revoke"))) {
                            mActualLock.release();
                        }
                    }
                }
            }).forPath(aPath);
        }

        private void revoke() throws Exception {

            // Setting the data triggers the NodeDataChanged watch set by the holder in initRevoke.
            mCurator.setData().forPath("/locks/join/revoke", REVOKE_MESSAGE);
        }

        @Override
        public boolean isAcquiredInThisProcess() {

            // Based only on the lease, so a process that holds a lease but not the inner lock
            // still counts as holding the join lock.
            return mLease != null;
        }
    }

    /**
     * A variant of org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2 whose internal lock is
     * accessible, so that callers can hold it around the change in leases.
     */
    public static class InterProcessSemaphoreV3 {

        private final Logger log = LoggerFactory.getLogger(getClass());

        /**
         * Mutex under the locks child of the base path; both lease creation here and the caller's
         * counting steps take it.
         */
        final InterProcessMutex lock;

        private final CuratorFramework client;

        private final String leasesPath;

        /**
         * One shared watcher on the leases node wakes every thread waiting for a lease whenever
         * the children change.
         */
        private final Watcher watcher =
                new Watcher()
                {
                    @Override
                    public void process(WatchedEvent event) {
                        notifyFromWatcher();
                    }
                };

        /**
         * When set, each lease node is created with a copy of these bytes as its data; otherwise
         * it is created empty.
         */
        private volatile byte[] nodeData;

        /**
         * Highest number of lease nodes that may exist before a new one must wait; it is updated
         * when a shared count changes.
         */
        private volatile int maxLeases;

        private static final String LOCK_PARENT = "locks";

        private static final String LEASE_PARENT = "leases";

        private static final String LEASE_BASE_NAME = "lease-";

        public InterProcessSemaphoreV3(CuratorFramework client, String path, int maxLeases) {
            this(client, path, maxLeases, null);
        }

        public InterProcessSemaphoreV3(CuratorFramework client, String path, SharedCountReader count) {
            // With a shared count, the limit starts at its current value and the maxLeases
            // argument is ignored.
            this(client, path, 0, count);
        }

        private
        InterProcessSemaphoreV3(CuratorFramework client, String path, int maxLeases, SharedCountReader count) {
            this.client = client;
            lock = new InterProcessMutex(client, ZKPaths.makePath(path, LOCK_PARENT));
            this.maxLeases = (count != null) ? count.getCount() : maxLeases;
            leasesPath = ZKPaths.makePath(path, LEASE_PARENT);

            if (count != null) {
                SharedCountListener listener = new SharedCountListener() {
                    @Override
                    public void countHasChanged(SharedCountReader sharedCount, int newCount) throws Exception {
                        InterProcessSemaphoreV3.this.maxLeases = newCount;
                        // Waiters are woken so they check the new limit, since a higher limit may
                        // let them proceed at once.
                        notifyFromWatcher();
                    }

                    @Override
                    public void stateChanged(CuratorFramework client, ConnectionState newState) {
                        // connection state changes are not handled here
                    }
                };
                count.addListener(listener);
            }
        }

        public void setNodeData(byte[] nodeData) {
            // A copy is kept so that later changes to the caller's array do not change the data of
            // lease nodes.
            this.nodeData = (nodeData != null) ? Arrays.copyOf(nodeData, nodeData.length) : null;
        }

        public Collection<String> getParticipantNodes() throws Exception {
            // Every child is a lease node, so the size of this list is the current number of
            // leases held across all processes.
            return client.getChildren().forPath(leasesPath);
        }

        public void returnAll(Collection<Lease> leases) {
            for (Lease l : leases) {
                // closeQuietly suppresses each failure so that the rest of the leases are still
                // returned.
                CloseableUtils.closeQuietly(l);
            }
        }

        public void returnLease(Lease lease) {
            CloseableUtils.closeQuietly(lease);
        }

        public Lease acquire() throws Exception {
            // Without a time unit the acquire waits with no limit, so a non-null collection always
            // holds one lease; it returns null only when the client is not started.
            Collection<Lease> leases = acquire(1, 0, null);
            return leases.iterator().next();
        }

        public Collection<Lease> acquire(int qty) throws Exception {
            return acquire(qty, 0, null);
        }

        public Lease acquire(long time, TimeUnit unit) throws Exception {
            Collection<Lease> leases = acquire(1, time, unit);
            // Null means the wait ran out or the client was not started.
            return (leases != null) ? leases.iterator().next() : null;
        }

        public Collection<Lease> acquire(int qty, long time, TimeUnit unit) throws Exception {
            long startMs = System.currentTimeMillis();
            boolean hasWait = (unit != null);
            // A null unit means no time limit, and the wait is then zero and not used.
            long waitMs = hasWait ? TimeUnit.MILLISECONDS.convert(time, unit) : 0;

            Preconditions.checkArgument(qty > 0, "qty cannot be 0");

            ImmutableList.Builder<Lease> builder = ImmutableList.builder();
            boolean success = false;
            try {
                // Leases are taken one at a time, and each one has its own retry count and retry
                // clock for missing-node retries.
                while (qty-- > 0) {
                    int retryCount = 0;
                    long startMillis = System.currentTimeMillis();
                    boolean isDone = false;
                    while (!isDone) {
                        switch (internalAcquire1Lease(builder, startMs, hasWait, waitMs)) {
                            case CONTINUE: {
                                isDone = true;
                                break;
                            }

                            case RETURN_NULL: {
                                // Returning here skips setting success, so the finally block gives
                                // back every lease already gathered before null reaches the
                                // caller.
                                return null;
                            }

                            case RETRY_DUE_TO_MISSING_NODE: {
                                // The client's retry policy decides how often a lease node lost,
                                // for example through session loss, may be created again.
                                if (!client.getZookeeperClient().getRetryPolicy().allowRetry(retryCount++, System.currentTimeMillis() - startMillis, RetryLoop.getDefaultRetrySleeper())) {
                                    throw new KeeperException.NoNodeException("Sequential path not found - possible session loss");
                                }
                                // try again
                                break;
                            }
                        }
                    }
                }
                success = true;
            }
            finally {
                if (!success) {
                    // On a timeout, an exception or a null return, the partly built set is handed
                    // back, so no leases are left behind.
                    returnAll(builder.build());
                }
            }

            return builder.build();
        }

        private enum InternalAcquireResult
        {
            CONTINUE,
            RETURN_NULL,
            RETRY_DUE_TO_MISSING_NODE
        }

        private InternalAcquireResult internalAcquire1Lease(ImmutableList.Builder<Lease> builder, long startMs, boolean hasWait, long waitMs) throws Exception {
            // A client that is not started gives null instead of an exception.
            if (client.getState() != CuratorFrameworkState.STARTED) {
                return InternalAcquireResult.RETURN_NULL;
            }

            if (hasWait) {
                long thisWaitMs = getThisWaitMs(startMs, waitMs);
                // Taking the mutex uses the same overall deadline as the whole acquire, so time
                // spent here shortens the wait for a free lease.
                if (!lock.acquire(thisWaitMs, TimeUnit.MILLISECONDS)) {
                    return InternalAcquireResult.RETURN_NULL;
                }
            }
            else {
                lock.acquire();
            }
            try {
                // Protected, ephemeral, sequential nodes get unique names, and they vanish when
                // the session ends, which also returns their leases.
                PathAndBytesable<String> createBuilder = client.create().creatingParentsIfNeeded().withProtection().withMode(CreateMode.EPHEMERAL_SEQUENTIAL);
                String path = (nodeData != null) ? createBuilder.forPath(ZKPaths.makePath(leasesPath, LEASE_BASE_NAME), nodeData) : createBuilder.forPath(ZKPaths.makePath(leasesPath, LEASE_BASE_NAME));
                String nodeName = ZKPaths.getNodeFromPath(path);
                // The lease is recorded before the limit check, so the caller's cleanup returns it
                // even if this attempt then times out or fails.
                builder.add(makeLease(path));

                // Waiting and notifyFromWatcher share this object's monitor, so a change to the
                // children wakes this loop.
                synchronized (this) {
                    for (; ; ) {
                        List<String> children = client.getChildren().usingWatcher(watcher).forPath(leasesPath);
                        // If this process's own node is not listed, it was lost and the caller is
                        // asked to retry.
                        if (!children.contains(nodeName)) {
                            log.error("Sequential path not found: " + path);
                            return InternalAcquireResult.RETRY_DUE_TO_MISSING_NODE;
                        }

                        // Counting includes this process's own node: with a limit of 2 and 3
                        // children, the loop waits until one lease is returned.
                        if (children.size() <= maxLeases) {
                            break;
                        }
                        if (hasWait) {
                            long thisWaitMs = getThisWaitMs(startMs, waitMs);
                            if (thisWaitMs <= 0) {
                                return InternalAcquireResult.RETURN_NULL;
                            }
                            // The wait is bounded by the time left, and the loop then reads the
                            // children again and sets a fresh watch.
                            wait(thisWaitMs);
                        }
                        else {
                            wait();
                        }
                    }
                }
            }
            finally {
                // The mutex is released on every path, including timeouts and retries.
                lock.release();
            }
            return InternalAcquireResult.CONTINUE;
        }

        private long getThisWaitMs(long startMs, long waitMs) {
            long elapsedMs = System.currentTimeMillis() - startMs;
            // Remaining time, which can go negative: with a 500 ms budget and 120 ms elapsed, 380
            // ms are left.
            return waitMs - elapsedMs;
        }

        private Lease makeLease(final String path) {
            return new Lease() {
                @Override
                public void close() throws IOException {
                    try {
                        // A guaranteed delete keeps retrying in the background if the connection
                        // drops during the call.
                        client.delete().guaranteed().forPath(path);
                    }
                    catch (KeeperException.NoNodeException e) {
                        // A node that is already gone, for example after session expiry, is only
                        // logged, so returning a lease twice does not fail.
                        log.warn("Lease already released", e);
                    }
                    catch (Exception e) {
                        throw new IOException(e);
                    }
                }

                @Override
                public byte[] getData() throws Exception {
                    return client.getData().forPath(path);
                }
            };
        }

        /**
         * Wakes every thread blocked in the lease loop so each one reads the lease count again.
         */
        private synchronized void notifyFromWatcher() {
            notifyAll();
        }
    }
}
