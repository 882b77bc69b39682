/*
 * Keeps this process's view of cluster membership in ZooKeeper through a Curator client and joins
 * the local node to that cluster. The constructor makes sure the membership, password and database
 * nodes exist, then builds the ZkDatabase and the ClusterJoiner. join holds localJoinLock and
 * hands the work to ClusterJoiner, which retries under the current strategy's RetryPolicy while
 * holding the distributed join lock. Membership reads use a cached ClusterView taken from the
 * children of the membership path. A watcher clears that cache and notifies listeners on the
 * background executor, and connection state changes reset thisNode or flag the joiner.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.selrobex.common.base.Options;
import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.ClusteredDatabase;
import com.selrobex.drasator.pack.replication.SyncStrategy;
import com.selrobex.drasator.pack.replication.impl.ClusterMemberConnector;
import com.selrobex.drasator.pack.replication.syncwithlock.StrategyBase;
import com.selrobex.drasator.pack.replication.syncwithlock.StrategyId;
import com.selrobex.drasator.pack.replication.syncwithlock.StrategyManager;
import com.selrobex.drasator.pack.replication.util.LockType;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkCluster implements Cluster {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZkCluster.class);

    private final CuratorFactory mCuratorFactory;
    private final String mZKConnString;
    private final Options mZkClusterOptions;
    /**
     * Null means the cache is stale and the next read rebuilds it. It is volatile because the
     * ZooKeeper watcher, expel and leftCluster clear it from other threads.
     */
    private volatile ClusterView cachedView = null;
    private volatile CuratorFramework framework;
    /**
     * Each child of this path is named "<nodeId>-<sequence>", which is the form refreshView
     * parses.
     */
    final String clusterMembershipPath;
    private volatile ClusteredDatabase database;

    private final ClusterMemberConnector mClusterMemberConnector;

    /**
     * Serializes join calls in this process, so at most one ClusterJoiner loop runs at a time.
     */
    private final Lock localJoinLock = new ReentrantLock();
    /**
     * The member this process joined, or null when it has not joined. It is cleared on SUSPENDED,
     * when this node expels itself, and in leftCluster.
     */
    private final AtomicReference<ZKClusterMember> thisNode = new AtomicReference<ZKClusterMember>(null);

    /**
     * join runs on the caller's thread inside ClusterJoiner.join. This object only carries the
     * shutdown and session-expired flags that other threads set.
     */
    private volatile ClusterJoiner joiningThread = null;

    /**
     * Copy-on-write, so notifyMemberChange can iterate on an executor thread while listeners are
     * added or removed.
     */
    private final List<MemberListener> mListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService mBackgroundExecutor;
    private final StrategyManager mStrategyManager;


    /**
     * Makes close run only once, and decides whether the executor throws on or drops rejected
     * tasks.
     */
    private AtomicBoolean mIsClosed = new AtomicBoolean(false);

    private final String mNodeId;

    @VisibleForTesting
    public ZkCluster(final CuratorFactory theCuratorFactory, final String theZKConnString, final Options theZkClusterOptions, final ClusterMemberConnector theClusterMemberConnector, final String theNodeId) throws DrasatorException {
        // Test constructor that defaults the strategy to UNDER_LOCK_AFTER_N.
        this(theCuratorFactory, theZKConnString, theZkClusterOptions, theClusterMemberConnector, theNodeId, new StrategyManager(StrategyId.UNDER_LOCK_AFTER_N, theZkClusterOptions, theNodeId));
    }

    public ZkCluster(final CuratorFactory theCuratorFactory, final String theZKConnString, final Options theZkClusterOptions, final ClusterMemberConnector theClusterMemberConnector, final String theNodeId, final StrategyManager theStrategyManager) throws DrasatorException {

        // Builds the Curator client from the connection string and options, then delegates to the
        // framework-based constructor.
        this(theCuratorFactory.newCurator(theZKConnString, theZkClusterOptions), theCuratorFactory, theZkClusterOptions, theClusterMemberConnector, theNodeId, theStrategyManager);

    }

    @VisibleForTesting
    ZkCluster(final CuratorFramework theFramework, final CuratorFactory theCuratorFactory, final Options theClusterOptions, final ClusterMemberConnector theClusterMemberConnector, final String theNodeId) throws DrasatorException {
        this(theFramework, theCuratorFactory, theClusterOptions, theClusterMemberConnector, theNodeId, new StrategyManager(StrategyId.UNDER_LOCK_AFTER_N, theClusterOptions, theNodeId));
    }

    @VisibleForTesting
    ZkCluster(final CuratorFramework theFramework, final CuratorFactory theCuratorFactory, final Options theClusterOptions, final ClusterMemberConnector theClusterMemberConnector, final String theNodeId, final StrategyManager theStrategyManager) throws DrasatorException {

        mNodeId = theNodeId;
        mCuratorFactory = theCuratorFactory;
        // Read back from the client, so the stored string matches a framework that a test passes
        // in directly.
        mZKConnString = theFramework.getZookeeperClient().getCurrentConnectionString();
        theFramework.getConnectionStateListenable().addListener(listenForConnectionEvents());

        mZkClusterOptions = theClusterOptions;
        mClusterMemberConnector = theClusterMemberConnector;

        clusterMembershipPath = "/drasator/cluster/4.3/members";

        // Built before any refreshView call can register a watcher that submits to it.
        mBackgroundExecutor = configureBackgroundExecutor();

        framework = theFramework;
        // The membership, password and database nodes are created before ZkDatabase is built. Any
        // failure other than NODEEXISTS aborts construction with a DrasatorException.
        ensureMembershipPathExists();
        fetchZkPassword();
        ensureDatabasePathExists();
        // Built only after the three paths above exist.
        database = new ZkDatabase(framework);

        mStrategyManager = theStrategyManager;

        // Created last. The connection listener registered above calls it on LOST.
        joiningThread = new ClusterJoiner();
    }

    /**
     * Returns the already-joined member if there is one. Otherwise it runs the joiner, and a null
     * result (interrupt or shutdown) becomes a CancellationException. The nodeId argument is used,
     * not mNodeId.
     */
    @Override
    public ClusterMember join(final String nodeId, final SyncStrategy theSyncStrategy) throws DrasatorException {

        // Held across the whole retry loop, so a second caller blocks and then gets the member
        // that the first caller stored.
        this.localJoinLock.lock();

        try {

            ClusterMember cm = this.thisNode.get();
            if (cm != null) {
                return cm;
            }

            ClusterMember aClusterMember = joiningThread.join(nodeId, theSyncStrategy);

            if (aClusterMember == null) {
                //TODO: Better Exception
                throw new CancellationException("Cancelled during join process");
            }

            return aClusterMember;

        } finally {
            this.localJoinLock.unlock();
        }
    }

    /**
     * Returns the cached set when present. Otherwise it rebuilds the view, which also re-arms the
     * watcher. Two callers racing on a null cache may both rebuild, and the last write wins.
     */
    @Override
    public Set<ClusterMember> allMembers() throws DrasatorException {
        ClusterView currentView = cachedView;
        if (currentView != null) {
            return currentView.cachedClusterMembers;
        }

        try {
            currentView = cachedView = refreshView();
            return currentView.cachedClusterMembers;
        } catch (Exception theE) {
            // DrasatorException passes through unchanged, and any other exception from Curator is
            // wrapped.
            Throwables.throwIfInstanceOf(theE, DrasatorException.class);
            throw new DrasatorException(theE);
        }
    }

    /**
     * With forceRefresh the cache is ignored: the children are always re-read, a new watcher is
     * registered, and the cache is replaced.
     */
    public Set<ClusterMember> allMembers(boolean forceRefresh) throws DrasatorException {
        if (!forceRefresh) return allMembers();

        ClusterView currentView = null;
        try {
            currentView = cachedView = refreshView();
            return currentView.cachedClusterMembers;
        } catch (Exception theE) {
            Throwables.throwIfInstanceOf(theE, DrasatorException.class);
            throw new DrasatorException(theE);
        }
    }

    @Override
    public Optional<ClusterMember> getMember(final String theNodeId) throws DrasatorException {

        // The lookup may use a cached view, so a member that has just joined or left can be
        // missing or still present until the watcher clears the cache.
        final Set<ClusterMember> allMembers = allMembers();
        for (final ClusterMember member : allMembers) {
            if (member.getId().equals(theNodeId)) {
                return Optional.of(member);
            }
        }

        return Optional.empty();
    }

    /**
     * Returns null when the membership path has no children, because refreshView then builds a
     * view with no coordinator.
     */
    @Override
    public ClusterMember getCurrentCoordinator() throws DrasatorException {
        ClusterView cView = cachedView;
        if (cView == null) {
            try {
                cView = cachedView = refreshView();
            } catch (Exception theE) {
                Throwables.throwIfInstanceOf(theE, DrasatorException.class);
                throw new DrasatorException(theE);
            }
        }
        return cView.currentCoordinator;
    }

    /**
     * Expelling this node clears thisNode before leaving and closing, so concurrent join calls do
     * not return a member that is closing. Any other id is resolved to its ZooKeeper child name
     * and that node is deleted.
     */
    @Override
    public void expel(String clusterNode) throws DrasatorException {
        try {
            final ClusterMember thisMember = thisNode.get();
            if (thisMember != null && thisMember.getId().equals(clusterNode)) {
                thisNode.set(null);
                thisMember.leaveCluster();
                thisMember.close();
            } else {
                Set<ClusterMember> allMembers = allMembers();
                String zkNodeToDelete = null;
                for (final ClusterMember member : allMembers) {
                    if (member.getId().equals(clusterNode)) {
                        // Members come from refreshView, and the cast to ZKPathed is used to get
                        // the child name to delete.
                        zkNodeToDelete = ((ZKPathed) member).getZKNode();
                        break;
                    }
                }
                framework.delete().forPath(clusterMembershipPath + "/" + zkNodeToDelete);
            }

        } catch (KeeperException ke) {
            // NONODE is ignored, so expelling a member whose node is already gone completes
            // without error.
            if (ke.code() == KeeperException.Code.NONODE) {
                // the member node is already gone
            } else {
                throw new DrasatorException(ke);
            }
        } catch (Exception theE) {
            throw new DrasatorException(theE);
        } finally {
            // Cleared on every outcome, so the next read reflects the deletion.
            cachedView = null;
        }

    }

    @Override
    public ClusteredDatabase getDatabase() {
        return database;
    }

    /**
     * Idempotent through the compare-and-set. The order is: stop the joiner, leave the cluster as
     * this node, close the database, then stop the executor.
     */
    @Override
    public void close() throws DrasatorException {

        if (!mIsClosed.compareAndSet(false, true)) {
            return;
        }

        // Only sets a flag. A join loop that is running returns null the next time it checks the
        // flag at the top of an attempt.
        joiningThread.shutdown();

        final ZKClusterMember cm = this.thisNode.get();
        if (cm != null) {
            try {
                cm.leaveCluster();
                cm.close();
            } catch (Exception theE) {
                LOGGER.warn("Error while leaving cluster during close", theE);
            } finally {
                // In finally, so thisNode and the cache are cleared even when leaving or closing
                // fails.
                leftCluster(cm);
            }
        }
        database.close();
        // Once mIsClosed is set, tasks rejected by this executor are dropped rather than thrown.
        mBackgroundExecutor.shutdownNow();

    }

    @Override
    public Options getClusterConfig() {
        return mZkClusterOptions;
    }

    /**
     * Closes only the Curator client. close leaves the client open, and dispose does not touch the
     * database or the executor.
     */
    @Override
    public void dispose() {

        LOGGER.debug("Disposing of ZooKeeper resources");
        framework.close();

    }

    @Override
    public StrategyManager getStrategyManager() {
        return mStrategyManager;
    }

    @Override
    public void addMemberListener(MemberListener theMemberListener) {
        mListeners.add(theMemberListener);
    }

    @Override
    public void removeMemberListener(MemberListener theMemberListener) {
        mListeners.remove(theMemberListener);
    }

    /**
     * Calls listeners one after another on the executor thread. A listener that throws ends
     * forEach, so later listeners miss that change.
     */
    private void notifyMemberChange() {
        mListeners.forEach(MemberListener::memberChanges);
    }

    /**
     * A ZooKeeper watch fires once, so each rebuild registers a new one. The coordinator is the
     * child with the smallest sequence. For example, children "a-b-0000000003" and "c-0000000001"
     * split at the last dash into ids "a-b" with seq 3 and "c" with seq 1, so "c" becomes the
     * coordinator.
     */
    private ClusterView refreshView() throws Exception {
        List<String> members = framework.getChildren().usingWatcher((Watcher) (WatchedEvent event) -> {
            cachedView = null;

            // Listeners run on the background executor instead of the ZooKeeper event thread that
            // delivers the watch.
            mBackgroundExecutor.submit((Callable<Void>) () -> {
                notifyMemberChange();
                return null;
            });

        }).forPath(clusterMembershipPath);

        // No children gives an empty set and a null coordinator.
        if (members.size() <= 0) {
            return new ClusterView(Collections.emptySet(), null);
        }

        Set<ClusterMember> newClusterMembers = new HashSet<>();
        long minId = Long.MAX_VALUE;
        ClusterMember currKnownCoordinator = null;
        for (final String member : members) {
            // lastIndexOf lets node ids contain dashes. Only the text after the final dash is
            // parsed as the sequence.
            final int sequenceSeparatorIndex = member.lastIndexOf("-");
            final long nodeSeqId = Long.parseLong(member.substring(sequenceSeparatorIndex + 1));
            final String nodeId = member.substring(0, sequenceSeparatorIndex);

            final ClusterMember clusterMember = readOnlyClusterMember(nodeId, member);

            // The comparison is strict, so when two sequences are equal the first one listed stays
            // coordinator.
            if (nodeSeqId < minId) {
                minId = nodeSeqId;
                //TODO: We may want to be able to support switching over to uuids and majority concensus
                currKnownCoordinator = clusterMember;
            }
            newClusterMembers.add(clusterMember);
        }

        return new ClusterView(newClusterMembers, currKnownCoordinator);
    }

    private ClusterMember readOnlyClusterMember(String theNodeId, String theZkNode) {
        return new ReadOnlyClusterMember(theNodeId, theZkNode, this, mClusterMemberConnector);
    }

    /**
     * Clears the cache. It clears thisNode only while thisNode still holds this member, and the
     * compare-and-set loop repeats if another thread changed it between the read and the set.
     */
    void leftCluster(ZKClusterMember theZKClusterMember) {
        //TODO: Wait for a refresh of this node to come through, or just assume it's gone?
        cachedView = null;
        while (true) {
            final ZKClusterMember cm = this.thisNode.get();
            if (cm == null || !cm.equals(theZKClusterMember)) {
                break;
            } else {
                if (this.thisNode.compareAndSet(cm, null)) {
                    break;
                }
            }
        }
    }

    @VisibleForTesting
    public CuratorFramework getCurator() {
        return framework;
    }

    /**
     * An immutable snapshot. The coordinator and the set come from the same children read, so the
     * coordinator is always one of the members.
     */
    private static class ClusterView {

        final Set<ClusterMember> cachedClusterMembers;
        final ClusterMember currentCoordinator;

        ClusterView(final Set<ClusterMember> theCachedClusterMembers, final ClusterMember theCurrentCoordinator) {
            cachedClusterMembers = theCachedClusterMembers;
            currentCoordinator = theCurrentCoordinator;
        }

    }

    /**
     * SUSPENDED drops the local member, so the next join call starts a fresh join. LOST makes the
     * joiner rebuild the database and member at its next attempt. Any other state, such as
     * READ_ONLY, makes the listener throw.
     */
    private ConnectionStateListener listenForConnectionEvents() {
        return (client, newState) -> {

            switch (newState) {
                case CONNECTED:
                    LOGGER.info("Connected ({})", mNodeId);
                    break;
                case RECONNECTED:
                    LOGGER.info("Reconnected ({})", mNodeId);
                    break;
                case SUSPENDED:
                    LOGGER.info("Suspended ({})", mNodeId);
                    thisNode.set(null);
                    break;
                case LOST:

                    joiningThread.sessionExpired();
                    break;
                default:
                    throw new IllegalStateException("Unexpected state: " + newState);
            }

        };
    }

    /**
     * A non-empty keytab path selects Kerberos, and a missing keytab file throws. Otherwise a
     * username/password credential uses the shared password read from ZooKeeper.
     */
    @Override
    public ConnectionCredentials getCredentials() {
        final String aKeytabPath = mZkClusterOptions.get(ClusterOptions.PEER_KEYTAB);
        if (aKeytabPath != null && !aKeytabPath.equals("")) {
            final boolean aDebug = (boolean) mZkClusterOptions.get(ServerOptions.KRB5_DEBUG_MODE);
            File aKeytabFile = new File(aKeytabPath);
            if (!aKeytabFile.exists()) {
                throw new DrasatorException(String.format("The file '%s' does not exist.", aKeytabPath));
            }

            return ConnectionCredentials.createKrb5Credential(aKeytabFile, aDebug);
        }

        return ConnectionCredentials.getUsernamePasswordCredential("zkadmin", new String(fetchZkPassword()));

    }

    /**
     * Loops until a read succeeds. On NONODE it creates a persistent node holding a random UUID
     * and then loops to read it back. Every process therefore ends up using whichever value was
     * created first.
     */
    private char[] fetchZkPassword() throws DrasatorException {
        while (true) {
            try {
                byte[] data = framework.getData().forPath("/drasator/cluster/4.3/zkpw");
                // Encoding with getBytes and decoding with new String both use the platform
                // default charset.
                return new String(data).toCharArray();
            } catch (KeeperException ke) {
                if (ke.code() == KeeperException.Code.NONODE) {
                    String pws = UUID.randomUUID().toString();
                    try {
                        framework.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath("/drasator/cluster/4.3/zkpw", pws.getBytes());
                    } catch (KeeperException ke1) {
                        // NODEEXISTS means another process won the race, and the next pass of the
                        // loop reads its value.
                        if (ke1.code() == KeeperException.Code.NODEEXISTS) {
                            //someone else created the node, this is okay
                        } else {
                            throw new DrasatorException(ke1);
                        }
                    } catch (Exception theE) {
                        Throwables.throwIfInstanceOf(theE, DrasatorException.class);
                        throw new DrasatorException(theE);
                    }
                } else {
                    throw new DrasatorException(ke);
                }
            } catch (Exception theE) {
                Throwables.throwIfInstanceOf(theE, DrasatorException.class);
                throw new DrasatorException(theE);
            }
        }
    }

    /**
     * Check to see if the database path exists in ZooKeeper, if not create it
     *
     * @throws DrasatorException
     */
    private void ensureDatabasePathExists() throws DrasatorException {
        try {
            framework.create().creatingParentsIfNeeded().forPath("/drasator/cluster/4.3/databases");
        } catch (KeeperException ke) {
            if (ke.code() == KeeperException.Code.NODEEXISTS) {
                // do nothing, the ZK Node is already initialized
            } else {
                throw new DrasatorException(ke);
            }
        } catch (Exception theE) {
            Throwables.throwIfInstanceOf(theE, DrasatorException.class);
            throw new DrasatorException(theE);
        }
    }

    /**
     * Same create-or-accept-existing pattern as the database path, so restarts and concurrent
     * constructors do not fail here.
     */
    private void ensureMembershipPathExists() {
        try {
            framework.create().creatingParentsIfNeeded().forPath(clusterMembershipPath);

        } catch (KeeperException ke) {
            if (ke.code() == KeeperException.Code.NODEEXISTS) {
                // do nothing, the membership node already exists
            } else {
                throw new DrasatorException(ke);
            }
        } catch (Exception theE) {
            Throwables.throwIfInstanceOf(theE, DrasatorException.class);
            throw new DrasatorException(theE);

        }
    }


    /**
     * The flags are written by the connection listener and by close, and read by the join loop on
     * the caller's thread.
     */
    private class ClusterJoiner {

        private final AtomicBoolean sessionExpired = new AtomicBoolean(false);
        private final AtomicBoolean mShutdown = new AtomicBoolean(false);


        ClusterMember join(final String nodeId, final SyncStrategy syncStrategy) {

            // Identifies this join attempt to the strategy's lock, synchronizeCheck and unlock
            // calls.
            final UUID aJoinId = UUID.randomUUID();

            LOGGER.info("Attempting to join node {} to cluster with join id {}", nodeId, aJoinId);

            InterProcessTxLock aJoinLock = database.joinLock();
            int numTries = 0;
            //TODO: Use a SystemTicker here?
            final Stopwatch stopWatch = Stopwatch.createStarted();

            // One member is reused across retries. It is replaced only after a session expiry.
            ZKClusterMember member = new ZKClusterMember(nodeId, mClusterMemberConnector, framework, ZkCluster.this, mBackgroundExecutor);
            DrasatorException syncError = null;

            // Fetched before the loop so that retryPolicy is set even when the first attempt fails
            // before the refetch inside the loop.
            StrategyBase aSyncBackOffManager = mStrategyManager.updateStrategy(syncStrategy, ZkCluster.this);
            RetryPolicy retryPolicy = aSyncBackOffManager.getRetryPolicy();

            boolean isJoined = false;
            do {

                try {
                    // Checked at the start of each attempt, so an interrupt or a shutdown ends the
                    // join with null and without holding the lock.
                    if (Thread.currentThread().isInterrupted() || mShutdown.get()) {
                        return null;
                    } else if (sessionExpired.getAndSet(false)) {
                        // the session was lost, so rebuild the database and member on the current session
                        database.close();
                        // database is reassigned here, so getDatabase returns the rebuilt instance
                        // from now on.
                        database = new ZkDatabase(framework);
                        aJoinLock = database.joinLock();
                        member = new ZKClusterMember(nodeId, mClusterMemberConnector, framework, ZkCluster.this, mBackgroundExecutor);
                    }

                    // get strategy again in case user has called change strategy again
                    aSyncBackOffManager = mStrategyManager.updateStrategy(syncStrategy, ZkCluster.this);
                    retryPolicy = aSyncBackOffManager.getRetryPolicy();

                    // The license is checked both before the lock and again just before joining. A
                    // DrasatorLicenseException is rethrown below and never retried.
                    mStrategyManager.enforceLicense(ZkCluster.this);

                    LOGGER.info("{} is acquiring join lock", nodeId);
                    // The timeout comes from the LOCK_TIMEOUTS option entry for LockType.JOIN, in
                    // milliseconds.
                    aSyncBackOffManager.lock(aJoinId, aJoinLock, member, mZkClusterOptions.get(ClusterOptions.LOCK_TIMEOUTS).get(LockType.JOIN).getMillis());
                    try {

                        // If no sync is needed the member joins directly. Otherwise
                        // synchronizeCheck reports whether the join finished. A false result loops
                        // without raising numTries, because numTries grows only in the catch
                        // below.
                        if (!aSyncBackOffManager.needsSync(ZkCluster.this)) {
                            LOGGER.info("Synchronization of {} is not necessary, completing join", nodeId);
                            mStrategyManager.enforceLicense(ZkCluster.this);

                            member.joinCluster();
                            isJoined = true;

                            LOGGER.trace("Join complete");
                            break;
                        } else {
                            isJoined = aSyncBackOffManager.synchronizeCheck(aJoinId);
                            if (isJoined) {
                                LOGGER.trace("Join complete");
                                break;
                            }
                        }
                    } finally {
                        LOGGER.info("{} is releasing join lock", nodeId);
                        // Tells the strategy whether the join succeeded when it releases the lock.
                        aSyncBackOffManager.unlock(aJoinId, isJoined);
                    }
                } catch (DrasatorLicenseException aLicenseEx) {
                    throw aLicenseEx;
                } catch (InterruptedException ie) {
                    LOGGER.info("Interrupted during join process, aborting", ie);
                    return null;
                } catch (Throwable t) {
                    numTries++;
                    // An error caught while the thread is interrupted is treated as cancellation,
                    // not as a failed try.
                    if (Thread.currentThread().isInterrupted()) {
                        LOGGER.info("Error caught during cancelled rejoin, ignoring", t);
                        return null;
                    } else if (t instanceof DrasatorAuthenticationException) {
                        throw (DrasatorAuthenticationException) t;
                    }

                    LOGGER.warn("Received retryable error during synchronization phase", t);

                    // Keeps only the most recent error, which becomes the cause if the loop gives
                    // up.
                    if (t instanceof DrasatorException) {
                        syncError = (DrasatorException) t;
                    } else {
                        syncError = new DrasatorException(t);
                    }
                }
            } while (retryPolicy.allowRetry(numTries, stopWatch.elapsed(TimeUnit.MILLISECONDS), (time, unit) -> unit.sleep(time)));

            // Reached only when the retry policy stops the loop. The message depends on whether
            // any attempt failed with an error.
            if (!isJoined) {
                if (syncError != null) {
                    throw new DrasatorException("Unable to start node, cluster join timed out with errors", syncError);
                }
                throw new DrasatorException("Unable to start node, cluster join timed out without errors");
            }

            // Set only after a successful join, so join returns the stored member to later
            // callers.
            ZkCluster.this.thisNode.set(member);
            return member;

        }

        /**
         * Consumed by getAndSet at the next attempt, so several LOST events between attempts cause
         * only one rebuild.
         */
        void sessionExpired() {
            sessionExpired.set(true);
        }

        void shutdown() {
            mShutdown.set(true);
        }

    }

    /**
     * Core size 0 with a SynchronousQueue means tasks are never queued. Each task goes to an idle
     * thread or a new one, up to twice the processor count; for example 8 threads on 4 processors.
     * Idle threads exit after 60 seconds. Daemon threads do not keep the JVM alive.
     */
    private ExecutorService configureBackgroundExecutor() {
        ThreadFactory backgroundThreadFactory = new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat("zkClusterEvent-%d")
                .build();

        RejectedExecutionHandler closeRejectionHandler = new RejectedExecutionHandler() {

            private final RejectedExecutionHandler delegatePolicy = new ThreadPoolExecutor.AbortPolicy();

            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // Rejections are silently dropped once the cluster is closed
                if (!mIsClosed.get()) {
                    // While the cluster is open, a submit beyond the thread limit throws
                    // RejectedExecutionException. In refreshView's watcher that exception reaches
                    // the ZooKeeper event thread.
                    delegatePolicy.rejectedExecution(r, executor);
                }
            }
        };

        return new ThreadPoolExecutor(0,
                Runtime.getRuntime().availableProcessors() * 2,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                backgroundThreadFactory,
                closeRejectionHandler);
    }
}
