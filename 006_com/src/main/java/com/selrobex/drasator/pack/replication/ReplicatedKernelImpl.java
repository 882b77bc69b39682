/*
 * Wraps a local Kernel so that, when the license and the pack.enabled setting allow it,
 * administrative writes made on the coordinator are applied locally and then replayed on the other
 * nodes, while reads go straight to the local kernel. initialize starts the kernel, connects to
 * ZooKeeper through Curator, checks the licensed node count and joins under a join lock. During
 * the join it restores each out-of-date database from a random active node. Each replicated write
 * takes the admin write lock, runs locally, replays through an admin transaction and hands the
 * outcome to processResult. The nodes share state through the Pack object's cluster state and
 * timeouts.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Functions2;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Predicates2;
import com.selrobex.common.inject.Decorate;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.IndexInfo;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.pack.replication.impl.SNARLClusterNodeFactory;
import com.selrobex.drasator.pack.replication.impl.ZKClusterState;
import com.selrobex.drasator.pack.replication.tx.AdminMultiNodeTransaction;
import com.selrobex.drasator.pack.replication.tx.MultiNodeExecutionResult;
import com.selrobex.drasator.pack.replication.util.PackUtils;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.shiro.util.ThreadContext;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of the replicated kernel
 * </p>
 *
 */
@Singleton
public final class ReplicatedKernelImpl implements ReplicatedKernel {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReplicatedKernelImpl.class);

	/**
	 * The kernel that does all local work. Each method here either delegates straight to it or
	 * runs on it first and replicates afterwards. syncDatabase calls this kernel's Backup restore
	 * overload directly, because this class refuses that overload.
	 */
	private final Kernel mKernel;
	/**
	 * Holds the cluster state, the admin write-lock timeout and the join timeout. initPack is the
	 * only place in this class that installs the cluster state on it.
	 */
	private final Pack mPack;
	/**
	 * False for a community license, or when pack.enabled is absent or false. In that case the
	 * manager fields below hold the kernel's own managers, and initPack and shutdown skip all
	 * cluster work.
	 */
	private final boolean mEnabled;
	/**
	 * Local database listing and per-database options. During a join they are used to compare each
	 * local LAST_COMMITTED_TX with the cluster's value and to build the initial cluster database
	 * list.
	 */
	private final SystemInfo mInfo;
	private final PermissionManager mPermissionManager;
	/**
	 * This manager and the three fields beside it hold either the replicating inner wrappers or
	 * the kernel's own managers. Which one is fixed once, in the constructor, by mEnabled.
	 */
	private final UserManager mReplicatedUserManager;
    private final RoleManager mRoleManager;

    private final QueryManager mQueryManager;
    /**
     * Supplies the licensed quantity that caps how many participants may already be in the cluster
     * when this node starts.
     */
    private final DrasatorLicense mLicense;

    /**
     * Health checker for the cluster state, started once this node has joined the cluster
     */
	private HealthChecker mHealthChecker;

    /**
     * True if {@link #initialize} was called
     */
    private boolean mInitialized = false;

    /**
	 * Build a new replicated kernel impl
	 *
	 * @param theKernel the kernel to execute operations on locally in this member of the cluster
	 * @param thePack   the Pack connection info
	 * 
	 * @throws Exception if an error occurs
	 */
	@Inject
	public ReplicatedKernelImpl(@com.selrobex.common.inject.Decorate final Kernel theKernel,
                                final Pack thePack,
                                final SystemInfo theInfo,
			                    final DrasatorLicense theLicense) throws Exception {
		// Only stores the collaborators. Nothing touches ZooKeeper until initialize calls
		// initPack.
		mKernel = theKernel;
		mPack = thePack;
		mInfo = theInfo;
        mLicense = theLicense;

		// Both conditions must hold. A non-community license with pack.enabled=true turns
		// clustering on, while a community license keeps it off whatever the setting says.
		mEnabled = !theLicense.isCommunity() && theKernel.getConfiguration().getPropertyAsBoolean("pack.enabled", false);
        // With clustering off, every manager getter returns the kernel's own manager unchanged.
        mPermissionManager = mEnabled ? new ReplicatedPermissionManager(mKernel.getPermissionManager()) : mKernel.getPermissionManager();
		mReplicatedUserManager = mEnabled ? new ReplicatedUserManager(mKernel.getUserManager()) : mKernel.getUserManager();
        mRoleManager = mEnabled ? new ReplicatedRoleManager(mKernel.getRoleManager()) : mKernel.getRoleManager();
        mQueryManager = mEnabled ? new ReplicatedQueryManager(mKernel.getQueryManager()) : mKernel.getQueryManager();
	}

	@Override
	public long getLastCommitId() {
		// This local system commit id, converted to a string, is the value the cluster state
		// stores as the system database's last transaction.
		return mKernel.getLastCommitId();
	}

    @Override
    public void initialize() throws DrasatorException {
        // mInitialized is set in the finally block, so it becomes true even when the kernel or
        // Pack startup throws. A later call then does nothing instead of retrying.
        if (!mInitialized) {
            try {
                // The local kernel must be running before initPack, because joining reads its
                // commit ids and may drop or restore databases in it.
                mKernel.initialize();
                initPack();
            }
            finally {
                mInitialized = true;
            }
        }
    }

    /**
     * For testing only, force this node to attempt to rejoin the cluster.
     * <p>
     * <b>Warning</b>: will block until the node rejoins the cluster or the join timeout elapses.
     * </p>
     *
     * @throws Exception
     * @deprecated only for testing.
     */
    @VisibleForTesting
    @Deprecated
    void rejoin() throws Exception {
        // Reads the full key here, whereas initPack reads the same value as node.address after the
        // prefix is removed. This only works after initPack has run, since join needs the cluster
        // state and health checker set up there.
        String aNodeId = mKernel.getConfiguration().getProperty("pack.node.address");
        LOGGER.info("Node {} rejoining the cluster", aNodeId);
        join(aNodeId);
    }

    /**
     * Set the write lock timeout.
     *
     * @deprecated only for testing.
     */
    @VisibleForTesting
    @Deprecated
    void setWriteLockTimeout(final long theTimeout, final TimeUnit theTimeUnit) {
        // Stored in milliseconds, so 2 SECONDS becomes 2000.
        mPack.setWriteLockTimeout(theTimeUnit.toMillis(theTimeout));
    }

    /**
     * Set the join timeout.
     *
     * @deprecated only for testing.
     */
    @VisibleForTesting
    @Deprecated
    void setJoinTimeout(final long theTimeout, final TimeUnit theTimeUnit) {
        // Converted to milliseconds. join passes this value to the join lock's acquire together
        // with TimeUnit.MILLISECONDS.
        mPack.setJoinTimeout(theTimeUnit.toMillis(theTimeout));
    }

    @Override
    public ClusterState getState() {
        // Returns the cluster state that initPack installed on Pack.
        return mPack.getClusterState();
    }

    /**
     * Initialize the Pack subsystem for this member in the cluster. Join the cluster
     * and syncup to guarantee that the kernel is ready to go.
     *
     * @throws DrasatorException
     */
    private void initPack() throws DrasatorException {
        // No pack in the community edition or when it is not enabled in the configuration
        if (! mEnabled) {
            return;
        }

        LOGGER.debug("Initializing Pack for {}", getId());

        CuratorFramework aCuratorFramework = null;

        try {
            // Keeps only the configuration keys that begin with pack and cuts off the first five
            // characters, the length of "pack.". As a result, pack.cluster.address is looked up
            // below as cluster.address.
            final EnhancedProperties aConfig = mKernel.getConfiguration().asProperties().select(Predicates2.Strings.startsWith("pack")).transformKeys(Functions2.Strings.substring("pack.".length()));

            final String aNodeId = aConfig.getProperty("node.address");

            final String aConnectionString = aConfig.getProperty("cluster.address");

            // The cluster user name and password are not used elsewhere. They become the ZooKeeper
            // digest credentials of the client built below.
            final String aClusterID = aConfig.getProperty("cluster.username");

            final String aClusterToken = aConfig.getProperty("cluster.password");

            // All four settings are required. A missing one fails initialization with a
            // NullPointerException, which the catch below wraps in a DrasatorException.
            Preconditions.checkNotNull(aNodeId);
            Preconditions.checkNotNull(aConnectionString);
            Preconditions.checkNotNull(aClusterID);
            Preconditions.checkNotNull(aClusterToken);

            LOGGER.debug("{} is connecting to cluster {} as {}", aNodeId, aConnectionString, aClusterID);

            // ExponentialBackoffRetry(1000, 3) retries failed ZooKeeper operations up to three
            // times, starting from a one-second base sleep that grows between attempts. The
            // user:password digest authorization, together with PackACLProvider, grants access to
            // nodes this client creates only to sessions authenticated as that identity.
            aCuratorFramework = CuratorFrameworkFactory.builder()
                .connectString(aConnectionString)
                .retryPolicy(new ExponentialBackoffRetry(1000, 3))
                .aclProvider(new PackACLProvider())
                .authorization("digest", (aClusterID + ":" + aClusterToken).getBytes())
                .build();

            // The client must be started before ZKClusterState uses it. If anything from here on
            // fails, the catch block closes it.
            aCuratorFramework.start();

            final ZKClusterState aState = new ZKClusterState(aCuratorFramework, new SNARLClusterNodeFactory(mPack));
            // The count is taken before this node registers. With a licensed quantity of 3 and
            // three participants already present, 3 <= 3 and startup fails; with two participants
            // present, this node may join as the third.
            if (mLicense.getInfo().getQuantity() <= aState.getParticipants().size()) {
                throw new DrasatorException("Cannot start new node, cluster size already at maximum allowed by the license");
            }

            // The state must be on Pack before the health checker and join are reached, because
            // both read it from Pack.
            mPack.setClusterState(aState);

            // Created here but not started; join starts it only after the node has been enabled in
            // the cluster.
            mHealthChecker = new HealthChecker(mPack.getClusterState(), mKernel.getConfiguration());

            join(aNodeId);

            LOGGER.info("Starting up node " + aNodeId);
            LOGGER.info("ZK Connection " + aConnectionString);
            LOGGER.info("Coordinator " + aState.getCoordinator().id());
            LOGGER.info("Participants " + aState.getParticipants());
        }
        catch (Throwable e) {
            LOGGER.error("Cannot join Drasator Pack", e);

            if (aCuratorFramework != null) {
                try {
                    // Closeables.close with true logs and suppresses an IOException instead of
                    // throwing it, so the original startup failure is the one reported.
                    Closeables.close(aCuratorFramework, true);
                } catch (IOException e1) {
                    // will never happen
                    throw new AssertionError();
                }
            }

            // DrasatorExceptions pass through unchanged; everything else, including Errors, is
            // wrapped.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        }
    }

    /**
     * Registers theNodeId while holding the cluster state's join lock. Under the lock it brings
     * the local databases in line with the cluster, marks the node enabled and starts the health
     * checker. Any failure after registration removes this participant again before the exception
     * propagates, and the lock is released on every path.
     */
    private void join(final String theNodeId) throws DrasatorException {
        LOGGER.debug("{} formally joining cluster, waiting for up to {} ms", theNodeId, mPack.getJoinTimeout());

        final ClusterState aState = mPack.getClusterState();

        boolean aAcquired;

        try {
            // Waits at most the pack join timeout, in milliseconds. A false return means the wait
            // expired and becomes a DrasatorException in the else branch. The lock is held across
            // registration, database sync and enabling.
            aAcquired = aState.joinLock().acquire(mPack.getJoinTimeout(), TimeUnit.MILLISECONDS);
        }
        catch (Exception e) {
            // Errors while acquiring the lock are logged at debug level only. Anything that is not
            // already a DrasatorException is wrapped in one.
            LOGGER.debug("There was a failure obtaining the join lock", e);

            Throwables.propagateIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        }

        if (aAcquired) {
            try {
                LOGGER.debug("{} acquired join lock, joining cluster now", getId());

                try {
                    // Registration comes first so the node is a participant while it syncs. It
                    // becomes enabled only after the sync has succeeded.
                    aState.join(theNodeId);

                    syncDatabases(aState);

                    aState.setParticipantEnabled(theNodeId, true);

                    // Started on every successful join, including joins triggered through rejoin.
                    mHealthChecker.start();

                    LOGGER.debug("{} joined successfully!", getId());
                }
                catch (Exception e) {
                    // if we can't complete the join, we have to remove ourselves from the cluster.
                    try {
                        // Removes the entry by the id the state reports for this participant, not
                        // by theNodeId. A failure here is only logged, so the original join error
                        // is the one thrown.
                        aState.remove(aState.getParticipantID());
                    }
                    catch (Exception e1) {
                        LOGGER.error("Participant could not be removed from cluster, inconsistent state is possible", e1);
                    }
                    Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                    throw new DrasatorException(e);
                }
            }
            finally {
                try {
                    // Runs whether or not the join succeeded. A failed release is logged and never
                    // replaces a join error.
                    aState.joinLock().release();
                    LOGGER.debug("{} release join lock", getId());
                }
                catch (Exception e) {
                    LOGGER.error("Releasing the join lock failed!", e);
                }
            }
        }
        else {
            LOGGER.debug("{} was unable to obtain join lock", getId());

            // Reached when acquire returned false, which means the join timeout from Pack elapsed
            // with the lock held elsewhere.
            throw new DrasatorException("Could not obtain join lock, acquisition timed out");
        }
    }

    /**
     * The per-database decision made during a join. INIT is used only for the system database,
     * when the cluster has no record of it. SYNC means restore from another node, DROP applies to
     * local databases the cluster does not list, and NOOP means the transaction ids already match.
     */
    private enum DbSyncAction {
        INIT,
        SYNC,
        DROP,
        NOOP
    }

    /**
     * Builds the whole plan before anything changes. Example: the cluster records system, a and b,
     * and this node holds b and c. Then a gets SYNC because it has no local info, b gets NOOP or
     * SYNC depending on its tx id, and c gets DROP. When system is INIT the map holds only that
     * entry, because no other database is examined.
     */
    private Map<String, DbSyncAction> computeDbSyncActions(final ClusterState theState) throws Exception {
        final Map<String, DbSyncAction> aDbSyncActions = Maps.newHashMap();

        DbSyncAction aSystemDbSyncAction = computeSystemDbSyncAction(theState);
        aDbSyncActions.put("system", aSystemDbSyncAction);

        if (aSystemDbSyncAction != DbSyncAction.INIT) {
            // Copied into a new set so that removing system does not alter the collection the
            // cluster state returned.
            final Set<String> aRemoteDbs = Sets.newHashSet(theState.getDatabases());

            // the system database is handled separately
            aRemoteDbs.remove("system");

            LOGGER.info("Remote databases {}", aRemoteDbs);

            for (String aRemoteDb : aRemoteDbs) {
                aDbSyncActions.put(aRemoteDb, computeDbSyncAction(theState, aRemoteDb));
            }

            // Any local database the cluster does not list is marked for dropping, whatever data
            // it holds.
            for (String aLocalDb : mInfo.list()) {
                if (! aRemoteDbs.contains(aLocalDb)) {
                    aDbSyncActions.put(aLocalDb, DbSyncAction.DROP);
                }
            }

        }

        return aDbSyncActions;
    }

    private DbSyncAction computeSystemDbSyncAction(final ClusterState theState) throws Exception {
        // A null here means the cluster has never recorded a system transaction. That yields INIT,
        // and this node's databases become the cluster's starting list.
        final String aClusterLastSystemTx = theState.getLastTransaction("system");
        // The comparison is between strings. A cluster value of 42 with a local commit id of 42
        // gives NOOP, and a local 41 gives SYNC. A local 43 also gives SYNC, because only equality
        // is tested.
        final String aLocalLastSystemTx = String.valueOf(mKernel.getLastCommitId());

        if (aClusterLastSystemTx == null) {
            return DbSyncAction.INIT;
        }
        if (! aClusterLastSystemTx.equals(aLocalLastSystemTx)) {
            LOGGER.info("System database is out of sync: {} != {}", aClusterLastSystemTx, aLocalLastSystemTx);
            return DbSyncAction.SYNC;
        }

        return DbSyncAction.NOOP;
    }

    private DbSyncAction computeDbSyncAction(final ClusterState theState, final String theDb) throws Exception {
        final String aExpectedTxId = theState.getLastTransaction(theDb);
        // Every database the cluster lists must have a recorded transaction. A missing one fails
        // the whole join with a NullPointerException carrying this message.
        Preconditions.checkNotNull(aExpectedTxId, "Transaction for database %s cannot be null", theDb);
        final IndexInfo aDbInfo = mInfo.getInfo(theDb);
        // A database absent on this node yields a null actual id, which can never equal the
        // non-null expected id, so that database is always marked SYNC.
        final String aActualTxId = aDbInfo == null ? null : aDbInfo.getOptions().get(DatabaseOptions.LAST_COMMITTED_TX);
        if (aExpectedTxId.equals(aActualTxId)) {
            return DbSyncAction.NOOP;
        }

        LOGGER.info("Database {} will be updated from tx {} to tx {}", theDb, aActualTxId, aExpectedTxId);
        return DbSyncAction.SYNC;
    }

    /**
     * Carries out the plan from computeDbSyncActions. The thread is bound to a super-user subject
     * built from the coordinator id for the duration of the drops and restores. The finally block
     * unbinds it on every path, so the identity does not stay on this thread after the join.
     */
    private void syncDatabases(final ClusterState theState) throws Exception {
        // everything we do from here on out is executed as if we have the root user.
        ThreadContext.bind(DrasatorSecurityUtils.createSuperUser(getSecurityManager(), "root," + theState.getCoordinator().id()));

        try {
            final Map<String, DbSyncAction> aDbSyncActions = computeDbSyncActions(theState);

            // Taking system out of the map keeps it out of the loop below. It is handled on its
            // own: published for INIT, or restored after all other databases for SYNC.
            final DbSyncAction aSystemDbSyncAction = aDbSyncActions.remove("system");
            LOGGER.info("System database sync action: {}", aSystemDbSyncAction);

            if (aSystemDbSyncAction == DbSyncAction.INIT) {
                // In the INIT case this node publishes its own database names and tx ids as the
                // cluster's list. Nothing is restored or dropped.
                final Map<String, String> aDbList = getDatabaseList();
                LOGGER.info("Init cluster database list: {}", aDbList);
                theState.setDatabases(aDbList);
            }
            else {
                LOGGER.debug("{} requires a sync of {}", getId(), aDbSyncActions.keySet());

                for (Map.Entry<String, DbSyncAction> aEntry : aDbSyncActions.entrySet()) {
                    final String aDb = aEntry.getKey();
                    final DbSyncAction aAction = aEntry.getValue();

                    if (aAction == DbSyncAction.SYNC) {
                        syncDatabase(theState, aDb);
                    }
                    else if (aAction == DbSyncAction.DROP) {
                        LOGGER.info("Dropping local database {} that is not in the cluster anymore", aDb);
                        // Goes to the wrapped kernel rather than to this class's drop, so it is
                        // neither replicated nor taken under the admin write lock.
                        mKernel.drop(aDb);
                    }
                    else if (aAction == DbSyncAction.NOOP) {
                        // don't do anything
                    }
                    else {
                        // computeDbSyncAction returns only SYNC or NOOP and the local loop adds
                        // only DROP, so INIT never appears for a non-system database in this loop.
                        throw new IllegalStateException("Invalid state " + aAction);
                    }
                }
                if (aSystemDbSyncAction == DbSyncAction.SYNC) {
                    // The system database is restored last, after every other database has been
                    // synced or dropped.
                    syncDatabase(theState, "system");
                }
            }
        }
        finally {
            ThreadContext.unbindSubject();
        }
    }

    /**
     * Fetches a full copy of one database from a randomly chosen active node and restores it into
     * the local kernel, with overwrite and keep-original-creator both true. The name argument is
     * "system" only for the system database and null for the others. The remote handle is closed
     * in finally, and a failure to close it is only logged.
     */
    private void syncDatabase(final ClusterState theState, final String aDb) throws Exception {
        ClusterNode aNode = pickRandomNode(theState);

        // pickRandomNode returns null when no active participant exists. This check turns that
        // into a NullPointerException with the message, which fails the join.
        Preconditions.checkNotNull(aNode, "Cannot start kernel since there are no other nodes in the cluster to sync up for the database %s", aDb);
        RemoteDatabase aRemoteDb = aNode.openDatabase(aDb);
        LOGGER.info("Sync database {} from {}", aDb, aRemoteDb);
        try {
            Backup aBackup = aRemoteDb.sync();
            mKernel.restore(aBackup, true,
                            aDb.equals("system") ? "system" : null,
                            true);
        }
        finally {
            try {
                aRemoteDb.close();
            }
            catch (Throwable e) {
                LOGGER.warn("Error closing connection", e);
            }
        }
    }

    /**
     * Returns null for an empty participant list instead of throwing, and leaves it to the caller
     * to decide what that means.
     */
    private ClusterNode pickRandomNode(final ClusterState theState) throws Exception {
        final List<ClusterNode> aParticipants = theState.getActiveParticipants();

        if (aParticipants.isEmpty()) {
            return null;
        }

        // Math.random is in [0, 1), so the index always falls in 0 to size-1. With three
        // participants, 0.7 gives 2.1, which truncates to index 2.
        int aSelection = (int) (Math.random() * aParticipants.size());

        return aParticipants.get(aSelection);
    }

    /**
     * Return the last committed tx ids for every database in this kernel.
     *
     * @return the map from database name to its last committed tx id
     * @throws DrasatorException
     */
    private Map<String, String> getDatabaseList() throws DrasatorException {
        // Only the INIT path of syncDatabases uses this map, which then becomes the cluster's
        // database list through setDatabases.
        final Map<String, String> aMap = Maps.newHashMap();

        // The system entry uses the kernel's commit id, converted to a string in the same way
        // computeSystemDbSyncAction does, so later joins compare like with like.
        String aSystemTx = String.valueOf(mKernel.getLastCommitId());

        aMap.put("system", aSystemTx);

        for (String aDb : mInfo.list()) {
            String aTx = mInfo.getInfo(aDb).getOptions().get(DatabaseOptions.LAST_COMMITTED_TX);
            // Every local database must have LAST_COMMITTED_TX. One without it fails the INIT join
            // with this message.
            Preconditions.checkNotNull(aTx, "Database %s is missing %s value", aDb, DatabaseOptions.LAST_COMMITTED_TX);
            aMap.put(aDb, aTx);
        }

        return aMap;
    }

    /**
     * Gives every ZooKeeper node created through the Curator client the same ACL: all permissions
     * for AUTH_IDS, meaning the identities the creating session authenticated with. Here that is
     * the digest identity from initPack. Paths are not told apart.
     */
    private class PackACLProvider implements ACLProvider {
        @Override
        public List<ACL> getDefaultAcl() {
            return Lists.newArrayList(new ACL(ZooDefs.Perms.ALL, ZooDefs.Ids.AUTH_IDS));
        }

        @Override
        public List<ACL> getAclForPath(final String path) {
            return getDefaultAcl();
        }
    }

    @Override
    public String getId() {
        return mKernel.getId();
    }

    @Override
    public File getHome() {
        return mKernel.getHome();
    }

    @Override
    public DrasatorConfiguration getConfiguration() {
        return mKernel.getConfiguration();
    }

    @Override
    public QueryManager getQueryManager() {
        // Returns the replicating query manager when clustering is on, and the kernel's own
        // manager otherwise.
        return mQueryManager;
    }

    @Override
    public UserManager getUserManager() {
        return mReplicatedUserManager;
    }

    @Override
    public RoleManager getRoleManager() {
        return mRoleManager;
    }

    @Override
    public PermissionManager getPermissionManager() {
        return mPermissionManager;
    }

    @Override
    public org.apache.shiro.mgt.SecurityManager getSecurityManager() {
        // Not wrapped: security checks and logins always use the local kernel's security manager.
        return mKernel.getSecurityManager();
    }

    // PACK related

    /**
     * Returns true if current executing node is the master node
     */
    private boolean assertCanPerform() throws DrasatorException {
        // Every replicated write uses its boolean the same way. True means this node runs the
        // change locally and then replays it to the cluster; false means it runs the change
        // locally only.
        return PackUtils.assertCanPerform(mPack);
    }

    /**
     * Try to acquire a lock on the admin write lock path. If succeeded then you must release the lock.
     */
    private boolean acquireAdminWriteLock() {
        // Callers treat false as failure and throw a DrasatorSecurityException. True obliges them
        // to call releaseAdminWriteLock, which every caller here does in a finally block guarded
        // by aNeedsRelease.
        return PackUtils.acquireAdminWriteLock(mPack, getId());
    }

    /**
     * Releases through the cluster state's admin lock directly. A failure is logged and swallowed,
     * so it cannot mask the operation's own result or exception.
     */
    private void releaseAdminWriteLock() {
        LOGGER.debug("{} releasing admin write lock", getId());
        try {
            mPack.getClusterState().adminLock().release();
        }
        catch (Exception e) {
            // this is pretty bad but we can't do anything about it.
            LOGGER.error("Could not release the admin write lock", e);
        }
    }

    private <T> Map<RemoteKernel, T> processResult(final String theAction,
                                                   final MultiNodeExecutionResult<RemoteKernel, T> theResult,
                                                   final Object... theInput) throws DrasatorException {
        // Shorthand whose predicate removes every failing node, whatever exception it raised.
        return processResult(Predicates.alwaysTrue(), theAction, theResult, theInput);
    }

    /**
     * First records the local system commit id as the cluster's system transaction, for every
     * caller including query lookups; a failure there is only printed. Each failure is then
     * logged, and a failing node whose exception passes theDropPredicate is removed from the
     * cluster. Remote failures are not rethrown here; the method returns theResult.get(), so a
     * caller that needs at least one answer, such as killQuery, must inspect that map itself.
     */
    private <T> Map<RemoteKernel, T> processResult(final Predicate<Exception> theDropPredicate,
                                                   final String theAction,
                                                   final MultiNodeExecutionResult<RemoteKernel, T> theResult,
                                                   final Object... theInput) throws DrasatorException {

        LOGGER.debug("Processing result of the replication of {}", theAction);

        try {
            mPack.getClusterState().setLastTransaction("system", String.valueOf(mKernel.getLastCommitId()));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (!theResult.isSuccess()) {
            Exception aException = null;

            for (Map.Entry<RemoteKernel, Exception> aError : theResult.getFailures().entrySet()) {
                RemoteKernel aRemoteKernel = aError.getKey();

                LOGGER.debug(String.format("Failed to %s in kernel %s with options %s", theAction, aRemoteKernel.getId(), Arrays.toString(theInput)), aError.getValue());

                try {
                    // Only drop the node if the exception passes the predicate
                    if(theDropPredicate.apply(aError.getValue())){
                        LOGGER.debug("dropping node:" + aRemoteKernel.getId() );
                        mPack.getClusterState().remove(aRemoteKernel.getId());
                    }
                }
                catch (Exception e) {
                    LOGGER.error("There was an error disabling {}", aRemoteKernel.getId(), e);
                }

                // The first failure is stored, and from the second failure on each iteration logs
                // that stored failure at error level. aException is not thrown after the loop.
                if (aException != null) {
                    LOGGER.error("There were multiple errors in the admin event replication", aException);
                }
                else {
                    aException = aError.getValue();
                }
            }

        }

        return theResult.get();
    }

    // Database implementation

    @Override
    public String createDatabase(Metadata theDbOptions) throws DrasatorException {
        // On the coordinator: take the admin lock, create the database locally, replay the create
        // to the other nodes, then store the new database's local LAST_COMMITTED_TX in the cluster
        // state. On any other node the database is only created locally. A lock failure is thrown
        // before anything is created, and any exception that is not a DrasatorException is wrapped
        // in one.
        boolean aNeedsRelease = false;
        try {
            boolean isCoordinator = assertCanPerform();
            aNeedsRelease = isCoordinator && acquireAdminWriteLock();

            if(isCoordinator && !aNeedsRelease){
                throw new DrasatorSecurityException("Unable to create database, could not obtain write lock");
            }

            // The name is required up front, so a null name fails before the local create.
            // setLastTx needs the name afterwards to record the tx id.
            String aDB = Preconditions.checkNotNull(theDbOptions.get(DatabaseOptions.NAME));
            String aResult = mKernel.createDatabase(theDbOptions);
            if (isCoordinator) {
                final ClusterState aState = mPack.getClusterState();
                final AdminMultiNodeTransaction aTx = aState.createAdminTransaction();
                processResult("create database", aTx.createDatabase(theDbOptions), theDbOptions);
                // Reads the tx id back from the local kernel. A node joining later then finds its
                // copy of this database in step, and computeDbSyncAction has a non-null expected
                // value for it.
                setLastTx(aDB);
            }
            return aResult;
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if(aNeedsRelease){
                releaseAdminWriteLock();
            }
        }
    }

    @Override
    public String createDatabase(Metadata theDbOptions, Function<File, Resource> theContexts, File... theFilesToLoad) throws DrasatorException {

        // Follows the same flow as the other createDatabase. The context function and the files to
        // load are passed to both the local kernel and the admin transaction.
        boolean aNeedsRelease = false;
        try {
            boolean isCoordinator = assertCanPerform();
            aNeedsRelease = isCoordinator && acquireAdminWriteLock();

            if(isCoordinator && !aNeedsRelease){
                throw new DrasatorSecurityException("Unable to create database, could not obtain write lock");
            }

            String aDB = Preconditions.checkNotNull(theDbOptions.get(DatabaseOptions.NAME));
            String aResult = mKernel.createDatabase(theDbOptions, theContexts, theFilesToLoad);
            if (isCoordinator) {
                final ClusterState aState = mPack.getClusterState();
                final AdminMultiNodeTransaction aTx = aState.createAdminTransaction();
                processResult("create database", aTx.createDatabase(theDbOptions, theContexts, theFilesToLoad), theDbOptions, theContexts, theFilesToLoad);
                setLastTx(aDB);
            }
            return aResult;
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if(aNeedsRelease){
                releaseAdminWriteLock();
            }
        }
    }

    /**
     * Asks the local kernel for nothing but the LAST_COMMITTED_TX option of aDB and writes that
     * value into the cluster state as the database's last transaction.
     */
    private void setLastTx(String aDB) throws Exception {
        final MetaProperty<String> aOption = DatabaseOptions.LAST_COMMITTED_TX;
        Set<MetaProperty<?>> aOptions = Collections.<MetaProperty<?>>singleton(aOption);
        String aLastTx = mKernel.getOptions(aDB, aOptions).get(aOption);
        mPack.getClusterState().setLastTransaction(aDB, aLastTx);
    }

    @Override
    public Collection<String> list() throws DrasatorException {
        return mKernel.list();
    }

    @Override
    public void shutdown() throws DrasatorException {
        // Closes the cluster state first when clustering is on, and logs any failure. The local
        // kernel is always shut down in finally, so a ZooKeeper error cannot leave it running.
        LOGGER.info("Shutting down Pack kernel");

        try {
            if (mEnabled) {
                mPack.getClusterState().close();
            }
        }
        catch (Exception e) {
            LOGGER.error("There was an error shutting down the node state", e);
        }
        finally {
            mKernel.shutdown();
        }
    }

    @Override
    public String restore(File theBackupDir, boolean theOverwrite, String theName) throws DrasatorException {
        // Restores from a backup directory locally and, on the coordinator, replays the restore to
        // the other nodes with the same directory, overwrite flag and name. Unlike createDatabase,
        // no per-database last transaction is written to the cluster state here; only the system
        // record from processResult changes.
        boolean aNeedsRelease = false;
        try {
            boolean isCoordinator = assertCanPerform();
            aNeedsRelease = isCoordinator && acquireAdminWriteLock();

            if(isCoordinator && !aNeedsRelease){
                throw new DrasatorSecurityException("Unable to restore database, could not obtain write lock");
            }

            String aResult = mKernel.restore(theBackupDir, theOverwrite, theName);
            if (isCoordinator) {
                final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                processResult("restore", aTx.restore(theBackupDir, theOverwrite, theName), theBackupDir, theOverwrite, theName);
            }
            return aResult;
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if(aNeedsRelease){
                releaseAdminWriteLock();
            }
        }
    }

    @Override
    public String restore(final Backup theBackup, final boolean theOverwrite, final String theName, final boolean theKeepOriginalCreator) throws DrasatorException {
        // Backup objects are refused on this class. The join sync restores them through the
        // wrapped kernel instead.
        throw new UnsupportedOperationException("Not allowed on replicated kernels");
    }

    @Override
    public String backup(String theDb) throws DrasatorException {
        // A null location leaves the choice of destination to the kernel.
        return backup(theDb, (File) null);
    }

    @Override
    public String backup(String theDb, File theLocation) throws DrasatorException {
        // Backs up locally and, on the coordinator, asks the other nodes to back up the same
        // database to the same location, all under the admin write lock.
        boolean aNeedsRelease = false;
        try {
            boolean isCoordinator = assertCanPerform();
            aNeedsRelease = isCoordinator && acquireAdminWriteLock();

            if(isCoordinator && !aNeedsRelease){
                throw new DrasatorSecurityException("Unable to backup database, could not obtain write lock");
            }

            String aResult = mKernel.backup(theDb, theLocation);
            if (isCoordinator) {
                final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                processResult("backup", aTx.backup(theDb, theLocation), theDb, theLocation);
            }
            return aResult;
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if(aNeedsRelease){
                releaseAdminWriteLock();
            }
        }
    }

    @Override
    public Backup backup(String theDb, Backup.BackupSink theBackupSink) throws DrasatorException {
        // Sink-based backups are neither locked nor replicated; only this node's copy is written.
        return mKernel.backup(theDb, theBackupSink);
    }

    @Override
    public void copy(String theFrom, String theTo) throws DrasatorException {
        // Copies locally first; on the coordinator the copy is then replayed with the same source
        // and target names. No last transaction is recorded for theTo here.
        boolean aNeedsRelease = false;
        try {
            boolean isCoordinator = assertCanPerform();
            aNeedsRelease = isCoordinator && acquireAdminWriteLock();

            if(isCoordinator && !aNeedsRelease){
                throw new DrasatorSecurityException("Unable to copy database, could not obtain write lock");
            }

            mKernel.copy(theFrom, theTo);
            if (isCoordinator) {
                final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                processResult("copy", aTx.copy(theFrom, theTo), theFrom, theTo);
            }
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if(aNeedsRelease){
                releaseAdminWriteLock();
            }
        }
    }

    @Override
    public void drop(String theDb) throws DrasatorException {
        // Drops locally, replays the drop, then removes the database from the cluster state. A
        // joining node that still holds a copy no longer finds it listed and drops it. This catch
        // takes Throwable, so Errors are wrapped in a DrasatorException as well.
        boolean aNeedsRelease = false;
        try {
            boolean isCoordinator = assertCanPerform();
            aNeedsRelease = isCoordinator && acquireAdminWriteLock();

            if(isCoordinator && !aNeedsRelease){
                throw new DrasatorSecurityException("Unable to drop database, could not obtain write lock");
            }

            mKernel.drop(theDb);
            if (isCoordinator) {
                final ClusterState aState = mPack.getClusterState();
                final AdminMultiNodeTransaction aTx = aState.createAdminTransaction();
                processResult("drop", aTx.drop(theDb), theDb);
                aState.dropDatabase(theDb);
            }
        }
        catch (Throwable e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if(aNeedsRelease){
                releaseAdminWriteLock();
            }
        }
    }

    @Override
    public boolean migrate(String theDb) throws DrasatorException {
        // The returned flag is the local kernel's answer. Other nodes' answers only reach
        // processResult, where failures are logged and those nodes removed.
        boolean aNeedsRelease = false;
        try {
            boolean isCoordinator = assertCanPerform();
            aNeedsRelease = isCoordinator && acquireAdminWriteLock();

            if(isCoordinator && !aNeedsRelease){
                throw new DrasatorSecurityException("Unable to migrate database, could not obtain write lock");
            }

            boolean aResult = mKernel.migrate(theDb);
            if (isCoordinator) {
                final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                processResult("migrate", aTx.migrate(theDb), theDb);
            }
            return aResult;
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if(aNeedsRelease){
                releaseAdminWriteLock();
            }
        }
    }

    @Override
    public String online(String theDbName) throws DrasatorException {
        // Brings the database online locally, then on the coordinator on the other nodes. The
        // returned string comes from the local kernel only.
        boolean aNeedsRelease = false;
        try {
            boolean isCoordinator = assertCanPerform();
            aNeedsRelease = isCoordinator && acquireAdminWriteLock();

            if(isCoordinator && !aNeedsRelease){
                throw new DrasatorSecurityException("Unable to online database, could not obtain write lock");
            }

            String aResult = mKernel.online(theDbName);
            if (isCoordinator) {
                final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                processResult("online", aTx.online(theDbName), theDbName);
            }
            return aResult;
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if(aNeedsRelease){
                releaseAdminWriteLock();
            }
        }
    }

    @Override
    public String offline(String theDbName, long theTime, TimeUnit theTimeUnit) throws DrasatorException {
        // theTime and theTimeUnit go unchanged to both the local kernel and the admin transaction.
        boolean aNeedsRelease = false;
        try {
            boolean isCoordinator = assertCanPerform();
            aNeedsRelease = isCoordinator && acquireAdminWriteLock();

            if(isCoordinator && !aNeedsRelease){
                throw new DrasatorSecurityException("Unable to offline, could not obtain write lock");
            }

            String aResult = mKernel.offline(theDbName, theTime, theTimeUnit);
            if (isCoordinator) {
                final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                processResult("offline", aTx.offline(theDbName, theTime, theTimeUnit), theDbName, theTime, theTimeUnit);
            }
            return aResult;
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if(aNeedsRelease){
                releaseAdminWriteLock();
            }
        }
    }

    @Override
    public void optimize(String theDbName) throws DrasatorException {
        // Optimizes locally, then on the coordinator replays the optimize under the admin write
        // lock.
        boolean aNeedsRelease = false;
        try {
            boolean isCoordinator = assertCanPerform();
            aNeedsRelease = isCoordinator && acquireAdminWriteLock();

            if(isCoordinator && !aNeedsRelease){
                throw new DrasatorSecurityException("Unable to optimize database, could not obtain write lock");
            }

            mKernel.optimize(theDbName);
            if (isCoordinator) {
                final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                processResult("optimize", aTx.optimize(theDbName), theDbName);
            }
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if(aNeedsRelease){
                releaseAdminWriteLock();
            }
        }
    }

    @Override
    public Metadata getOptions(String theDb, Set<MetaProperty<?>> theOptions) throws DrasatorException {
        // A read: answered by the local kernel with no lock or cluster call.
        return mKernel.getOptions(theDb, theOptions);
    }

    @Override
    public <T> void setOption(String theDb, MetaProperty<T> theProperty, T theValue) throws DrasatorException {
        // The property and value are applied locally first. The coordinator then replays the same
        // pair, so all nodes end with the same option unless a node fails and is removed.
        boolean aNeedsRelease = false;
        try {
            boolean isCoordinator = assertCanPerform();
            aNeedsRelease = isCoordinator && acquireAdminWriteLock();

            if(isCoordinator && !aNeedsRelease){
                throw new DrasatorSecurityException("Unable to set option on a database, could not obtain write lock");
            }

            mKernel.setOption(theDb, theProperty, theValue);
            if (isCoordinator) {
                final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                processResult("setOption", aTx.setOption(theDb, theProperty, theValue), theDb, theProperty, theValue);
            }
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if(aNeedsRelease){
                releaseAdminWriteLock();
            }
        }
    }

    @Override
    public DatabaseConnection getConnection(String theDb, UUID theTxId, ReasoningType theReasoningType, boolean theMustHaveReadPerms) throws DrasatorException {
        // Connections always come from the local kernel; this class adds no replication to them.
        return mKernel.getConnection(theDb, theTxId, theReasoningType, theMustHaveReadPerms);
    }

    @Override
    public Options authenticate(String theName, ReasoningType theReasoningType) throws DrasatorException {
        // Authentication, login and logout run only on the local kernel.
        return mKernel.authenticate(theName, theReasoningType);
    }

    @Override
    public void login(String theIP, String theUser, char[] thePassword) throws DrasatorAuthenticationException {
        mKernel.login(theIP, theUser, thePassword);
    }

    @Override
    public void logout() {
        mKernel.logout();
    }

	/**
	 * Replicating UserManager. Every write follows the coordinator pattern and maps exceptions
	 * onto the security exception types, while reads go to the wrapped manager unchanged.
	 */
	private class ReplicatedUserManager implements UserManager {
		private final UserManager mUserManager;

		private ReplicatedUserManager(final UserManager theUserManager) {
			mUserManager = theUserManager;
		}

		@Override
		public void addUser(final String theUsername,
		                    final boolean theSuperuser,
		                    final char[] thePassword)
				throws DrasatorSecurityException, ResourceExistsException, IllegalPasswordException, DrasatorAuthorizationException {

			boolean aNeedsRelease = false;
            try {
                boolean isCoordinator = assertCanPerform();
                aNeedsRelease = isCoordinator && acquireAdminWriteLock();

                if(isCoordinator && !aNeedsRelease){
                    throw new DrasatorSecurityException("Unable to add user, could not obtain write lock");
                }

                LOGGER.debug("attempt locally add user: {}; kernel: {}", theUsername, mKernel.getId());
                // The local add happens before replication, so a ResourceExistsException on this
                // node stops the call before any other node is touched.
                mUserManager.addUser(theUsername, theSuperuser, thePassword);

                if (isCoordinator) {
                    final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                    LOGGER.debug("attempt remotely add user: {}; from kernel: {}", theUsername, mKernel.getId());
                    processResult("addUser", aTx.addUser(theUsername, theSuperuser, thePassword), theUsername, theSuperuser, thePassword);
                }
            }
            catch (Exception e) {
                // The listed exception types are rethrown unchanged; any other, including the lock
                // failure's DrasatorSecurityException, is wrapped in a
                // DrasatorAuthorizationException. DrasatorAuthorizationException is not in this
                // list, so one thrown here is wrapped in a new one.
                Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
                Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
                Throwables.propagateIfInstanceOf(e, IllegalPasswordException.class);
                Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);
                throw new DrasatorAuthorizationException(e);
            }
            finally {
                if(aNeedsRelease){
                    releaseAdminWriteLock();
                }
            }
		}

		@Override
		public void deleteUser(final String theUsername)
				throws DrasatorSecurityException, ResourceNotFoundException, OperationNotSupportedException, DrasatorAuthorizationException {

            // Uses the same exception mapping as addUser: DrasatorAuthorizationException is not
            // passed through, so one raised here arrives wrapped in a new one.
            boolean aNeedsRelease = false;
            try {
                boolean isCoordinator = assertCanPerform();
                aNeedsRelease = isCoordinator && acquireAdminWriteLock();

                if(isCoordinator && !aNeedsRelease){
                    throw new DrasatorSecurityException("Unable to delete user, could not obtain write lock");
                }

                LOGGER.debug("attempt locally delete user: {}; kernel: {}", theUsername, mKernel.getId());
                mUserManager.deleteUser(theUsername);

                if (isCoordinator) {
                    final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                    processResult("deleteUser", aTx.deleteUser(theUsername), theUsername);
                }
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
                Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
                Throwables.propagateIfInstanceOf(e, IllegalPasswordException.class);
                Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);
                throw new DrasatorAuthorizationException(e);
            }
            finally {
                if(aNeedsRelease){
                    releaseAdminWriteLock();
                }
            }
        }

		@Override
		public Collection<String> getAllUsers()
				throws DrasatorSecurityException {

			// Reads are answered locally without the admin lock.
			return mUserManager.getAllUsers();
		}

		@Override
		public void changePassword(final String theUsername,
				                   final char[] theNewPassword)
				throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException, IllegalArgumentException, IllegalPasswordException {

            // The local change happens first; other nodes only get the new password when the
            // coordinator replays it.
            boolean aNeedsRelease = false;
            try {
                boolean isCoordinator = assertCanPerform();
                aNeedsRelease = isCoordinator && acquireAdminWriteLock();

                if(isCoordinator && !aNeedsRelease){
                    throw new DrasatorSecurityException("Unable to change password, could not obtain write lock");
                }

                mUserManager.changePassword(theUsername, theNewPassword);
                if (isCoordinator) {
                    final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                    processResult("changePassword", aTx.changePassword(theUsername, theNewPassword), theUsername, theNewPassword);
                }
            }
            catch (Exception e) {
                // Same mapping as in addUser, except that DrasatorAuthorizationException also
                // passes through unchanged.
                Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
                Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
                Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
                Throwables.propagateIfInstanceOf(e, IllegalPasswordException.class);
                Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);
                throw new DrasatorAuthorizationException(e);
            }
            finally {
                if(aNeedsRelease){
                    releaseAdminWriteLock();
                }
            }
        }

		@Override
		public Collection<String> getUserRoles(final String theUsername)
				throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {

            return mUserManager.getUserRoles(theUsername);
        }

		@Override
		public void setUserRoles(final String theUsername, final Collection<String> theRoles)
				throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
            // Replaces the user's role set locally, then on the coordinator replays the same
            // collection to the other nodes.
            boolean aNeedsRelease = false;
            try {
                boolean isCoordinator = assertCanPerform();
                aNeedsRelease = isCoordinator && acquireAdminWriteLock();

                if(isCoordinator && !aNeedsRelease){
                    throw new DrasatorSecurityException("Unable to set user roles, could not obtain write lock");
                }

                mUserManager.setUserRoles(theUsername, theRoles);
                if (isCoordinator) {
                    final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                    processResult("setUserRoles", aTx.setUserRoles(theUsername, theRoles), theUsername, theRoles);
                }
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
                Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
                Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
                Throwables.propagateIfInstanceOf(e, IllegalPasswordException.class);
                Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);
                throw new DrasatorAuthorizationException(e);
            }
            finally {
                if(aNeedsRelease){
                    releaseAdminWriteLock();
                }
            }
        }

		@Override
		public void addUserRole(final String theUsername, final String theRole)
				throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
            // Adds one role locally, then on the coordinator replays it. The exception mapping
            // matches changePassword.
            boolean aNeedsRelease = false;
            try {
                boolean isCoordinator = assertCanPerform();
                aNeedsRelease = isCoordinator && acquireAdminWriteLock();

                if(isCoordinator && !aNeedsRelease){
                    throw new DrasatorSecurityException("Unable to add user role, could not obtain write lock");
                }

                mUserManager.addUserRole(theUsername, theRole);
                if (isCoordinator) {
                    final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                    processResult("addUserRole", aTx.addUserRole(theUsername, theRole), theUsername, theRole);
                }
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
                Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
                Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
                Throwables.propagateIfInstanceOf(e, IllegalPasswordException.class);
                Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);
                throw new DrasatorAuthorizationException(e);
            }
            finally {
                if(aNeedsRelease){
                    releaseAdminWriteLock();
                }
            }
        }

		@Override
		public void deleteUserRole(final String theUsername, final String theRole)
				throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {

            // Removes one role locally, then on the coordinator replays the removal under the
            // admin lock.
            boolean aNeedsRelease = false;
            try {
                boolean isCoordinator = assertCanPerform();
                aNeedsRelease = isCoordinator && acquireAdminWriteLock();

                if(isCoordinator && !aNeedsRelease){
                    throw new DrasatorSecurityException("Unable to delete user role, could not obtain write lock");
                }

                mUserManager.deleteUserRole(theUsername, theRole);
                if (isCoordinator) {
                    final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                    processResult("deleteUserRole", aTx.deleteUserRole(theUsername, theRole), theUsername, theRole);
                }
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
                Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
                Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
                Throwables.propagateIfInstanceOf(e, IllegalPasswordException.class);
                Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);
                throw new DrasatorAuthorizationException(e);
            }
            finally {
                if(aNeedsRelease){
                    releaseAdminWriteLock();
                }
            }
        }

		@Override
		public boolean isSuperUser(final String theUsername)
				throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {

			// Superuser and enabled status are read locally.
			return mUserManager.isSuperUser(theUsername);
		}

		@Override
		public boolean isUserEnabled(final String theUsername)
				throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {

			return mUserManager.isUserEnabled(theUsername);
		}

		@Override
		public void setUserEnabled(final String theUsername, final boolean theEnabled)
				throws DrasatorSecurityException, ResourceNotFoundException, OperationNotSupportedException, DrasatorAuthorizationException {
            // The enabled flag is applied locally, then replayed unchanged by the coordinator.
            boolean aNeedsRelease = false;
            try {
                boolean isCoordinator = assertCanPerform();
                aNeedsRelease = isCoordinator && acquireAdminWriteLock();

                if(isCoordinator && !aNeedsRelease){
                    throw new DrasatorSecurityException("Unable to set user enabled status, could not obtain write lock");
                }

                mUserManager.setUserEnabled(theUsername, theEnabled);
                if (isCoordinator) {
                    final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                    processResult("setUserEnabled", aTx.setUserEnabled(theUsername, theEnabled), theUsername, theEnabled);
                }
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
                Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
                Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
                Throwables.propagateIfInstanceOf(e, IllegalPasswordException.class);
                Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);
                throw new DrasatorAuthorizationException(e);
            }
            finally {
                if(aNeedsRelease){
                    releaseAdminWriteLock();
                }
            }
        }

	}

	/**
	 * Replicating PermissionManager. Writes call the kernel's permission manager fetched afresh on
	 * each call, while reads use mPermissionManager, captured from the same getter at
	 * construction.
	 */
	private final class ReplicatedPermissionManager implements PermissionManager {
		private final PermissionManager mPermissionManager;

		private ReplicatedPermissionManager(final PermissionManager thePermissionManager) {
			mPermissionManager = thePermissionManager;
		}

		@Override
		public void addRolePerm(final String theRolename, final ActionType theActionType,
		                        final SecurityResourceType theResourceType, final String theResourceName)
				throws DrasatorSecurityException, ResourceNotFoundException, ResourceExistsException, DrasatorAuthorizationException {

            // Grants the permission locally, then the coordinator replays it with the same role,
            // action, resource type and resource name.
            boolean aNeedsRelease = false;
            try {
                boolean isCoordinator = assertCanPerform();
                aNeedsRelease = isCoordinator && acquireAdminWriteLock();

                if(isCoordinator && !aNeedsRelease){
                    throw new DrasatorSecurityException("Unable to add role perm, could not obtain write lock");
                }

                LOGGER.debug("attempt locally add role perm: {}; resource: {}; kernel: {}", theRolename, theResourceName, mKernel.getId());
                mKernel.getPermissionManager().addRolePerm(theRolename, theActionType, theResourceType, theResourceName);
                if (isCoordinator) {
                    final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                    LOGGER.debug("attempt remotely add role perm: {}; resource: {}; kernel: {}", theRolename, theResourceName, mKernel.getId());
                    processResult("addRolePerm", aTx.addRolePerm(theRolename, theActionType, theResourceType, theResourceName), theRolename, theActionType, theResourceType, theResourceName);
                }
            }
            catch (Exception e) {
                // Only these three types pass through unchanged; any other exception, the lock
                // failure included, is wrapped in a DrasatorAuthorizationException.
                Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
                Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
                Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
                throw new DrasatorAuthorizationException(e);
            }
            finally {
                if(aNeedsRelease){
                    releaseAdminWriteLock();
                }
            }
        }

		@Override
		public void deleteRolePerm(final String theRolename, final ActionType theActionType,
		                           final SecurityResourceType theResourceType, final String theResourceName)
				throws DrasatorSecurityException, ResourceNotFoundException, ResourceExistsException, DrasatorAuthorizationException {

            // Revokes locally first, then replays to the cluster. Exceptions are mapped the same
            // way as in addRolePerm.
            boolean aNeedsRelease = false;
            try {
                boolean isCoordinator = assertCanPerform();
                aNeedsRelease = isCoordinator && acquireAdminWriteLock();

                if(isCoordinator && !aNeedsRelease){
                    throw new DrasatorSecurityException("Unable to delete role perm, could not obtain write lock");
                }

                mKernel.getPermissionManager().deleteRolePerm(theRolename, theActionType, theResourceType, theResourceName);
                if (isCoordinator) {
                    final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                    processResult("deleteRolePerm", aTx.deleteRolePerm(theRolename, theActionType, theResourceType, theResourceName),
                                  theRolename, theActionType, theResourceType, theResourceName);
                }
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
                Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
                Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
                throw new DrasatorAuthorizationException(e);
            }
            finally {
                if(aNeedsRelease){
                    releaseAdminWriteLock();
                }
            }
        }

		@Override
		public void addUserPerm(final String theUsername, final ActionType theActionType,
		                        final SecurityResourceType theResourceType, final String theResourceName)
				throws DrasatorSecurityException, ResourceNotFoundException, ResourceExistsException, DrasatorAuthorizationException {

            // User permissions follow the role-permission flow; only the kernel method and the
            // transaction call differ.
            boolean aNeedsRelease = false;
            try {
                boolean isCoordinator = assertCanPerform();
                aNeedsRelease = isCoordinator && acquireAdminWriteLock();

                if(isCoordinator && !aNeedsRelease){
                    throw new DrasatorSecurityException("Unable to add user perm, could not obtain write lock");
                }

                mKernel.getPermissionManager().addUserPerm(theUsername, theActionType, theResourceType, theResourceName);
                if (isCoordinator) {
                    final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                    processResult("addUserPerm", aTx.addUserPerm(theUsername, theActionType, theResourceType, theResourceName),
                                  theUsername, theActionType, theResourceType, theResourceName);
                }
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
                Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
                Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
                throw new DrasatorAuthorizationException(e);
            }
            finally {
                if(aNeedsRelease){
                    releaseAdminWriteLock();
                }
            }
        }

		@Override
		public void deleteUserPerm(final String theUsername, final ActionType theActionType,
		                           final SecurityResourceType theResourceType, final String theResourceName)
				throws DrasatorSecurityException, ResourceNotFoundException, ResourceExistsException, DrasatorAuthorizationException {

            // Revokes the user permission locally, then on the coordinator on every other node
            // reached by the admin transaction.
            boolean aNeedsRelease = false;
            try {
                boolean isCoordinator = assertCanPerform();
                aNeedsRelease = isCoordinator && acquireAdminWriteLock();

                if(isCoordinator && !aNeedsRelease){
                    throw new DrasatorSecurityException("Unable to delete user perm, could not obtain write lock");
                }

                mKernel.getPermissionManager().deleteUserPerm(theUsername, theActionType, theResourceType, theResourceName);
                if (isCoordinator) {
                    final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                    processResult("deleteUserPerm", aTx.deleteUserPerm(theUsername, theActionType, theResourceType, theResourceName),
                                  theUsername, theActionType, theResourceType, theResourceName);
                }
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
                Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
                Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
                throw new DrasatorAuthorizationException(e);
            }
            finally {
                if(aNeedsRelease){
                    releaseAdminWriteLock();
                }
            }
        }

		@Override
		public Collection<String> getUserPerms(final String theUsername)
				throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {

            // Permission reads are answered locally with no cluster call.
            return mPermissionManager.getUserPerms(theUsername);
        }

		@Override
		public Collection<String> getEffectiveUserPerms(final String theUsername)
				throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {

            return mPermissionManager.getEffectiveUserPerms(theUsername);
        }

		@Override
		public Collection<String> getRolePerms(final String theRole)
				throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {

            return mPermissionManager.getRolePerms(theRole);
        }

	}

    /**
     * Replicating RoleManager. addRole and deleteRole follow the coordinator pattern, and listing
     * calls go to the wrapped manager unchanged.
     */
    private final class ReplicatedRoleManager implements RoleManager {
        private final RoleManager mRoleManager;

        ReplicatedRoleManager(final RoleManager theRoleManager) {
            mRoleManager = theRoleManager;
        }

        @Override
        public void addRole(final String theRole)
                throws DrasatorSecurityException, DrasatorAuthorizationException, ResourceExistsException {

            // Adds locally first, so a ResourceExistsException here stops the call before any
            // replication.
            boolean aNeedsRelease = false;
            try {
                boolean isCoordinator = assertCanPerform();
                aNeedsRelease = isCoordinator && acquireAdminWriteLock();

                if(isCoordinator && !aNeedsRelease){
                    throw new DrasatorSecurityException("Unable to add role, could not obtain write lock");
                }

                LOGGER.debug("attempt locally addRole: {}; kernel: {}", theRole, mKernel.getId());
                mRoleManager.addRole(theRole);

                if (isCoordinator) {
                    LOGGER.debug("attempt remotely addRole: {}; kernel: {}", theRole, mKernel.getId());
                    final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                    processResult("addRole", aTx.addRole(theRole), theRole);
                }
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
                Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
                Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
                throw new DrasatorAuthorizationException(e);
            }
            finally {
                if(aNeedsRelease){
                    releaseAdminWriteLock();
                }
            }
        }

        @Override
        public void deleteRole(final String theRole, final boolean isForce)
                throws DrasatorSecurityException, ResourceNotFoundException, ResourceInUseException, DrasatorAuthorizationException {

            // isForce is passed unchanged to each node. A ResourceInUseException from the local
            // delete is not in the pass-through list, so it reaches the caller wrapped in a
            // DrasatorAuthorizationException.
            boolean aNeedsRelease = false;
            try {
                boolean isCoordinator = assertCanPerform();
                aNeedsRelease = isCoordinator && acquireAdminWriteLock();

                if(isCoordinator && !aNeedsRelease){
                    throw new DrasatorSecurityException("Unable to delete role, could not obtain write lock");
                }

                mRoleManager.deleteRole(theRole, isForce);
                if (isCoordinator) {
                    final AdminMultiNodeTransaction aTx = mPack.getClusterState().createAdminTransaction();
                    processResult("deleteRole", aTx.deleteRole(theRole, isForce), theRole, isForce);
                }
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
                Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
                Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);
                throw new DrasatorAuthorizationException(e);
            }
            finally {
                if(aNeedsRelease){
                    releaseAdminWriteLock();
                }
            }
        }

        @Override
        public Collection<String> getAllRoles() throws DrasatorSecurityException, DrasatorAuthorizationException {
            // Role listings come from the local manager only.
            return mRoleManager.getAllRoles();
        }

        @Override
        public Collection<String> getUsersWithRole(final String theRole)
                throws DrasatorSecurityException, DrasatorAuthorizationException, ResourceNotFoundException {

            return mRoleManager.getUsersWithRole(theRole);
        }
    }

    /**
     * Adds overloads whose flag chooses between this node's queries only (false) and queries
     * gathered from the other nodes as well (true). The plain QueryManager methods below use true.
     */
    public interface ReplicatableQueryManager extends QueryManager {
        Collection<QueryInfo> getAllQueries(boolean isReplicate) throws DrasatorException;
        QueryInfo getQuery(String theId, boolean isReplicate) throws DrasatorException;
    }

    /**
     * Query manager that searches locally first and, when asked to replicate, queries the other
     * nodes through admin transactions. None of its methods takes the admin write lock.
     * processResult is given mNotQueryNotFound, so a node that merely lacks a query stays in the
     * cluster.
     */
    private final class ReplicatedQueryManager implements ReplicatableQueryManager {

        private final QueryManager mQueryManager;


        //the predicate used for verifying if is not a query not found exception
        private final Predicate<Exception> mNotQueryNotFound =  new Predicate<Exception>() {
            @Override
            public boolean apply(Exception theException) {
                // True means the failing node is dropped. For example, "Query not found:q1", the
                // message getQuery builds, yields false and the node stays; an exception with a
                // null message yields true.
                return (theException.getMessage() == null || !theException.getMessage().contains("Query not found"));
            }

        };

        ReplicatedQueryManager(QueryManager theQueryManager){
            mQueryManager = theQueryManager;
        }

        @Override
        public Collection<QueryInfo> getAllQueries() throws DrasatorException {
            return getAllQueries(true);
        }

        @Override
        public QueryInfo getQuery(String theId) throws DrasatorException {
            return getQuery(theId, true);
        }

        @Override
        public void killQuery(String theId) throws DrasatorException {

           try {
                // Called before the local attempt, so an exception from it stops the kill even
                // when the query is running on this node.
                boolean isCoordinator = assertCanPerform();

                DrasatorException aLocalException = null;
                boolean aSuccess = false;
                //try to kill the query locally if exists
                try {
                    LOGGER.debug("attempting kill locally for query id: {}, kernel: {}", theId, mKernel.getId());
                    mQueryManager.killQuery(theId);
                    aSuccess = true;
                }
                catch (DrasatorException e) {
                    // The catch is broader than QueryNotFoundException, so only not-found is held
                    // back for later; any other local failure propagates at once.
                    if(e instanceof QueryNotFoundException){
                        aLocalException = e;
                    }
                    else {
                        throw e;
                    }
                }

                //if no exception return
               if(aSuccess){
                    return;
               }

                //we need to be the coordinator if we don't find the query locally
                if(!isCoordinator){
                    LOGGER.debug("query kill: nothing found for query: {}", theId);
                    throw aLocalException;
                }

                LOGGER.debug("attempting kill remotely for query id: {}", theId);
                final AdminMultiNodeTransaction aTransaction = mPack.getClusterState().createAdminTransaction();
                // The coordinator asks the other nodes to kill the query; a node that throws a
                // not-found error is not removed.
                final MultiNodeExecutionResult<RemoteKernel, Boolean> aResult = aTransaction.killQuery(theId);

                Map<RemoteKernel, Boolean> aExecResult = processResult(mNotQueryNotFound, "kill query", aResult, theId);
                // An empty result means no node killed the query, so the first remote failure is
                // thrown instead, or the local not-found exception when there were no failures.
                if(aExecResult.isEmpty()){
                    throw aResult.getFailures().isEmpty() ? aLocalException : aResult.getFailures().values().iterator().next();
                }
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
        }

        @Override
        public Collection<QueryInfo> getAllQueries(boolean isReplicate) throws DrasatorException {
            // Returns the local collection itself when replication is off or when no node
            // answered. Otherwise it returns a new list with the local queries first and each
            // node's queries appended; duplicates are kept.
            try {
                LOGGER.debug("attempting locally list all queries; kernel: {}",  mKernel.getId());
                Collection<QueryInfo> aLocalQueries = mQueryManager.getAllQueries();
                LOGGER.debug("local queries found: {}", aLocalQueries);
                if(!isReplicate) {
                    return aLocalQueries;
                }
                LOGGER.debug("attempting remotely list all queries from kernel: {}",  mKernel.getId());
                final AdminMultiNodeTransaction aTransaction = mPack.getClusterState().createAdminTransaction();

                // The map's raw Collection values are read in the loop below as collections of
                // QueryInfo.
                Map<RemoteKernel, Collection> aRemoteQueries = processResult(mNotQueryNotFound, "get all queries", aTransaction.getAllQueries());
                if(aRemoteQueries.isEmpty()){
                    return aLocalQueries;
                }

                List<QueryInfo> aTotalQueries = Lists.newArrayList();
                aTotalQueries.addAll(aLocalQueries);
                for (Collection<QueryInfo> aQueries : aRemoteQueries.values()) {
                    aTotalQueries.addAll(aQueries);
                    LOGGER.debug("remote queries found: {}; from kernel: {}", aQueries, mKernel.getId());
                }

                LOGGER.debug("total queries found: {}; from kernel: {}", aTotalQueries, mKernel.getId() );

                return aTotalQueries;
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
        }

        @Override
        public QueryInfo getQuery(String theId, boolean isReplicate) throws DrasatorException {
            // Searches the local manager first, then, if isReplicate is true, the other nodes. A
            // local QueryNotFoundException is held back and thrown only when no node returns the
            // query; other local errors propagate at once.
            try {
                DrasatorException aLocalException = null;
                QueryInfo aLocalQuery = null;
                try {
                    LOGGER.debug("attempting locally for query id: {}, kernel: {}", theId, mKernel.getId());
                    aLocalQuery = mQueryManager.getQuery(theId);
                }
                catch(DrasatorException e){
                    if(e instanceof QueryNotFoundException){
                        aLocalException = e;
                    }
                    else {
                        throw e;
                    }
                }

                LOGGER.debug("local query: {}, kernel: {}; exception: {}", aLocalQuery, mKernel.getId(), aLocalException);
                if(aLocalQuery != null){
                    return aLocalQuery;
                }

                if(isReplicate) {
                    final AdminMultiNodeTransaction aTransaction = mPack.getClusterState().createAdminTransaction();
                    LOGGER.debug("attempting remotely for query id: {}", theId);
                    Map<RemoteKernel, QueryInfo> aRemoteQueries = processResult(mNotQueryNotFound, "get query", aTransaction.getQuery(theId), theId);

                    if (!aRemoteQueries.isEmpty()) {
                        LOGGER.debug("available queries: {}", aRemoteQueries.values());
                        // When several nodes answer, the value the result map's iterator yields
                        // first is returned. Which node that is depends on the map the transaction
                        // returned.
                        Iterator<QueryInfo> aRemoteQueryIterator = aRemoteQueries.values().iterator();
                        if (aRemoteQueryIterator.hasNext()) {
                            QueryInfo aRemoteQuery = aRemoteQueryIterator.next();
                            return aRemoteQuery;
                        }
                    }
                    else {
                        LOGGER.debug("no remote queries available for id: {}", theId);
                    }
                }
                LOGGER.debug("nothing found for query: {}", theId);
                // The held local not-found exception takes precedence. A new
                // QueryNotFoundException is made only when the local manager returned null without
                // throwing.
                if(aLocalException != null){
                    throw aLocalException;
                }

                // For id q1 the message is "Query not found:q1", which contains the text
                // mNotQueryNotFound tests for.
                throw new QueryNotFoundException("Query not found:"+ theId);
            }
            catch(Exception e){
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
        }
    }

}
