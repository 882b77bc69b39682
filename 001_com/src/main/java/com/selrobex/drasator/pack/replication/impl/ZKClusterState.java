package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.curator.framework.locks.InterProcessSemaphoreMutexWithData;
import com.selrobex.common.curator.framework.locks.InterProcessSemaphoreReadWriteLock;
import com.selrobex.common.curator.framework.locks.ReadWriteLock;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.CoordinatorChangeListener;
import com.selrobex.drasator.pack.replication.Participant;
import com.selrobex.drasator.pack.replication.RemoveListener;
import com.selrobex.drasator.pack.replication.ZKClient;
import com.selrobex.drasator.pack.replication.tx.MultiNodeTransaction;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessMultiLock;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cluster state implementation that uses ZooKeeper as its store
 */
public final class ZKClusterState implements ClusterState {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZKClusterState.class);

    /**
     * Factory to create new cluster nodes
     */
    private final ClusterNodeFactory mClusterNodeFactory;

    private final ZKClient mZKClient;

    private final Options mClusterConfig;

    private final Participant mParticipant;

    /**
     * The time when this node joined the cluster
     */
    private long mJoinTime = -1;

    private ZKLeaderLatch mCoordinatorLatch;

    private final AtomicReference<RemoveListener> mRemoveListener;

    /**
     * The lock used to perform admin actions on this node (drop, create, backup, etc...)
     */
    private final InterProcessLock mAdminLock;

    /**
     * The lock used to join a cluster. This should be a joint lock of the {@link #mAdminLock admin} and {@link #mTxnLock writer lock}.
     */
    private final InterProcessLock mJoinLock;

    /**
     * The lock used to perform transactions (both read and write).
     */
    private final ReadWriteLock mTxnLock;

    /**
     * Non-daemon, so a live executor keeps the JVM running until close() shuts it down.
     */
    private final ExecutorService mTxEventExecutor;

    public ZKClusterState(Participant theParticipant, ClusterNodeFactory theClusterNodeFactory, Options theClusterOptions, ZKClient theZKClient) throws Exception {

        mClusterConfig        = theClusterOptions;
        mParticipant          = theParticipant;
        mZKClient	          = theZKClient;
        mClusterNodeFactory	  = theClusterNodeFactory;

        // Transactions take the shared read side of this lock (see writeLock()), so many can run
        // at once. The exclusive write side stops all of them.
        mTxnLock = new InterProcessSemaphoreReadWriteLock(theZKClient.getCurator(), "/locks/transaction");
        mAdminLock = new InterProcessSemaphoreMutexWithData(theZKClient.getCurator(), "/locks/admin");
        // the join lock needs to be both the write lock and admin lock. This should protect against state changes during a join
        mJoinLock = new InterProcessMultiLock(Lists.newArrayList(mTxnLock.writeLock(), mAdminLock));

        mCoordinatorLatch = new ZKLeaderLatch(mParticipant, mZKClient);
        mRemoveListener = new AtomicReference<>();

        mTxEventExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder()
                .setPriority(Thread.NORM_PRIORITY)
                .setDaemon(false)
                .setNameFormat("Drasator.IncomingTxListener-" + mParticipant.getId() + "-%d")
                .build());
    }

    /**
     * Get the lock used to protect write locks during a transaction.
     * <p>
     * Note to be confusing a write lock on a transaction should be the read lock. A write lock in this case should be exclusive with jobs like rebalancing
     * or creation/deletion of a database. This seems backwards, but a read lock is used to perform multiple transactions and the write lock is for when you
     * need to stop all transactions for something like a rebalance. So while a rebalance is happening, while a transaction will lock the writeLock, the
     * rebalance will try and lock the write lock, but in this case the write lock isn't actually the write lock...
     */
    @Override
    public InterProcessLock writeLock() {
        // Deliberately the shared side of the transaction lock; see the note above.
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

    /**
     * Set a listener that will be notified if the Participant for this Node is removed from the cluster. This
     * should be called before {@link #join()}, otherwise it's possible to miss a notification.
     *
     * @param theRemoveListener listener informed if this node is removed
     */
    @Override
    public void registerListener(RemoveListener theRemoveListener) {
        Preconditions.checkNotNull(theRemoveListener);
        mRemoveListener.set(theRemoveListener);
    }

    /**
     * Join the participant to the cluster and running for coordinator. This method will, before returning, make a synchronous call to the ability of
     * this node being the coordinator.
     *
     * @throws Exception on error
     */
    @Override
    public void join() throws Exception {
        final Participant aMe = getParticipant();
        final String aParticipantPath = aMe.getPath();
        if (aMe.isJoined()) {
            throw new IllegalStateException(String.format("The participant %s [%s] already exists.", aMe.getId(), aMe.getAddress()));
        }

        aMe.join();
        // Set only after join() succeeds, so a failed join leaves -1.
        mJoinTime = System.nanoTime();

        // Watches the own participant node to learn when this node is removed from the cluster.
        mZKClient.registerExistsWatch(new CuratorWatcher() {
            @Override
            public void process(WatchedEvent theWatchedEvent) throws Exception {
                LOGGER.debug("Watch event at path {} - type: {}; state: {}", aParticipantPath, theWatchedEvent.getType(), theWatchedEvent.getState());
                // Deletion means this node left or was expelled. It steps out of the election,
                // then the listener is told even if that step fails.
                if (theWatchedEvent.getType() == Watcher.Event.EventType.NodeDeleted) {
                    try {
                        mCoordinatorLatch.abandonCoordinatorElection();
                    }
                    finally {
                        // The listener is read once, so a concurrent suspend() clearing it
                        // does not affect the call below.
                        RemoveListener aListener = mRemoveListener.get();
                        if (aListener != null) {
                            aListener.nodeRemoved();
                        }
                    }
                }
                else if (mZKClient.getCurator().getState() == CuratorFrameworkState.STARTED &&
                    theWatchedEvent.getState() != Watcher.Event.KeeperState.Disconnected &&
                    !mZKClient.isSuspended()) {
                    try {
                        mZKClient.registerExistsWatch(this, aParticipantPath);
                    }
                    catch (KeeperException.ConnectionLossException e) {
                        // Logged, not rethrown. The watch stays unregistered until join runs
                        // again.
                        LOGGER.warn("Connection loss while registering watcher", e);
                    }
                }
            }
        }, aParticipantPath);

        // join the election and possibly set this node as the coordinator
        mCoordinatorLatch.joinCoordinatorElection();
        mCoordinatorLatch.await();
    }

    @Override
    public long getJoinTime() {
        return mJoinTime;
    }

    @Override
    public void registerListener(CoordinatorChangeListener theListener) {
        Preconditions.checkNotNull(mCoordinatorLatch);
        mCoordinatorLatch.setListener(theListener);
    }

    /**
     * Get the list of participants in the cluster
     *
     * @return the participants in the cluster
     */
    @Override
    public List<ClusterNode> getParticipants() throws Exception {
        String aSelfId = getParticipant().getId();
        Collection<String> aParticipants = mZKClient.getParticipantIds();
        // Capacity is one less than the count because self is skipped. max guards the empty case:
        // 0 - 1 = -1 is not a valid capacity.
        List<ClusterNode> result = Lists.newArrayListWithExpectedSize(Math.max(0, aParticipants.size()-1));
        for (String aParticipantID : aParticipants) {
            // filter out this node from the list.
            if (!Objects.equal(aSelfId, aParticipantID)) {
                // Node objects are built fresh on every call, one per other participant id.
                result.add(mClusterNodeFactory.createNode(this, new ZKParticipant(mZKClient, aParticipantID)));
            }
        }
        return result;
    }

    /**
     * Get the coordinator of the cluster.
     *
     * @return the coordinator node
     */
    @Override
    public ClusterNode getCoordinator() throws Exception {
        return mClusterNodeFactory.createNode(this, getCoordinatorAsParticipant());
    }

    @Override
    public String getCoordinatorId() throws Exception {
        return mZKClient.getCoordinator();
    }

    @Override
    public Participant getCoordinatorAsParticipant() throws Exception {
        String aCoordinator = mZKClient.getCoordinator();
        return new ZKParticipant(mZKClient, aCoordinator);
    }

    /**
     * Returns the {@link Participant} for this state.
     * <p>
     * There should always be a {@link Participant} associated with this state. This participant could be {@link Participant.NotAssigned#INSTANCE}, but
     * should <i>NEVER</i> be <code>null</code>.
     * </p>
     *
     * @return the participant for this state
     */
    @Override
    public Participant getParticipant() {
        return mParticipant;
    }

    /**
     * Remove the participant from the cluster.
     * <p>
     * If this method is called on a participant that is not a member of a cluster no error will be thrown.
     * </p>
     *
     * @throws Exception on error
     */
    @Override
    public void remove() throws Exception {
        Participant aMe = getParticipant();
        LOGGER.debug("Removing participant {} from the cluster", aMe.getId());

        try {
            if (aMe.isJoined()) {
                aMe.leave();
                // Reset only when leave succeeded. Errors below are logged, not thrown, so callers
                // cannot tell a failed removal.
                mJoinTime = -1;
            }
            else {
                LOGGER.debug("{} was set to leave the cluster, but had already left", aMe.getId());
            }
        } catch (Exception e) {
            LOGGER.error("There was an error removing the participant node", e);
        }
    }

    @Override
    public void expel(String theParticipantId) throws Exception {
        String aParticipantPath = mZKClient.getParticipantPath(theParticipantId);
        try {
            // Removing an already absent node is logged, not an error. Any failure here is logged
            // and rethrown.
            if (mZKClient.nodeExists(aParticipantPath)) {
                mZKClient.removeNode(aParticipantPath);
            }
            else {
                LOGGER.debug("{} was set to be expelled from the cluster, but had already left", aParticipantPath);
            }
        } catch (Exception e) {
            LOGGER.error("There was an error removing the participant node", e);
            throw e;
        }
    }

    /**
     * Create a transaction contextually with the participant from this state.
     *
     * @param theDatabaseName               the database name
     * @param theTxId                       the id of the transaction
     * @return a valid multi-node transaction
     */
    @Override
    public MultiNodeTransaction createTransaction(String theDatabaseName, UUID theTxId) throws Exception {
        LOGGER.debug("Starting transaction {} for {}", theTxId, theDatabaseName);

        assertParticipant();

        return new DefaultMultiNodeTransaction(theTxId, theDatabaseName, this);
    }

    @Override
    public Options getClusterConfig() {
        return mClusterConfig;
    }

    @Override
    public boolean isParticipant(String theParticipantId) throws Exception {
        Collection<String> ids = mZKClient.getParticipantIds();
        return ids.contains(theParticipantId);
    }

    @Override
    public boolean isSuspended() {
        // "Suspended" here means simply not joined, independent of the ZooKeeper client's own
        // suspended state.
        return !mParticipant.isJoined();
    }

    @Override
    public void suspend() throws Exception {
        LOGGER.debug("Closing Tx Cache, LeaderLatch and Locks");
        // Cleared first, so a participant-node deletion seen after suspending does not reach the
        // remove listener.
        mRemoveListener.set(null);
        try {
            if (mCoordinatorLatch != null) {
                mCoordinatorLatch.close();
            }
        } catch (IOException e) {
            // A failed latch close is logged only, so the locks are still released below.
            LOGGER.warn("There was an error closing the leader latch");
        }

        releaseLocks();
    }

    @Override
    public void kill() throws Exception {
        mZKClient.close();
    }

    @Override
    public void close() throws Exception {
        // Makes close() safe to call again after the client is closed, including after kill().
        if (mZKClient.isClosed()) {
            LOGGER.debug("Cluster state already closed.");
            return;
        }

        LOGGER.debug("Closing cluster state");

        // Latch and locks are let go before the participant node is removed, while the client is
        // still open.
        suspend();
        mTxEventExecutor.shutdown();

        try {
            // Removal needs a live session and an assigned participant. The client is closed in
            // finally either way.
            if(!mZKClient.isSuspended() && getParticipant() != Participant.NotAssigned.INSTANCE) {
                remove();
            }
        } catch (Exception e) {
            LOGGER.warn("There was an error removing the participant node", e);
        } finally {
            mZKClient.close();
        }
    }

    @Override
    public String getLastTransaction(String theDatabase) throws Exception {
        String theTransactionPath = ZKPaths.makePath("/databases", theDatabase);
        // The last tx id is stored as the data of /databases/<db>. A node with no data is treated
        // as an error.
        byte[] aData = mZKClient.getNodeData(theTransactionPath);
        if(aData == null) {
            String aMsg = String.format("Last tx for db %s(%s) is empty!", theDatabase, theTransactionPath);
            throw new DrasatorException(aMsg);
        }
        return new String(aData);
    }

    @Override
    public void setLastTransaction(String theDatabase, String theTxId) throws Exception {
        Preconditions.checkNotNull(theDatabase, "Database cannot be null");
        Preconditions.checkNotNull(theTxId, "Tx id cannot be null");
        String aDbPath = ZKPaths.makePath("/databases", theDatabase);

        // Creates the database node on first use, so this also registers new databases.
        if (!mZKClient.nodeExists(aDbPath)) {
            mZKClient.createNode(aDbPath);
        }

        mZKClient.setNodeData(aDbPath, theTxId);
    }

    @Override
    public List<String> getDatabases() throws Exception {
        // Database names are the child node names under /databases.
        return mZKClient.getChildren("/databases");
    }

    @Override
    public void setDatabases(Map<String, String> theDbs) throws Exception {
        LOGGER.debug("Setting the current list of databases to {}", theDbs);

        for (Map.Entry<String, String> aDb : theDbs.entrySet()) {
            setLastTransaction(aDb.getKey(), aDb.getValue());
        }
    }

    @Override
    public void dropDatabase(String theDatabase) throws Exception {
        LOGGER.debug("Drop database {}", theDatabase);
        try {
            mZKClient.removeNode(ZKPaths.makePath("/databases", theDatabase));
        }
        catch (KeeperException.NoNodeException e) {
            LOGGER.warn("Trying to drop a database that does not exist in the cluster state: {}", theDatabase);
        }
    }

    private void assertParticipant() {
        Preconditions.checkState(mParticipant != null, "No participant associated with this state");
    }

    private void releaseLocks() {
        LOGGER.debug("Releasing any locks which are currently held");
        // Each lock is released in its own try, so one failed release does not keep the others
        // held. The join lock goes first because it holds the write and admin locks.
        try {
            if (mJoinLock.isAcquiredInThisProcess()) {
                mJoinLock.release();
            }
        } catch (Exception e) {
            LOGGER.warn("Join lock was held, but not cleanly released", e);
        }

        try {
            if (mAdminLock.isAcquiredInThisProcess()) {
                mAdminLock.release();
            }
        } catch (Exception e) {
            LOGGER.warn("Admin lock was held, but not cleanly released", e);
        }

        try {
            // Read and write sides are checked separately, since either may be held depending on
            // the last operation.
            if (mTxnLock.readLock().isAcquiredInThisProcess()) {
                mTxnLock.readLock().release();
            }
        } catch (Exception e) {
            LOGGER.warn("Transaction read lock was held, but not cleanly released", e);
        }

        try {
            if (mTxnLock.writeLock().isAcquiredInThisProcess()) {
                mTxnLock.writeLock().release();
            }
        } catch (Exception e) {
            LOGGER.warn("Transaction write lock was held, but not cleanly released", e);
        }
    }

    @Override
    public boolean isCoordinator(Participant theParticipant) throws Exception {
        // Compared by id against the coordinator id stored in ZooKeeper; throws if theParticipant
        // or its id is null.
        return theParticipant.getId().equals(mZKClient.getCoordinator());
    }

    @Override
    public boolean isCoordinator() throws Exception {
        return isCoordinator(mParticipant);
    }
}
