/*
 * Wraps a local kernel so that admin operations, security changes and database transactions are
 * applied across a cluster of nodes, not just on this node. The constructor derives cluster
 * options from the kernel configuration and swaps in replicating managers when the pack is
 * enabled. It also puts a cluster realm first on the Shiro security manager and registers sync
 * gauges. Guarded operations first require this node to be an active member, then run through
 * Replicate builders: a local action against the wrapped kernel, remote calls to the other
 * members, and an onComplete step that records last transaction ids. Connections from
 * getConnection send begin, commit and rollback from a non-coordinator to the coordinator, which
 * takes the cluster write lock and fans the step out. join, joinCluster and the Rejoiner handle
 * membership, and shutdownNode tears it down only after initialize has run.
 */
package com.selrobex.drasator.pack.replication;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.common.inject.Decorate;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DefaultQueryInfo;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.KernelEventListener;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.KernelShutdown;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorKernel;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredFunctions;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.DatabaseBuilder;
import com.selrobex.drasator.api.admin.pack.ClusterNodeType;
import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.DelegatingDatabaseConnection;
import com.selrobex.drasator.db.event.DatabaseEvent;
import com.selrobex.drasator.db.event.DatabaseOfflineEvent;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.pack.replication.impl.DefaultSyncStrategy;
import com.selrobex.drasator.pack.replication.impl.StandbyNodeState;
import com.selrobex.drasator.pack.replication.impl.SystemSyncMetrics;
import com.selrobex.drasator.pack.replication.impl.TxAction;
import com.selrobex.drasator.pack.replication.impl.zookeeper.CuratorFactory;
import com.selrobex.drasator.pack.replication.security.ClusterRealm;
import com.selrobex.drasator.pack.replication.syncwithlock.StrategyId;
import com.selrobex.drasator.pack.replication.syncwithlock.StrategyManager;
import com.selrobex.drasator.pack.replication.tx.LocalTxTracker;
import com.selrobex.drasator.pack.replication.tx.Replicate;
import com.selrobex.drasator.pack.replication.tx.ReplicatedActionResult;
import com.selrobex.drasator.pack.replication.util.AdminWriteLock;
import com.selrobex.drasator.pack.replication.util.LockType;
import com.selrobex.drasator.pack.replication.util.PackUtils;
import com.selrobex.drasator.pack.replication.util.RetryConnectionExceptionFunction;
import com.selrobex.drasator.pack.replication.util.RetryConnectionExceptionSupplier;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.ServerUserManager;
import com.selrobex.drasator.security.token.ApiTokenManager;
import com.selrobex.drasator.server.InvalidConfigurationException;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.selrobex.drasator.server.ShutdownException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Atomics;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.drasator.common.metrics.BackUpdatingGaugeSet;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.drasator.stark.Resource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.curator.RetryPolicy;
import org.apache.curator.retry.RetryNTimes;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Replicated version of the {@link com.selrobex.drasator.Kernel}
 * </p>
 */
@Singleton
public final class ReplicatedKernelImpl implements ReplicatedKernel{

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplicatedKernelImpl.class);
    /**
     * Base timeouts in milliseconds: 1 minute is 60000, 5 minutes is 300000 and 3 hours is
     * 10800000. Each per-operation constant below aliases one of these three and is handed to a
     * Replicate builder together with TimeUnit.MILLISECONDS.
     */
    private static final long SHORT_TIMEOUT = TimeUnit.MINUTES.toMillis(1);
    private static final long MEDIUM_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
    private static final long LONG_TIMEOUT = TimeUnit.HOURS.toMillis(3); //some long operations could take more than an hour
    private static final long CREATE_TIMEOUT = LONG_TIMEOUT;
    private static final long RESTORE_TIMEOUT = LONG_TIMEOUT;
    private static final long BACKUP_TIMEOUT = LONG_TIMEOUT;
    /**
     * Drop uses the short base, so a replicated drop gets 60000 ms, while create, restore, backup,
     * repair, verify and optimize get the 3-hour base.
     */
    private static final long DROP_TIMEOUT = SHORT_TIMEOUT;
    private static final long REPAIR_TIMEOUT = LONG_TIMEOUT;
    private static final long VERIFY_TIMEOUT = LONG_TIMEOUT;
    private static final long ONLINE_TIMEOUT = MEDIUM_TIMEOUT;
    private static final long OFFLINE_TIMEOUT = MEDIUM_TIMEOUT;
    private static final long OPTIMIZE_TIMEOUT = LONG_TIMEOUT;
    private static final long SET_OPTION_TIMEOUT = SHORT_TIMEOUT;

    /**
     * The decorated local kernel. Each local action in the replication builders calls it directly
     * rather than this wrapper, so running the local half of an operation does not replicate it a
     * second time.
     */
    private final Kernel mKernel;
    private final Pack mPack;
    private final ClusterFactory mClusterFactory;
    /**
     * Records transactions begun through connections of this kernel, with whether this node was
     * coordinator at begin. It is built only when the pack is enabled, and it is read by begin,
     * commit, rollback, rejoin and the member listener.
     */
    private final LocalTxTracker mTxManager;
    /**
     * Fixed at construction: true only for a non-community license whose configuration has the
     * pack enabled. It decides whether the managers below are the replicating inner classes or the
     * kernel's own.
     */
    private final boolean mEnabled;
    private final SystemInfo mInfo;
    private final PermissionManager mPermissionManager;
    private final ServerUserManager mReplicatedUserManager;
    private final RoleManager mRoleManager;
    private final QueryManager mQueryManager;
    private final VirtualGraphRegistry mVirtualGraphRegistry;
    private final CachedDatasetRegistry mCachedDatasetRegistry;
    private final StoredQueries mStoredQueries;
    private final StoredFunctions mStoredFunctions;
    private final DrasatorLicense mLicense;
    /**
     * Concurrent set shared by every connection of this kernel, holding transaction ids whose
     * begin is being forwarded to the coordinator. While an id is present, a begin for that id
     * that reaches this node skips locking, fan-out and tracking. The forwarding connection
     * removes the id and then begins the transaction locally itself.
     */
    private final Set<UUID> mForwardedTxs = Sets.newConcurrentHashSet();
    private final SyncStrategy mSyncStrategy;
    /**
     * Volatile because it is set by initialize and cleared by shutdownNode, possibly on different
     * threads; shutdownNode does nothing while it is false.
     */
    private volatile boolean mInitialized = false;
    /**
     * Replaced on every joinCluster so that each join hands the cluster a fresh wrapper around the
     * same sync strategy.
     */
    private volatile SecureSyncStrategy secureSync;
    /**
     * Flipped to true once by shutdown or shutdownAll with compareAndSet, so only the first caller
     * tears the node down. Connections, SecureSyncStrategy and the Rejoiner read it to refuse
     * work, and initPack resets it to false.
     */
    private final AtomicBoolean mShutdown = new AtomicBoolean(false);
    private ClusterMemberChangesListener mClusterMemberChangesListener;
    /**
     * Coordinator id seen at the end of join; the member listener compares new coordinators
     * against it to detect a re-election and then stores the new id.
     */
    private String mLastCoordinatorId;
    /**
     * Curator RetryNTimes policy used when connecting to the coordinator, so forwarded drops and
     * transaction steps retry connection failures a fixed number of times with a fixed delay.
     */
    private final RetryPolicy mRetryPolicy;
    private final StandbyNodeRegistry mStandbyNodeRegistry;
    private final StrategyManager mStrategyManager;
    /**
     * True only while Cluster.join runs inside joinCluster; reset in a finally so a failed or
     * cancelled join does not leave it set.
     */
    private AtomicBoolean mJoining = new AtomicBoolean(false);
    /**
     * Read from SHUTDOWN_ON_EVICTION; when true, an attempted rejoin shuts the node down instead
     * of joining again.
     */
    private boolean mShutdownOnClusterExit;
    /**
     * Realm inserted ahead of the existing realms on the security manager; its cluster peer user
     * name is the identity used by getSuperUser.
     */
    private final ClusterRealm mClusterRealm;
    //for testing only
    private volatile TimeUnit mDelayRejoinUnit;

    /**
     * Construction order matters: mKernel must be assigned before createClusterOptions reads its
     * configuration, and mSyncStrategy must exist before registerSyncMetrics binds to it.
     * Construction also has side effects beyond this object: it registers a JMX bean, an offline
     * listener, a shutdown hook entry, a Shiro realm and metrics.
     */
    @Inject
    public ReplicatedKernelImpl(@Decorate Kernel theKernel,
                                Pack thePack,
                                SystemInfo theInfo,
                                DrasatorLicense theLicense,
                                ClusterFactory theClusterFactory,
                                VirtualGraphRegistry theVirtualGraphRegistry,
                                CachedDatasetRegistry theCachedDatasetRegistry,
                                CuratorFactory theCuratorFactory) throws Exception{
        mKernel = theKernel;
        mPack = thePack;
        mInfo = theInfo;
        mLicense = theLicense;
        MetaProperties.register(StandbyNodeState.class);
        // Built once here for construction-time settings; join later builds the options again, so
        // values read here are not refreshed by configuration changes.
        final Options aClusterOptions = createClusterOptions();
        final String aSyncStrategy = aClusterOptions.get(ClusterOptions.SYNC_STRATEGY_NAME);
        final String aKeytabPath = aClusterOptions.get(ClusterOptions.PEER_KEYTAB);
        final String aClusterPrincipal = aClusterOptions.get(ClusterOptions.KRB5_CLUSTER_PEER_PRINCIPAL);
        // Fails when exactly one of keytab and principal is set. Both null makes the references
        // equal, so nothing is thrown, and both set makes the first clause false. Example: keytab
        // set, principal null gives a true first clause and different references, so the
        // configuration is rejected.
        if ((aClusterPrincipal == null || aKeytabPath == null) && aClusterPrincipal != aKeytabPath) {
            throw InvalidConfigurationException.create(ClusterOptions.PEER_KEYTAB,
                    String.format("both %s and %s must be set if either is set.",
                            ClusterOptions.PEER_KEYTAB.toString(),
                            ClusterOptions.KRB5_CLUSTER_PEER_PRINCIPAL.toString()));
        }
        // The sync strategy is chosen by the configured SYNC_STRATEGY_NAME and wraps the local
        // kernel and system info; joinCluster later wraps it again in SecureSyncStrategy.
        mSyncStrategy = new DefaultSyncStrategy(mKernel, mInfo, SyncStrategies.fromString(aSyncStrategy));
        ClusterSyncFlags.registerJMX();
        // RetryNTimes takes an int delay, so the configured Duration is turned into milliseconds
        // and narrowed; a 2-second RETRY_DELAY becomes 2000.
        int aRetryCount = mKernel.getConfiguration().get(ClusterOptions.RETRY_COUNT);
        Long aRetryDelayMs = mKernel.getConfiguration().get(ClusterOptions.RETRY_DELAY).getMillis();
        mRetryPolicy = new RetryNTimes(aRetryCount, aRetryDelayMs.intValue());
        // Community licenses never replicate, whatever the pack option says.
        mEnabled = !theLicense.isCommunity() && theKernel.getConfiguration().get(PackModule.PACK_ENABLED);
        // With the pack enabled each manager is a replicating inner class wrapping the kernel's
        // own manager; otherwise the kernel's manager is exposed unchanged and no cluster check
        // applies.
        mPermissionManager = mEnabled ?
                new ReplicatedPermissionManager(mKernel.getPermissionManager()) :
                mKernel.getPermissionManager();
        mReplicatedUserManager = mEnabled ? new ReplicatedUserManager(mKernel.getUserManager()) : mKernel.getUserManager();
        mRoleManager = mEnabled ? new ReplicatedRoleManager(mKernel.getRoleManager()) : mKernel.getRoleManager();
        mQueryManager = mEnabled ? new ReplicatedQueryManager(mKernel.getQueryManager()) : mKernel.getQueryManager();
        mStoredQueries = mEnabled ? new ReplicatedStoredQueries(mKernel.getStoredQueries()) : mKernel.getStoredQueries();
        mStoredFunctions = mEnabled ? new ReplicatedStoredFunctions(mKernel.getStoredFunctions()) : mKernel.getStoredFunctions();
        // The tracker is given this wrapper, not the local kernel.
        mTxManager = mEnabled ? new LocalTxTracker(this) : null;
        mClusterFactory = theClusterFactory;
        // Only the concrete local kernel type checked below accepts an offline listener, so a
        // differently decorated kernel gets no registration.
        if (mEnabled) {
            if (mKernel instanceof DrasatorKernel) {
                final DrasatorKernel aDrasator = (DrasatorKernel) mKernel;
                // Only a DrasatorKernel can have this object registered as its offline listener.
                aDrasator.setOfflineListener(this);
            }
        }
        mVirtualGraphRegistry = theVirtualGraphRegistry;
        mCachedDatasetRegistry = theCachedDatasetRegistry;
        // The registry is initialised with this wrapper rather than the local kernel, so any
        // kernel calls it makes go through the replicated paths.
        mCachedDatasetRegistry.init(this);
        // Registered for shutdown coordination; shutdown unregisters it before tearing the node
        // down.
        KernelShutdown.register(this);
        // put the cluster realm ahead of the realms already configured on the security manager
        mClusterRealm = new ClusterRealm(thePack, aClusterPrincipal);
        // Preconditions fails with IllegalStateException unless the manager is a
        // RealmSecurityManager. The new realm set is an ImmutableSet built with the cluster realm
        // added first, and Guava keeps insertion order, so Shiro consults the cluster realm before
        // the realms already configured. shutdownNode removes it again by identity.
        final org.apache.shiro.mgt.SecurityManager aManager = theKernel.getSecurityManager();
        Preconditions.checkState(aManager instanceof RealmSecurityManager,
                "Expecting a RealmSecurityManager but got %s", aManager);
        ((RealmSecurityManager) aManager).setRealms(ImmutableSet.<Realm > builder().add(mClusterRealm).addAll(((RealmSecurityManager) aManager).getRealms()).build());
        // The standby registry gets its own Curator client built from the kernel configuration;
        // shutdownNode closes it.
        mStandbyNodeRegistry = new StandbyNodeRegistry(theCuratorFactory.newCurator(getConfiguration()), mLicense);
        // Starts from the configured join strategy; a node configured as standby whose home is not
        // marked upgraded by StandbyNodeState starts with the STANDBY_NODE strategy instead.
        StrategyId aInitialStrategy = StrategyId.valueOf(aClusterOptions.get(ClusterOptions.JOIN_STRATEGY_NAME));
        if (aClusterOptions.get(ClusterOptions.STANDBY) && !StandbyNodeState.getUpgraded(getHome())) {
            aInitialStrategy = StrategyId.STANDBY_NODE;
        }
        // The strategy manager is handed the options, node id, kernel and license; join passes it
        // to the cluster factory and shutdownNode closes it.
        mStrategyManager = new StrategyManager(aInitialStrategy, aClusterOptions, getId(), theKernel, theLicense);
        mShutdownOnClusterExit = aClusterOptions.get(ClusterOptions.SHUTDOWN_ON_EVICTION);
        // Must follow the assignment of mSyncStrategy: the bound method reference
        // mSyncStrategy::metrics evaluates its receiver when created.
        registerSyncMetrics();
    }

    /**
     * Builds one gauge set whose gauges all read a SystemSyncMetrics snapshot. The builder reloads
     * that snapshot from the sync strategy, with a one-second timeout, so reading many gauges
     * together does not query the strategy once per gauge.
     */
    private void registerSyncMetrics() {
        final MetricRegistry aContext = mKernel.metrics();
        //will refresh itself once per second
        BackUpdatingGaugeSet.Builder<SystemSyncMetrics> builder = new BackUpdatingGaugeSet.Builder<SystemSyncMetrics>()
                                                                      .setTimeout(1, TimeUnit.SECONDS);
        builder.addGauge(MetricsNaming.Cluster.syncChecks(),
                         SystemSyncMetrics::getTotalSyncChecks);
        builder.addGauge(MetricsNaming.Cluster.syncAttempts(null),
                         SystemSyncMetrics::getTotalSyncAttempts);
        builder.addGauge(MetricsNaming.Cluster.syncFailures(null),
                         SystemSyncMetrics::getTotalSyncFailures);
        // Successful syncs are derived as attempts minus failures; 10 attempts with 2 failures
        // report 8. The full-sync success gauge below does the same for SYNC_FULL only.
        builder.addGauge(MetricsNaming.Cluster.syncSuccess(null),
                         (metrics) -> metrics.getTotalSyncAttempts() - metrics.getTotalSyncFailures());
        builder.addGauge(MetricsNaming.Cluster.fullSyncAttempts(null),
                         (metrics) ->metrics.getTotalSyncAttempts(SyncStrategy.SyncAction.SYNC_FULL));
        builder.addGauge(MetricsNaming.Cluster.fullSyncFailures(null),
                         (metrics) ->metrics.getTotalSyncFailures(SyncStrategy.SyncAction.SYNC_FULL));
        builder.addGauge(MetricsNaming.Cluster.fullSyncSuccess(null),
                         (metrics) ->
                                metrics.getTotalSyncAttempts(SyncStrategy.SyncAction.SYNC_FULL) - metrics
                                        .getTotalSyncFailures(SyncStrategy.SyncAction.SYNC_FULL));
        // Reports how many syncs are running at the moment the snapshot was taken, not a running
        // total.
        builder.addGauge(MetricsNaming.Cluster.syncsRunning(null),
                         (m)->m.getCurrentlyRunningSyncs().size());
        // When no successful sync has been recorded, the gauge reports Date(0), the epoch, rather
        // than null. The three timestamp gauges below follow the same rule for failed syncs and
        // for full syncs.
        builder.addGauge(MetricsNaming.Cluster.lastSuccessfulSync(null), (metrics) ->
                                   {
                                       Optional<Pair<String, SystemSyncMetrics.ActionMetrics>> mets = metrics.getLastSuccessful(SyncStrategy.SyncAction.SYNC);
                                       if(mets.isPresent()) {
                                           return mets.get().second.getStartTime();
                                       }
                                       else
                                       {
                                           return new Date(0);
                                       }
                                   });
        builder.addGauge(MetricsNaming.Cluster.lastFailedSync(null), (metrics) ->
                                   {
                                       Optional<Pair<String, SystemSyncMetrics.ActionMetrics>> mets = metrics.getLastFailed(SyncStrategy.SyncAction.SYNC);
                                       if(mets.isPresent()) {
                                           return mets.get().second.getStartTime();
                                       }
                                       else
                                       {
                                           return new Date(0);
                                       }
                                   });
        builder.addGauge(MetricsNaming.Cluster.lastSuccessfulFullSync(null), (metrics) ->
        {
            Optional<Pair<String, SystemSyncMetrics.ActionMetrics>> mets = metrics.getLastSuccessful(SyncStrategy.SyncAction.SYNC_FULL);
            if(mets.isPresent()) {
                return mets.get().second.getStartTime();
            }
            else
            {
                return new Date(0);
            }
        });
        builder.addGauge(MetricsNaming.Cluster.lastFailedFullSync(null), (metrics) ->
        {
            Optional<Pair<String, SystemSyncMetrics.ActionMetrics>> mets = metrics.getLastFailed(SyncStrategy.SyncAction.SYNC_FULL);
            if(mets.isPresent()) {
                return mets.get().second.getStartTime();
            }
            else
            {
                return new Date(0);
            }
        });
        // Each reload of the gauge set calls the sync strategy's metrics method to get a new
        // snapshot.
        builder.reloadWith(mSyncStrategy::metrics);
        // Registered on the wrapped kernel's registry, which metrics() returns, so these gauges
        // appear next to the kernel's own.
        mKernel.metrics().registerAll(builder.build());
    }

    /**
     * The getters and listener registrations from here to checkpoint pass straight to the wrapped
     * kernel, with no cluster status check and no replication.
     */
    @Override
    public DrasatorLicense getLicense() {
        return mKernel.getLicense();
    }

    @Override
    public MemoryContext getMemoryContext() {
        return mKernel.getMemoryContext();
    }

    @Override
    public ServiceRegistry getServiceRegistry() {
        return mKernel.getServiceRegistry();
    }

    @Override
    public void registerListener(final KernelEventListener theListener) {
        mKernel.registerListener(theListener);
    }

    @Override
    public void registerDatabaseEventListener(final String theDb, final Object theListener) {
        mKernel.registerDatabaseEventListener(theDb, theListener);
    }

    @Override
    public KernelProcessManager getProcessManager() {
        return mKernel.getProcessManager();
    }

    @Override
    public PasswordPolicyEnforcer getPasswordPolicyEnforcer() {
        return mKernel.getPasswordPolicyEnforcer();
    }

    @Override
    public File generateDiagnosticsReport(final DiagnosticsReport theReport) {
        return mKernel.generateDiagnosticsReport(theReport);
    }

    @Override
    public Path getTransactionLogFile(final String theDb) throws DrasatorException {
        return mKernel.getTransactionLogFile(theDb);
    }

    /**
     * A checkpoint is of this node's storage.
     */
    @Override
    public Collection<String> checkpoint(final String theDb, final Options theOptions) throws DrasatorException {
        // Only local storage is checkpointed, yet the call still requires this node to be an
        // active member.
        assertClusterStatus();
        return mKernel.checkpoint(theDb, theOptions);
    }

    @Override
    public void copy(final String theSource, final String theTarget) throws DrasatorException {
        // Copies the database on this node and on every other member through one admin
        // replication. When it completes, it records the target database's last committed
        // transaction in the cluster record and stores the admin transaction id on the local
        // kernel.
        assertClusterStatus();
        Replicate.admin(mPack.getMyMembership())
                .name("copy database")
                .timeout(CREATE_TIMEOUT, TimeUnit.MILLISECONDS)
                .local(() -> mKernel.copy(theSource, theTarget))
                .remoteCall(conn -> conn.copy(theSource, theTarget))
                .onComplete(adminTx -> {
                    // Passing true means a target that does not exist locally is logged at debug
                    // level inside setLastTx and not rethrown.
                    setLastTx(theTarget, true);
                    mKernel.updateLastAdminTx(adminTx);
                })
                .build()
                .executeAndClose();
    }


    @Override
    public MetricRegistry metrics() {
        return mKernel.metrics();
    }

    /**
     * Exposes the wrapped kernel for tests; commit also uses it to obtain the kernel's commit
     * lock.
     */
    @VisibleForTesting
    public Kernel delegate() {
        return mKernel;
    }

    /**
     * Synchronized and guarded by mInitialized, so repeated calls do nothing. The finally marks
     * the kernel initialized even when the kernel or pack setup throws, so the same failed setup
     * is not retried. It also lets shutdownNode run its teardown.
     */
    @Override
    public synchronized void initialize() throws DrasatorException {
        if (!mInitialized) {
            try {
                mKernel.initialize();
                initPack();
            }
            finally {
                mInitialized = true;
            }
        }
    }

    /**
     * Rejoin delay amount, with 0 meaning no delay; volatile because a test thread sets it while
     * the rejoin runs on a cluster event thread.
     */
    private volatile long mDelayRejoinTime = 0;
    /**
     * Created anew by each successful joinCluster and attached to that membership. shutdownNode
     * cancels it and detaches it before leaving the cluster.
     */
    private Rejoiner rejoiner;

    @VisibleForTesting
    boolean isJoining() {
        return mJoining.get();
    }

    /**
     * sets the rejoin delay.  This is to allow test/admins to delay the rejoin of the node.
     * @param theDelayTime the time to wait.
     * @param theDelayUnit the unit of theDelayTime
     */
    @VisibleForTesting
    void setRejoinDelay(long theDelayTime,
                        TimeUnit theDelayUnit) {
        // Both values are read together in rejoin; setRejoinDelay(3, TimeUnit.SECONDS) makes the
        // next rejoin sleep 3000 ms first.
        mDelayRejoinTime = theDelayTime;
        mDelayRejoinUnit = theDelayUnit;
    }

    /**
     * Rejoins by building a brand-new cluster through join, rather than reusing an existing
     * Cluster object.
     */
    void rejoin() throws Exception {
        rejoin(null);
    }

    /**
     * will called from {@link com.selrobex.drasator.pack.replication.ReplicatedKernelImpl.Rejoiner} may
     * shut down if shutdownNode on eviction is true.
     * @throws Exception
     */
    @VisibleForTesting
    void rejoin(final Cluster owningCluster) throws Exception {
        // With shutdown on eviction, fireShutdown runs first; outside test mode it exits the JVM,
        // so nothing after it runs. In test mode the method carries on and still attempts the
        // rejoin.
        if (mShutdownOnClusterExit) {
            fireShutdown();
        } else if (mDelayRejoinTime > 0) {
            // Example: a delay of 2 SECONDS sleeps 2000 ms. An InterruptedException here leaves
            // the method; the Rejoiner catches it and logs an interrupted rejoin.
            TimeUnit.MILLISECONDS.sleep(mDelayRejoinUnit.toMillis(mDelayRejoinTime));
        }
        // since this is called when the node has left the cluster, we need to start a new join
        LOGGER.info("Node {} Attempting to rejoin the cluster", getId());
        try {
           // Every tracked transaction is cancelled before joining again, so no transaction begun
           // under the old membership survives into the new one.
           mTxManager.cancelAll();
            // A non-null cluster is rejoined in place through joinCluster; a null one goes through
            // join, which also waits for a coordinator.
            if(owningCluster != null)
            {
                joinCluster(getId(),
                            owningCluster);
            }
            else
            {
                join();
            }
        } catch (Throwable e) {
            // Any failure, including errors, ends in fireShutdown: a node that cannot get back
            // into the cluster does not keep running on its own.
            LOGGER.warn("Node {} cannot rejoin the cluster, will shutdown", getId(), e);
            fireShutdown();
        }
    }

    /**
     * Shuts the node down as the cluster super user, because shutdown may run on a cluster event
     * thread with no user bound.
     */
    private void fireShutdown() {
        try {
           // shutdown is idempotent through mShutdown, so calling it here after an earlier
           // shutdown only leads to the exit in the finally.
           getSuperUser().execute(this::shutdown);
        }
        finally {
            // System.exit runs in the finally block, so the JVM exits even if shutdown throws,
            // unless the system property drasator.test.mode is true.
            boolean isTestMode = SystemUtil.getPropertyAsBoolean("drasator.test.mode", false);
            if (!isTestMode) {
                System.exit(0);
            }
        }
    }

    @Override
    public ClusterMember getMyMembership() {
        return mPack.getMyMembership();
    }

    @Override
    public Map<String, Object> currentStatus(boolean theIncludeDbStatus) {
        return mKernel.currentStatus(theIncludeDbStatus);
    }

    /**
     * initialize pack related components
     * @throws DrasatorException
     */
    private void initPack() throws DrasatorException {
        // With the pack disabled there is nothing cluster-related to prepare.
        if (!mEnabled) {
            return;
        }

        LOGGER.debug("Initializing Pack for {}", getId());

        // After shutdownNode clears mInitialized, a later initialize reaches this line and clears
        // the shutdown flag, so connections and sync accept work again.
        mShutdown.set(false);
    }

    /**
     * Keeps the configuration keys that start with the prefix and strips the prefix plus one
     * separator character. Example: prefix pack.node.timeouts.tx and key
     * pack.node.timeouts.tx.commit give the key commit.
     */
    private EnhancedProperties getConfigProperties(final String thePrefix) {
        return mKernel.getConfiguration().asProperties()
                .select(theStr -> theStr.startsWith(thePrefix))
                .transformKeys(theStr -> theStr.substring(thePrefix.length() + 1));
    }

    /**
     * With no key under the prefix the defaults come back unchanged. Otherwise the map covers
     * every constant of the enum, taking the configured Duration stored under the constant's
     * lowercase name, or else the default. Example: only pack.node.timeouts.lock.write=30s set
     * maps WRITE to 30 seconds, and every other LockType keeps its default.
     */
    private <T extends Enum<T>> ImmutableMap<T, Duration> getTimeoutConfig(final Class<T> theType,
                                                                          final String thePrefix,
                                                                          final ImmutableMap<T, Duration> theDefaults) {
        final EnhancedProperties aConfig = getConfigProperties(thePrefix);
        if (aConfig != null && !aConfig.isEmpty()) {
            ImmutableMap.Builder<T, Duration> aTimeouts = ImmutableMap.builder();
            for (T aKey : theType.getEnumConstants()) {
                final String aVal = aConfig.getProperty(aKey.name().toLowerCase());
                // A configured value must parse with Duration.valueOf; a malformed one fails
                // option creation, and with it the constructor or the join.
                aTimeouts.put(aKey, aVal != null ? Duration.valueOf(aVal) : theDefaults.get(aKey));
            }
            return aTimeouts.build();
        } else {
            return theDefaults;
        }
    }

    /**
     * Starts from the ClusterOptions defaults and copies each cluster setting out of the kernel
     * configuration, plus SSL_REQUIRED from the server options. Because join calls this again,
     * settings changed before a join take effect on that join.
     */
    private Options createClusterOptions() {
        Options aClusterOptions = ClusterOptions.defaults();
        // configure tx timeouts
        final String aTxPrefix = "pack.node.timeouts.tx";
        // Transaction timeouts come from keys under pack.node.timeouts.tx, one per TxAction
        // constant, falling back to the TX_TIMEOUTS defaults.
        aClusterOptions.set(ClusterOptions.TX_TIMEOUTS, getTimeoutConfig(TxAction.class,
                aTxPrefix,
                ClusterOptions.TX_TIMEOUTS.getDefaultValue()));
        // configure lock timeouts
        final DrasatorConfiguration config = mKernel.getConfiguration();
        final String aLockPrefix = "pack.node.timeouts.lock";
        // Lock timeouts come from keys under pack.node.timeouts.lock, one per LockType; begin
        // later reads the WRITE entry as the write lock timeout.
        aClusterOptions.set(ClusterOptions.LOCK_TIMEOUTS, getTimeoutConfig(LockType.class,
                aLockPrefix,
                ClusterOptions.LOCK_TIMEOUTS.getDefaultValue()));
        aClusterOptions.set(ClusterOptions.PREPARE_TIMEOUT_COEFFICIENT, mKernel.getConfiguration().get(ClusterOptions.PREPARE_TIMEOUT_COEFFICIENT));
        // configure Zookeeper related settings
        aClusterOptions.set(ClusterOptions.SESSION_TIMEOUT, mKernel.getConfiguration().get(ClusterOptions.SESSION_TIMEOUT));
        aClusterOptions.set(ClusterOptions.CONNECTION_TIMEOUT, mKernel.getConfiguration().get(ClusterOptions.CONNECTION_TIMEOUT));
        aClusterOptions.set(ClusterOptions.ZOOKEEPER_AUTH_STRING, mKernel.getConfiguration().get(ClusterOptions.ZOOKEEPER_AUTH_STRING));
        // configure pack related settings
        aClusterOptions.set(ClusterOptions.JOIN_RETRY_COUNT, mKernel.getConfiguration().get(ClusterOptions.JOIN_RETRY_COUNT));
        aClusterOptions.set(ClusterOptions.JOIN_STRATEGY_NAME, mKernel.getConfiguration().get(ClusterOptions.JOIN_STRATEGY_NAME));
        aClusterOptions.set(ClusterOptions.JOIN_LOCK_THRESHOLD_START, mKernel.getConfiguration().get(ClusterOptions.JOIN_LOCK_THRESHOLD_START));
        aClusterOptions.set(ClusterOptions.JOIN_LOCK_THRESHOLD_END, mKernel.getConfiguration().get(ClusterOptions.JOIN_LOCK_THRESHOLD_END));
        aClusterOptions.set(ClusterOptions.NODE_JOIN_RETRY_COUNT, mKernel.getConfiguration().get(ClusterOptions.NODE_JOIN_RETRY_COUNT));
        aClusterOptions.set(ClusterOptions.NODE_JOIN_RETRY_DELAY, mKernel.getConfiguration().get(ClusterOptions.NODE_JOIN_RETRY_DELAY));
        aClusterOptions.set(ClusterOptions.STANDBY_NODE_SYNC_INTERVAL, mKernel.getConfiguration().get(ClusterOptions.STANDBY_NODE_SYNC_INTERVAL));
        aClusterOptions.set(ClusterOptions.STANDBY, mKernel.getConfiguration().get(ClusterOptions.STANDBY));
        aClusterOptions.set(ClusterOptions.CURATOR_RETRY_COUNT, mKernel.getConfiguration().get(ClusterOptions.CURATOR_RETRY_COUNT));
        aClusterOptions.set(ClusterOptions.CURATOR_RETRY_DELAY, mKernel.getConfiguration().get(ClusterOptions.CURATOR_RETRY_DELAY));
        aClusterOptions.set(ClusterOptions.SYNC_STRATEGY_NAME, mKernel.getConfiguration().get(ClusterOptions.SYNC_STRATEGY_NAME));
        aClusterOptions.set(ClusterOptions.SHUTDOWN_ON_EVICTION, mKernel.getConfiguration().get(ClusterOptions.SHUTDOWN_ON_EVICTION));
        aClusterOptions.set(ClusterOptions.BACKUP_REPLICATION_SCHEME, mKernel.getConfiguration().get(ClusterOptions.BACKUP_REPLICATION_SCHEME));
        aClusterOptions.set(ClusterOptions.PEER_KEYTAB, mKernel.getConfiguration().get(ClusterOptions.PEER_KEYTAB));
        aClusterOptions.set(ClusterOptions.KRB5_CLUSTER_PEER_PRINCIPAL, mKernel.getConfiguration().get(ClusterOptions.KRB5_CLUSTER_PEER_PRINCIPAL));
        aClusterOptions.set(ClusterOptions.CURATOR_ZK_34, mKernel.getConfiguration().get(ClusterOptions.CURATOR_ZK_34));
        aClusterOptions.set(ClusterOptions.DIAGNOSTICS_ALLOW_IP, mKernel.getConfiguration().get(ClusterOptions.DIAGNOSTICS_ALLOW_IP));
        aClusterOptions.set(ServerOptions.KRB5_DEBUG_MODE, mKernel.getConfiguration().get(ServerOptions.KRB5_DEBUG_MODE));
        // The only value taken from the server options rather than the configuration, so
        // setServerOptions followed by join picks up a changed SSL requirement.
        aClusterOptions.set(ServerOptions.SSL_REQUIRED, getServerOptions().get(ServerOptions.SSL_REQUIRED));
        // the zookeeper auth string is masked in the log
        LOGGER.debug("Cluster options: {}", aClusterOptions.copy().set(ClusterOptions.ZOOKEEPER_AUTH_STRING, "****"));
        return aClusterOptions;
    }

    /**
     * Creates an instance of {@link Cluster} and starts the cluster discovery.
     * @throws DrasatorException can not create a cluster for this node
     */
    private synchronized void join() throws DrasatorException {
        // Each call builds a new Cluster from freshly read options; the previous cluster is not
        // reused.
        final Options aClusterOptions = createClusterOptions();
        final String theNodeId = getId();

        // The strategy manager passed here decides how this node joins, for example as a standby
        // node.
        final Cluster theCluster = mClusterFactory.getCluster(mStrategyManager,
                                                              mKernel,
                                                              aClusterOptions,
                                                              theNodeId);
        // add a listener to perform actions on the current node
        mClusterMemberChangesListener = new ClusterMemberChangesListener();
        // The listener is created before joining, so coordinator changes during and after the join
        // are seen.
        theCluster.addMemberListener(mClusterMemberChangesListener);
        // to make it possible to call getMyMembership during join, set up an inactive cluster member
        mPack.setMyClusterMember(new InactiveClusterMember(getHome(), theNodeId, theCluster));
        // join
        try {
            // On cancellation joinCluster has already closed and disposed the cluster before
            // rethrowing.
            joinCluster(theNodeId, theCluster);
        } catch (CancellationException aCancelEx) {
            // A cancelled join returns normally, so the caller does not see an error and
            // mLastCoordinatorId is left unchanged.
            LOGGER.info("The join was cancelled.  Skipping coordinator detection.");
            return;
        }

        // confirm this node can detect the coordinator:
        //  - the coordinator is probably being elected, so poll until it can be found with a timeout
        //  - if it can't be found, throw a DrasatorException
        Stopwatch aStopwatch = Stopwatch.createStarted();
        // Polls for about 10 seconds in 2-second sleeps. Checks at roughly 0, 2, 4, 6 and 8
        // seconds can each sleep, and at about 10 seconds the time condition ends the loop, so
        // there are at most five sleeps.
        while (aStopwatch.elapsed(TimeUnit.MILLISECONDS) < TimeUnit.SECONDS.toMillis(10) && mPack.getMyMembership().getOwningCluster().getCurrentCoordinator() == null) {
            try {
                LOGGER.debug("Joining node {} is waiting for the coordinator to be elected", theNodeId);
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt while waiting is turned into a DrasatorException, so the caller sees
                // a failed join.
                throw new DrasatorException(e);
            }
        }

        // Checked again after the loop, because the loop also ends when time runs out with no
        // coordinator elected.
        if (mPack.getMyMembership().getOwningCluster().getCurrentCoordinator() == null) {
            throw new DrasatorException("Joining node " + theNodeId + " was not able to determine the coordinator");
        }

        // keep track of the last coordinator id to trigger a transaction rollback after a reelection
        mLastCoordinatorId = mPack.getMyMembership().getOwningCluster().getCurrentCoordinator().getId();
    }

    /**
     * Synchronized with join, so two joins never interleave their updates to secureSync, the pack
     * membership and the rejoiner. On failure it closes and disposes the cluster. Cancellation is
     * rethrown as is; other failures are rethrown as the kernel's checked exception, unless the
     * thread has been interrupted.
     */
    private synchronized void joinCluster(final String theNodeId, final Cluster theCluster) {
        try {
            // The wrapper makes each sync run as the cluster super user and stops sync once
            // shutdown has started.
            secureSync = new SecureSyncStrategy(this.mSyncStrategy);
            // actually join
            final ClusterMember aMember;
            try {
                // isJoining reports true only for the duration of the cluster join call.
                mJoining.set(true);
                aMember =  theCluster.join(theNodeId, secureSync);
            }
            catch(CancellationException ie)
            {
                LOGGER.warn("Join cancelled, shutting down kernel");
                throw new CancellationException("The join was cancelled");
            }
            finally
            {
                mJoining.set(false);
            }
            // Replaces the inactive placeholder installed by join, or by the Rejoiner, with the
            // real membership.
            mPack.setMyClusterMember(aMember);

            // after joining, set a listener to detect when this node leaves the cluster
            rejoiner = new Rejoiner(aMember);
            // Each successful join attaches a new Rejoiner, and the previous one detaches itself
            // before rejoining, so one membership has one Rejoiner.
            aMember.addStateChangeListener(rejoiner);
            // Virtual graphs are initialised only after membership is set, with this wrapper as
            // the kernel.
            mVirtualGraphRegistry.init(this);
            LOGGER.info("Node {} joined the cluster:", getId());
            LOGGER.info("   Coordinator: {}", aMember.getOwningCluster().getCurrentCoordinator());
            LOGGER.info("   Cluster nodes: {}", aMember.getOwningCluster().allMembers().stream().map(ClusterMember::getId).collect(Collectors.toList()));
        } catch (CancellationException aCancelE) {
            // Cleanup runs for cancellation as well, so a cancelled join leaves no open cluster
            // behind.
            theCluster.close();
            theCluster.dispose();
            LOGGER.error("The cluster join was cancelled");
            throw aCancelE;
        } catch (Throwable e) {
            theCluster.close();
            theCluster.dispose();
            // When the thread has been interrupted, for example by Rejoiner.cancel during
            // shutdown, the failure is not logged or rethrown and the caller returns normally.
            if(!Thread.currentThread().isInterrupted()) {
                LOGGER.error("Unable to join cluster", e);
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
            else
            {
                theCluster.close();
                theCluster.dispose();

            }
        }
    }

    @Override
    public String getId() {
        return mKernel.getId();
    }

    @Override
    public void setServerOptions(final Options theOptions) throws DrasatorException {
        // Each call re-reads the cluster options and joins a new cluster with them.
        mKernel.setServerOptions(theOptions);
        // join the cluster with the new options
        join();
    }

    @Override
    public Options getServerOptions() {
        return mKernel.getServerOptions();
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
        return mQueryManager;
    }

    @Override
    public StoredQueries getStoredQueries() {
        return mStoredQueries;
    }

    @Override
    public StoredFunctions getStoredFunctions() {
        return mStoredFunctions;
    }

    @Override
    public ServerUserManager getUserManager() {
        return  mReplicatedUserManager;
    }

    @Override
    public ApiTokenManager getApiTokenManager() {
        return mKernel.getApiTokenManager();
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
        return mKernel.getSecurityManager();
    }

    /**
     * Convenience overload: no files copied, a context function that returns null for every path,
     * and nothing to load.
     */
    public String createDatabase(final Metadata theDbOptions) throws DrasatorException {
        return createDatabase(theDbOptions, false, (theArg) -> null, new Path[0]);
    }

    @Override
    public String createDatabase(final Metadata theDbOptions,
                                 final boolean theFilesCopied,
                                 final Function<Path, Resource> theContexts,
                                 final Path... theFilesToLoad) throws DrasatorException {
        assertClusterStatus();
        // Bulk-load file errors are never ignored on a replicated create, whatever the caller set.
        theDbOptions.set(DatabaseOptions.IGNORE_BULK_LOAD_FILE_ERRORS, false);
        // Transaction logging is always forced on; a caller that explicitly set it to false only
        // gets a warning. Example: TRANSACTION_LOGGING=false is logged as a warning and then
        // overwritten with true.
        final boolean aHasDurable = theDbOptions.contains(DatabaseOptions.TRANSACTION_LOGGING);
        final boolean aIsDurable = theDbOptions.get(DatabaseOptions.TRANSACTION_LOGGING);
        if (aHasDurable && !aIsDurable) {
            LOGGER.warn("Logged transactions cannot be disabled in the cluster");
        }
        theDbOptions.set(DatabaseOptions.TRANSACTION_LOGGING, true);
        // Only on the originating call, not when the create arrives from another node, does this
        // node assign a fresh LAST_COMMITTED_TX id and require CREATE permission on any database.
        // The remote builders receive the same options, so every node starts the database with
        // that id.
        if (!PackUtils.isReplication()) {
            theDbOptions.set(IndexOptions.LAST_COMMITTED_TX, UUID.randomUUID());
            ShiroUtils.require(ActionType.CREATE, CoreResourceType.DATABASE, "*");
        }
        // The database name is required: checkNotNull throws NullPointerException when it is
        // missing, before anything is replicated.
        final String aDB = Preconditions.checkNotNull(theDbOptions.get(DatabaseOptions.NAME));
        LOGGER.debug("Loading files {} in {}", Arrays.toString(theFilesToLoad), getId());
        ReplicatedActionResult<String> aResult = Replicate.admin(mPack.getMyMembership())
                .name("create database")
                .timeout(CREATE_TIMEOUT, TimeUnit.MILLISECONDS)
                .localAction( () -> mKernel.createDatabase(theDbOptions, theFilesCopied, theContexts, theFilesToLoad))
                .concurrent()
                .remoteCall(conn -> {
                    final DatabaseBuilder aBuilder = conn.newDatabase(aDB);
                    // When the files were already copied to each server, remote nodes are told to
                    // read them server side instead of receiving them.
                    if (theFilesCopied) {
                        aBuilder.copyServerSide();
                    }
                    aBuilder.setAll(theDbOptions)
                            .create(theContexts, theFilesToLoad);
                    })
                .onComplete(adminTx -> {
                    // After every node has created the database, its last committed transaction is
                    // recorded in the cluster record and the admin transaction id is stored
                    // locally; a database missing locally is only logged.
                    setLastTx(aDB, true);
                    mKernel.updateLastAdminTx(adminTx);
                })
                .build()
                .executeAndClose();
        // The value comes from the local create; Optional.get throws if no local result was
        // produced.
        return aResult.getLocalResult().get();
    }

    /**
     * Reads LAST_COMMITTED_TX from the local kernel and writes it, as a string, into the cluster
     * database under the database name.
     */
    private void setLastTx(final String aDB, boolean ignoreDoesNotExistErrors) {
        MetaProperty<UUID> aOption = IndexOptions.LAST_COMMITTED_TX;
        Set<MetaProperty<?>> aOptions = Collections.singleton(aOption);
        try {
            UUID aLastTx = mKernel.getOptions(aDB, aOptions).get(aOption);
            mPack.getMyMembership().getOwningCluster().getDatabase().setLastTransaction(aDB, aLastTx.toString());
        } catch (UnknownDatabaseException ddnee) {
            // An unknown database is caught here and never rethrown; the flag only controls
            // whether a debug message is logged.
            if (ignoreDoesNotExistErrors) {
                LOGGER.debug("Database {} does not exist, but ignoring the error", aDB);
            }
        }
    }

    @Override
    public UUID getLastAdminTx() {
        return mKernel.getLastAdminTx();
    }

    /**
     * Logs the old and new admin transaction ids with this node's membership before storing the
     * new one locally.
     */
    @Override
    public void updateLastAdminTx(UUID theUUID) {
        LOGGER.info("Update Last Admin Tx from {} to {} on node {}", getLastAdminTx(), theUUID, mPack.getMyMembership());
        mKernel.updateLastAdminTx(theUUID);
    }

    @Override
    public Collection<String> list() throws DrasatorException {
        // before its join the node has no membership: the listeners of its kernel's start (the watchdog) list its own
        if (mPack.getMyMembership() == null) {
            // Before joining, the kernel's own start-up listeners must be able to list databases,
            // so no cluster check applies.
            return mKernel.list();
        }
        // Once a membership exists, even an inactive placeholder one, listing requires an active
        // node.
        assertClusterStatus();
        return mKernel.list();
    }

    @Override
    public void shutdown() throws DrasatorException {
        // compareAndSet makes this the only shutdown that proceeds; later calls, and a shutdown
        // after shutdownAll, return at once.
        if (!mShutdown.compareAndSet(false, true)) {
            return;
        }

        KernelShutdown.unregister(this);
        shutdownNode();
    }

    /**
     * Does nothing unless initialized. Teardown order: cancel any rejoin, close the registries and
     * the strategy manager, remove the cluster realm, shut the local kernel down as super user,
     * then leave and close the cluster. Each step has its own try, so one failure does not skip
     * the rest, and only the local kernel's shutdown exception is rethrown at the end.
     */
    private void shutdownNode() throws DrasatorException {
        if (!mInitialized) {
            return;
        }
        LOGGER.info("Node {} is shutting down", getId());
        DrasatorException aShutownException = null;
        try{
            // Cluster steps run only when both this wrapper and the pack are enabled.
            if (mEnabled && mPack.isEnabled()) {
                try {
                    // Interrupts a thread that is rejoining, so the rejoin does not race with
                    // shutdown.
                    rejoiner.cancel();
                } catch (Exception e) {
                    LOGGER.warn("Exception cancelling join", e);
                }
            }
            try {
                mVirtualGraphRegistry.close();
            } catch (Exception e) {
                LOGGER.error("Errors while shutting down virtual graph registry", e);
            }
            try {
                mCachedDatasetRegistry.close();
            } catch (Exception e) {
                LOGGER.error("Errors while shutting down cache registry", e);
            }
            try {
                mStandbyNodeRegistry.close();
            } catch (Exception e) {
                LOGGER.error("Errors while shutting down the standby node registry", e);
            }
            try {
                mStrategyManager.close();
            } catch (Exception e) {
                LOGGER.error("Errors while shutting down the standby node registry", e);
            }
            // Filters the cluster realm out by identity, so the realms configured before
            // construction remain.
            final RealmSecurityManager aRealmManager = (RealmSecurityManager) mKernel.getSecurityManager();
            aRealmManager.setRealms(
                     aRealmManager.getRealms()
                                  .stream()
                                  .filter(r -> r != mClusterRealm)
                                  .collect(ImmutableSet.toImmutableSet()));
            try {
                // The local kernel is shut down as the cluster super user; its exception is held
                // until the cluster has been left.
                getSuperUser() .execute(() -> mKernel.shutdown());
            }
            catch (DrasatorException e)
            {
                aShutownException = e;
            }
            if (mEnabled && mPack.isEnabled()) {
                try {
                    final ClusterMember aMyMembership = mPack.getMyMembership();
                    final Cluster aOwningCluster = aMyMembership.getOwningCluster();
                    // The Rejoiner is removed before leaveCluster, so the state change caused by
                    // leaving is not delivered to it.
                    aMyMembership.removeStateChangeListener(rejoiner);
                    aMyMembership.leaveCluster();
                    aMyMembership.close();
                    aOwningCluster.removeMemberListener(mClusterMemberChangesListener);
                    aOwningCluster.close();
                    aOwningCluster.dispose();
                } catch (Exception e) {
                    LOGGER.error("Errors while leaving the cluster", e);
                }
            }
        }
        finally
        {
            // Cleared in a finally, so even a failed teardown leaves the kernel uninitialized and
            // lets a later initialize run again.
            mInitialized = false;
        }
        if(aShutownException != null)
        {
                throw aShutownException;
        }
    }

    @Override
    public void shutdownAll(Runnable theShutdownHook) {
        // Requires an active membership before anything else, so a node outside the cluster cannot
        // start a cluster-wide shutdown.
        assertClusterStatus();
        // Ignore repeated calls to shutdown
        if (!mShutdown.compareAndSet(false, true)) {
            return;
        }
        // Shares mShutdown with shutdown, so the guard above stops a second shutdownAll or a later
        // shutdown from repeating teardown.
        LOGGER.info("Coordinator {} is shutting down all nodes", getId());
        try{
            if (mEnabled && mPack.isEnabled()) {
                // The hook runs before any remote node is told to shut down.
                theShutdownHook.run();
                // Sends shutdown over each other member's admin connection; this node is shut down
                // separately by shutdownNode in the finally.
                Replicate.admin(mPack.getMyMembership(),
                        ClusterMember::getAdminConnection,
                        true,
                        false
                    )
                    .name("shutdownAll")
                    .remoteCall(AdminConnection::shutdown)
                    .build()
                    .executeAndClose();
            }
        }   catch (Exception e) {
            // A failed remote shutdown is only logged; the local node still shuts down.
            LOGGER.error("There was an error shutting down nodes in the cluster", e);
        }
        finally
        {
            shutdownNode();
        }

    }

    @Override
    public String restore(final String theBackupLocation,
                          final boolean theOverwrite,
                          final String theName) throws DrasatorException {
        assertClusterStatus();
        // Permission to create databases is checked only on the originating call, not when the
        // restore arrives from another node.
        if (!PackUtils.isReplication()) {
            ShiroUtils.require(ActionType.CREATE, CoreResourceType.DATABASE, "*");
        }

        // Restores on this node and on the others with the 3-hour timeout; the returned name comes
        // from the local restore.
        final ReplicatedActionResult<String> aResult = Replicate.admin(mPack.getMyMembership())
                .name("restore")
                .timeout(RESTORE_TIMEOUT, TimeUnit.MILLISECONDS)
                .localAction(() -> mKernel.restore(theBackupLocation, theOverwrite, theName))
                .remoteCall(conn -> conn.restore(theBackupLocation, theOverwrite, theName))
                .onComplete(() -> {
                    // Without an explicit name, the database name is read from options.bk inside
                    // the backup, so the right database's last transaction can be recorded.
                    String aName = theName;
                    if (aName == null) {
                        try {
                            // IO errors while reading the backup metadata are rethrown as the
                            // kernel's checked exception.
                            final Metadata aSysCatData = Backups.restore(Backups.backupFromLocation(theBackupLocation, getConfiguration()).get("options.bk"));
                            aName = aSysCatData.get(DatabaseOptions.NAME);
                        } catch (IOException e) {
                            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                            throw new DrasatorException(e);
                        }
                    }
                    // Passing false means a missing database is not logged; setLastTx still does
                    // not rethrow.
                    setLastTx(aName, false);
                })
                .concurrent()
                .build()
                .executeAndClose();
        return aResult.getLocalResult().get();
    }

    /**
     * Delegates with the absolute path of the directory as the backup location.
     */
    public String restore(final File theBackupDir,
                          final boolean theOverwrite,
                          final String theName) throws DrasatorException {
        return restore(theBackupDir.getAbsolutePath(), theOverwrite, theName);
    }

    /**
     * Backup-object restore, restore-all, migration and every encryption-key operation below are
     * refused on this kernel by throwing UnsupportedOperationException, before any cluster check.
     */
    @Override
    public String restore(Backup theBackup, boolean theOverwrite, String theName, boolean theKeepOriginalCreator) throws DrasatorException {
        throw new UnsupportedOperationException("Not allowed on replicated kernels");
    }

    public String restoreAll(final File theBackupDir) throws DrasatorException {
        throw new UnsupportedOperationException("Not allowed on replicated kernels");
    }

    public void setEncryptionPassword(String thePassword) throws DrasatorException {
        throw new UnsupportedOperationException("Not allowed on replicated kernels");
    }

    public void changeEncryptionPassword(String theOldPassword, String theNewPassword) throws DrasatorException {
        throw new UnsupportedOperationException("Not allowed on replicated kernels");
    }

    public void removeEncryptionPassword(String thePassword) throws DrasatorException {
        throw new UnsupportedOperationException("Not allowed on replicated kernels");
    }

    public void createNewEncryptionKey(String thePassPhrase, String keyName) throws DrasatorException {
        throw new UnsupportedOperationException("Not allowed on replicated kernels");
    }

    public void disableEncryption(String thePassPhrase) throws DrasatorException {
        throw new UnsupportedOperationException("Not allowed on replicated kernels");
    }

    public Collection<String> fileKeyList(String thePassPhrase) throws DrasatorException {
        throw new UnsupportedOperationException("Not allowed on replicated kernels");
    }

    @Override
    public String backup(final String theDb,
                         final Optional<String> theBackupUrl,
                         final Options theOptions) throws DrasatorException {
        // theUrl only decides whether the backup is cluster-wide; the local kernel and the remote
        // nodes are handed the original Optional, not theUrl.
        String theUrl = theBackupUrl.orElseGet(() -> getConfiguration().getBackupLocation(getHome()));
        final String aReplicationScheme = mKernel.getConfiguration().get(ClusterOptions.BACKUP_REPLICATION_SCHEME);

        // EXECUTE on the database admin resource is checked only on the originating call.
        if (!PackUtils.isReplication()) {
            ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theDb);
        }
        //only do cluster-wide backups if this is a full cluster node and the target uses the replicated scheme
        if(Backups.isReplicatedScheme(theUrl,
                                      aReplicationScheme)
           && isFullClusterNode()) {
            // Failed nodes are not expelled from the cluster for a failed backup, and the nodes
            // back up concurrently.
            final ReplicatedActionResult<String> aResult = Replicate.admin(mPack.getMyMembership())
                    .name("backup")
                    .timeout(BACKUP_TIMEOUT, TimeUnit.MILLISECONDS)
                    .localAction(() -> mKernel.backup(theDb, theBackupUrl, theOptions))
                    .remoteCall(conn -> conn.backup(theDb, theBackupUrl, theOptions))
                    .expelFailedNodes(false)
                    .concurrent()
                    .build()
                    .executeAndClose();

            // A partial failure still returns the local result, followed by the failed node ids.
            // Example: a local result of done and one failure on node2 give "done; warning the
            // following nodes failed backup: [node2]".
            if (!aResult.getFailures().isEmpty()) {
                final String aBackupMsg = "%s; warning the following nodes failed backup: %s";
                return String.format(aBackupMsg,
                                     aResult.getLocalResult().get(),
                                     aResult.getFailures().keySet().toString());
            }

            return aResult.getLocalResult().get();
        }
        else {
            //by pass the cluster-wide mechanism for backups
            return mKernel.backup(theDb, theBackupUrl, theOptions);
        }

    }

    @Override
    public String backup(final String theDb) throws DrasatorException {
        return backup(theDb, Optional.empty(), Options.empty());
    }

    @Override
    public String backup(final String theDb, final String theTarget) throws DrasatorException {
        return backup(theDb, Optional.of(theTarget), Options.empty());
    }

    @Override
    public String backup(final String theDb, final File theDir) throws DrasatorException {
        // A null directory becomes an empty Optional, so the configured default backup location is
        // used.
        return backup(theDb, Optional.ofNullable(theDir).map(aDir -> aDir.toURI().toString()), Options.empty());
    }

    /**
     * Streams this node's copy of the database (a joining node's sync reads it): not replicated.
     */
    @Override
    public Backup backup(final String theDb, final Backup.BackupSink theBackupSink) throws DrasatorException {
        // Streams only this node's copy of the database, used when a joining node syncs; it
        // requires no cluster status.
        return mKernel.backup(theDb, theBackupSink);
    }

    /**
     * Same rule as backup: cluster-wide only for a full node whose target matches the replicated
     * scheme, with the same partial-failure message.
     */
    @Override
    public String backupAll(final String theLocation) throws DrasatorException {
        final String aReplicationScheme = mKernel.getConfiguration().get(ClusterOptions.BACKUP_REPLICATION_SCHEME);

        //only do cluster-wide backups if this is a full cluster node and the target uses the replicated scheme
        if(Backups.isReplicatedScheme(theLocation,
                                      aReplicationScheme)
           && isFullClusterNode()) {
            final ReplicatedActionResult<String> aResult = Replicate.admin(mPack.getMyMembership())
                    .name("backup_all")
                    .timeout(BACKUP_TIMEOUT, TimeUnit.MILLISECONDS)
                    .localAction(() -> mKernel.backupAll(theLocation))
                    .remoteCall((conn) -> conn.backupAll(theLocation))
                    .expelFailedNodes(false)
                    .concurrent()
                    .build()
                    .executeAndClose();
            if (!aResult.getFailures().isEmpty()) {
                final String aBackupMsg = "%s; warning the following nodes failed backup: %s";
                return String.format(aBackupMsg,
                                     aResult.getLocalResult().get(),
                                     aResult.getFailures().keySet().toString());
            }

            return aResult.getLocalResult().get();
        }
        else {
            //by pass the cluster-wide mechanism for backups
            return mKernel.backupAll(theLocation);
        }

    }

    @Override
    public String backupAll(final File theLocation) throws DrasatorException {

        // Unlike the String form, this checks only that the configured scheme is "file", in any
        // case, and never looks at the target.
        final String aReplicationScheme = mKernel.getConfiguration().get(ClusterOptions.BACKUP_REPLICATION_SCHEME);

        //only do cluster-wide backups if this is a full cluster node and the replication scheme is file
        if("file".equalsIgnoreCase(aReplicationScheme)
           && isFullClusterNode()) {
            final ReplicatedActionResult<String> aResult = Replicate.admin(mPack.getMyMembership())
                    .name("backup_all")
                    .timeout(BACKUP_TIMEOUT, TimeUnit.MILLISECONDS)
                    .localAction(() -> mKernel.backupAll(theLocation))
                    .remoteCall((conn) -> conn.backupAll(theLocation))
                    .expelFailedNodes(false)
                    .concurrent()
                    .build()
                    .executeAndClose();
            if (!aResult.getFailures().isEmpty()) {
                final String aBackupMsg = "%s; warning the following nodes failed backup: %s";
                return String.format(aBackupMsg,
                                     aResult.getLocalResult().get(),
                                     aResult.getFailures().keySet().toString());
            }

            return aResult.getLocalResult().get();
        }
        else {
            //by pass the cluster-wide mechanism for backups
            return mKernel.backupAll(theLocation);
        }

    }

    /**
     * Passes a null File, so the local kernel chooses the location.
     */
    public String backupAll() throws DrasatorException {
        return backupAll((File) null);
    }

    /**
     * Local only, like the single-database stream form.
     */
    @Override
    public Backup backupAll(Backup.BackupSink theBackupSink) throws DrasatorException {
        return mKernel.backupAll(theBackupSink);
    }

    public void migrate(final File theSourceDir) throws DrasatorException {
        throw new UnsupportedOperationException("Cannot migrate a cluster node");
    }

    /**
     * Holds the cluster admin write lock for the whole drop. On the originating call, an active
     * node that is not coordinator checks DELETE permission, forwards the drop to the coordinator
     * and returns. Otherwise the drop runs locally, and on the coordinator also on every other
     * member. It then removes the database from the cluster record and stores the admin
     * transaction id.
     */
    @Override
    public void drop(final String theDb) throws DrasatorException {
        assertClusterStatus();
        final ClusterMember aMyMembership = mPack.getMyMembership();

        try (final AdminWriteLock aAdminLock = new AdminWriteLock(aMyMembership,
                                                                  getId())) {
            // a non-coordinator node forwards the drop to the coordinator
            if (!PackUtils.isReplication() && !mPack.getMyMembership().isCoordinator() && mPack.getMyMembership().isActive()) {
                // Permission is checked on the node the user called, before forwarding; the
                // coordinator receives the forwarded drop as a replicated call.
                ShiroUtils.require(ActionType.DELETE, CoreResourceType.DATABASE, theDb);
                LOGGER.debug("Forwarding drop of {} by {} to the coordinator", theDb, aMyMembership.getId());

                // The supplier's lambda looks up the current coordinator each time it runs, so a
                // retry after a coordinator change reaches the new coordinator.
                final RetryConnectionExceptionSupplier<PackAdminConnection> aRetryableConn =
                        new RetryConnectionExceptionSupplier<>(mRetryPolicy,
                                () -> mPack.getMyMembership()
                                        .getOwningCluster()
                                        .getCurrentCoordinator()
                                        .getAdminConnection()
                        );

                try (final PackAdminConnection aAdminConnection = aRetryableConn.get()) {
                    final ClusterMember aClusterMember = mPack.getMyMembership();
                    // Checked again after connecting, because retries can take a while and this
                    // node may have become coordinator. In that case it falls through to the
                    // replicated path below.
                    if (!PackUtils.isReplication() && !aClusterMember.isCoordinator() && aClusterMember.isActive()) {
                        // The coordinator drops the database and replicates the drop; this node
                        // returns without acting locally itself.
                        Replicate.toCoordinator(aClusterMember,
                                (theClusterMember) -> aAdminConnection,
                                (conn) -> conn.drop(theDb));
                        return;
                    }
                } catch (Exception e) {
                    Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                    throw new DrasatorException(e);
                }
            }
            // Only the coordinator sends the drop to the other members; on any other node,
            // localOnly keeps the drop on this node alone.
            Replicate.from(aMyMembership)
                    .endpoint(ClusterMember::getAdminConnection)
                    .localOnly(!aMyMembership.isCoordinator()).build()
                    .adminAction()
                    .name("drop")
                    .timeout(DROP_TIMEOUT, TimeUnit.MILLISECONDS)
                    .local(() -> mKernel.drop(theDb))
                    .remoteCall(conn -> conn.drop(theDb))
                    .onComplete(adminTx -> {
                        // The cluster record's entry for the database is removed after every node
                        // has dropped it.
                        try {
                            mPack.getMyMembership().getOwningCluster().getDatabase().dropDatabase(theDb);
                        } catch (DrasatorException e) {
                            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                            throw new DrasatorException(e);
                        } finally {
                            // In a finally, so the admin transaction id is stored even when
                            // removing the cluster record fails.
                            mKernel.updateLastAdminTx(adminTx);
                        }
                    })
                    .build()
                    .executeAndClose();
        }
        catch(Exception e)
        {
            // Every failure, including a failure to release the admin lock, reaches the caller as
            // the kernel's checked exception.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public String repair(String theDb) throws DrasatorException {
        assertClusterStatus();
        // Repairs on every node and stores the admin transaction id when done.
        ReplicatedActionResult<String> aResult = Replicate.admin(mPack.getMyMembership())
                .name("repair")
                .timeout(REPAIR_TIMEOUT, TimeUnit.MILLISECONDS)
                .localAction(() -> mKernel.repair(theDb))
                .remoteCall(conn -> conn.repair(theDb))
                .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                .build()
                .executeAndClose();
        final StringBuilder sb = new StringBuilder();
        // Output lists the local node first, then each remote result on its own line. Example:
        // "Node: host1\nok\nok". A missing local result prints N/A.
        sb.append(String.format("Node: %s%n%s",
                mPack.getMyMembership().getAddress(),
                aResult.getLocalResult().orElse("N/A")));
        aResult.getResults().values().forEach((String aValue) ->
                sb.append(System.lineSeparator())
                        .append(aValue));

        return sb.toString();
    }

    @Override
    public String verify(String theDb) throws DrasatorException {
        // Verify changes nothing, so a node whose check fails is not expelled and the report still
        // gets built.
        assertClusterStatus();
        // concurrent, don't fail the request if any nodes fail when remote calling
        ReplicatedActionResult<String> aResult = Replicate.admin(mPack.getMyMembership(),
                false)
                .name("verify")
                .timeout(VERIFY_TIMEOUT, TimeUnit.MILLISECONDS)
                .localAction(() -> mKernel.verify(theDb))
                .remoteAction(conn -> conn.verify(theDb))
                .concurrent()
                .expelFailedNodes(false)
                .build()
                .executeAndClose();
        // Formatted like repair: the local address and result first, then each remote result on a
        // new line.
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format("Node: %s%n%s",
                mPack.getMyMembership().getAddress(),
                aResult.getLocalResult().orElse("N/A")));
        aResult.getResults().values().forEach((String aValue) ->
                sb.append(System.lineSeparator())
                        .append(aValue));

        return sb.toString();
    }

    /**
     * Brings the database online on every node and then stores the admin transaction id.
     */
    @Override
    public String online(final String theDb) throws DrasatorException {
        assertClusterStatus();
        ReplicatedActionResult<String> aResult = Replicate.admin(mPack.getMyMembership())
                .name("online")
                .timeout(ONLINE_TIMEOUT, TimeUnit.MILLISECONDS)
                .localAction(() -> mKernel.online(theDb))
                .remoteCall(conn -> conn.online(theDb))
                .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                .build()
                .executeAndClose();
        return aResult.getLocalResult().get();
    }

    @Override
    public String offline(final String theDbName,
                          final long theTime,
                          final TimeUnit theTimeUnit) throws DrasatorException {
        assertClusterStatus();
        // The timeout is the caller's wait plus 5 minutes plus the short transaction timeout.
        // Example: a 30-second wait gives 30000 + 300000 ms plus TX_SHORT_TIMEOUT in milliseconds,
        // so nodes that wait out the full period do not time out.
        final ReplicatedActionResult<String> aResult = Replicate.admin(mPack.getMyMembership())
                .name("offline")
                .timeout(theTimeUnit.toMillis(theTime) + OFFLINE_TIMEOUT + ClusterOptions.TX_SHORT_TIMEOUT.toUnit(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS)
                .localAction(() -> mKernel.offline(theDbName, theTime, theTimeUnit))
                .remoteCall(conn -> conn.offline(theDbName, theTime, theTimeUnit))
                .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                .build()
                .executeAndClose();
        return aResult.getLocalResult().get();
    }

    @Override
    public void hardOffline(String theDbName) throws DrasatorException {
        assertClusterStatus();
        LOGGER.debug("hard offline db {} at node {}", theDbName, mKernel.getId());
        // Only this node's database goes hard offline here; handleHardOffline is the code that
        // reacts to hard-offline database events.
        mKernel.hardOffline(theDbName);
    }

    @Override
    public void optimize(final String theDbName,
                         final Metadata theOptions) throws DrasatorException {
        assertClusterStatus();
        // Optimizing runs on all nodes concurrently, and a node whose optimize fails stays in the
        // cluster.
        Replicate.admin(mPack.getMyMembership())
                .name("optimize")
                .timeout(OPTIMIZE_TIMEOUT, TimeUnit.MILLISECONDS)
                .local(() -> mKernel.optimize(theDbName, theOptions))
                .remoteCall(conn -> conn.optimize(theDbName, theOptions))
                .concurrent()
                .expelFailedNodes(false)
                .build()
                .executeAndClose();
    }

    /**
     * Option reads are answered from this node alone, without a cluster status check.
     */
    @Override
    public Metadata getOptions(final String theDb,
                               final Set<MetaProperty<?>> theOptions) throws DrasatorException {
        return mKernel.getOptions(theDb, theOptions);
    }

    @Override
    public Metadata getAllOptions(final String theDb) throws DrasatorException {
        return mKernel.getAllOptions(theDb);
    }

    /**
     * Sets the database option on every node, remotely through the admin connection's set call,
     * then stores the admin transaction id.
     */
    @Override
    public <T> void setOption(String theDb, MetaProperty<T> theProperty, T theValue) throws DrasatorException {
        assertClusterStatus();
        Replicate.admin(mPack.getMyMembership())
                .name("setOption")
                .timeout(SET_OPTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .local(() -> mKernel.setOption(theDb, theProperty, theValue))
                .remoteCall(conn -> conn.set(theDb, theProperty, theValue))
                .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                .build()
                .executeAndClose();
    }

    /**
     * A configuration property change is replicated like a database option, with the same short
     * timeout.
     */
    @Override
    public void setConfigurationProperty(final String thePropertyName,
                                         final String theValue) throws DrasatorException {
        assertClusterStatus();
        Replicate.admin(mPack.getMyMembership())
                .name("setOption")
                .timeout(SET_OPTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .local(() -> mKernel.setConfigurationProperty(thePropertyName, theValue))
                .remoteCall(conn -> conn.setProperty(thePropertyName, theValue))
                .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                .build()
                .executeAndClose();
    }

    @Override
    public DatabaseConnection getConnection(final String theDb,
                                            final Options theOptions) throws DrasatorException {
        // Forwarding is decided once, when the connection is created: only a non-coordinator on an
        // originating call forwards begin, commit and rollback. The methods then check the role
        // again after connecting to the coordinator.
        assertClusterStatus();
        final boolean isReplication = PackUtils.isReplication();
        final boolean aIsCoordinator = mPack.getMyMembership().isCoordinator();
        final boolean aForwardToCoordinator = !aIsCoordinator && !isReplication;
        // The reasoning schema is captured here, so forwarded and remote begins open the
        // transaction with the same schema as the caller.
        final String aReasoningSchema = theOptions.get(ConnectionContext.REASONING_SCHEMA);

        // Wraps the local kernel connection. Only begin, commit and rollback are replicated; every
        // other call goes to DelegatingDatabaseConnection.
        return new DelegatingDatabaseConnection(mKernel.getConnection(theDb, theOptions)) {

            // Begins with a random transaction id, which then identifies the transaction on every
            // node.
            @Override
            public void begin() throws DatabaseException, DrasatorSecurityException {
                begin(UUID.randomUUID());
            }

            @Override
            public void begin(final UUID theTxId) throws DatabaseException, DrasatorSecurityException {
                // No new transaction starts once shutdown has begun, on either forwarding or
                // coordinating nodes.
                if (mShutdown.get()) {
                    throw new ShutdownException("Server is shutting down");
                }

                // Becomes false if this node turns out to be coordinator by the time the
                // coordinator connection is open.
                boolean aUpdatedForwardToCoordinator = aForwardToCoordinator;
                if (aUpdatedForwardToCoordinator) {
                    LOGGER.debug("Forwarding begin of tx {} to the coordinator", theTxId);
                    final RetryConnectionExceptionFunction<String, PackConnection> aRetryableConn =
                            new RetryConnectionExceptionFunction<>(mRetryPolicy, (db) -> getCoordinator().getConnection(db));

                    // The connection is closed after the forwarded begin, whether it succeeded or
                    // not.
                    try (final PackConnection aDb = aRetryableConn.execute(theDb)) {
                        // make sure calling begin internally only applies to here, as if the coordinator
                        // calls begin, we only want to call the super method
                        aUpdatedForwardToCoordinator = !PackUtils.isReplication() && !mPack.getMyMembership().isCoordinator();
                        if (aUpdatedForwardToCoordinator) {
                            try {
                                // The id is in the set only while the coordinator runs its begin.
                                // The coordinator's begin fan-out back to this node sees the id
                                // and skips. Once the forward returns, the id is removed and the
                                // check below begins the transaction locally.
                                mForwardedTxs.add(theTxId);
                                aDb.begin(theTxId, aReasoningSchema);
                            } finally {
                                mForwardedTxs.remove(theTxId);
                            }
                        }
                    } catch (Exception e) {
                        Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                        throw new DrasatorException(e);
                    }
                }

                // Skipped when another connection on this node is forwarding the same id; that
                // connection does the local begin itself afterwards.
                if (!mForwardedTxs.contains(theTxId)) {
                    try {
                        // Read again instead of using the captured flag, because the coordinator
                        // may have changed since the connection was created.
                        boolean isCurrentCoordinator = mPack.getMyMembership().isCoordinator();
                        final InterProcessTxLock writeLock = mPack.getMyMembership()
                                                                  .getOwningCluster()
                                                                  .getDatabase()
                                                                  .writeLock();
                        // Only the coordinator takes the cluster write lock, keyed by transaction
                        // id and bounded by the WRITE lock timeout; failing to get it within that
                        // time fails the begin.
                        if (isCurrentCoordinator) {
                            final long aWriteLockTimeout = mPack
                                    .getMyMembership()
                                    .getOwningCluster()
                                    .getClusterConfig()
                                    .get(ClusterOptions.LOCK_TIMEOUTS)
                                    .get(LockType.WRITE)
                                    .getMillis();
                            if (!writeLock.acquire(theTxId,
                                                   aWriteLockTimeout,
                                                   TimeUnit.MILLISECONDS)) {
                                throw new DrasatorException("Unable to acquire the transaction lock to begin transaction.");
                            }
                            // Marks on the underlying replication connection that this transaction
                            // holds the write lock.
                            as(ReplicationConnectableConnection.class).get().setWriteLockAcquired(true);
                            LOGGER.debug("Successfully obtained the write lock, proceeding with transaction creation");
                        }
                        // Begin is sent to the other members concurrently, except for SERIALIZABLE
                        // databases, which pass concurrent(false).
                        final DatabaseOptions.TransactionIsolation aTxIsolation =
                                mInfo.getInfo(theDb).getOptions().get(DatabaseOptions.TRANSACTION_ISOLATION);
                        // The coordinator begins locally and on every member, expelling nodes that
                        // fail. Any other node begins only locally, because its begin came from
                        // the coordinator or after a forward.
                        Replicate.from(mPack.getMyMembership())
                                .endpoint(node -> node.getConnection(theDb))
                                .localOnly(!isCurrentCoordinator).build()
                                .action()
                                .name("begin")
                                .concurrent(!DatabaseOptions.TransactionIsolation.SERIALIZABLE.equals(aTxIsolation))
                                .timeout(mPack.getMyMembership()
                                              .getOwningCluster()
                                              .getClusterConfig()
                                              .get(ClusterOptions.TX_TIMEOUTS)
                                              .getOrDefault(TxAction.BEGIN, ClusterOptions.DEFAULT_TIMEOUT))
                                .local(() -> super.begin(theTxId))
                                .remote(aConn -> aConn.begin(theTxId, aReasoningSchema))
                                .expelFailedNodes(true)
                                .executeAndClose();
                        // The tracker records the transaction with whether this node was
                        // coordinator at begin; commit and the coordinator-change handling read
                        // this.
                        mTxManager.put(theTxId, this, isCurrentCoordinator);
                    } catch (Exception e) {
                        // If the forwarded begin succeeded but the local part failed, the
                        // coordinator is asked to roll the transaction back. A rollback error is
                        // attached to the original exception as suppressed.
                        if (aUpdatedForwardToCoordinator) {
                            try (final PackConnection aDb = getCoordinator().getConnection(theDb)) {
                                aDb.rollback(theTxId);
                            } catch (Exception otherE) {
                                e.addSuppressed(otherE);
                            }
                        }
                        // Database and security exceptions and unchecked exceptions are rethrown
                        // as they are; anything else is wrapped by Throwables.propagate in a
                        // RuntimeException.
                        Throwables.propagateIfPossible(e, DatabaseException.class, DrasatorSecurityException.class);
                        Throwables.propagate(e);
                    }
                }
            }

            // Synchronized with commit, so one connection never rolls back and commits at the same
            // time.
            @Override
            public synchronized void rollback() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
                final UUID aTxId = getTxId();
                // A connection with no open transaction makes rollback a no-op.
                if (aTxId == null) {
                    return;
                }
                boolean aUpdatedForwardToCoordinator = aForwardToCoordinator;
                if (aUpdatedForwardToCoordinator) {
                    LOGGER.debug("Forwarding rollback of tx {} to coordinator", aTxId);
                    final RetryConnectionExceptionFunction<String, PackConnection> aRetryableConn =
                            new RetryConnectionExceptionFunction<>(mRetryPolicy, (db) -> getCoordinator().getConnection(db));
                    try (final PackConnection aDb = aRetryableConn.execute(theDb)) {
                        // Checked again after connecting; if this node has become coordinator, the
                        // local path below handles the rollback.
                        aUpdatedForwardToCoordinator = !PackUtils.isReplication() && !mPack.getMyMembership().isCoordinator();
                        if (aUpdatedForwardToCoordinator && aTxId != null) {
                            aDb.rollback(aTxId);
                        }
                    } catch (Exception e) {
                        Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                        throw new DrasatorException(e);
                    }
                }

                // Runs when nothing was forwarded, or when this node became coordinator meanwhile.
                if (!aUpdatedForwardToCoordinator) {
                    LOGGER.debug("Rolling back tx {}", aTxId);
                    // Only a transaction the tracker holds as local is rolled back on the remote
                    // members. Its entry is removed first, so a second rollback of the same id
                    // does not send it out again.
                    final boolean isLocalTx = mTxManager.isLocalTx(aTxId);
                    if (isLocalTx) {
                        mTxManager.removeQuietly(aTxId);
                        // Rollback goes to the other members only, with remote failures tolerated
                        // as the comment below describes; the local rollback follows.
                        Replicate.from(mPack.getMyMembership())
                                .endpoint(node -> node.getConnection(theDb))
                                .localOnly(false).build()
                                .action()
                                .name("rollback")
                                .timeout(mPack.getMyMembership()
                                              .getOwningCluster()
                                              .getClusterConfig()
                                              .get(ClusterOptions.TX_TIMEOUTS)
                                              .getOrDefault(TxAction.ROLLBACK, ClusterOptions.DEFAULT_TIMEOUT))
                                .remote(aConn -> aConn.rollback(aTxId))
                                // it might be the case that the rollback has been received twice,  which should be ignored
                                .expelFailedNodesIf(e -> !(Throwables.getRootCause(e) instanceof UnknownTransactionException))
                                .executeAndClose();
                    }
                    // The local rollback runs on the non-forwarded path even when the tracker does
                    // not hold the transaction as local.
                    super.rollback();
                }
            }

            @Override
            public synchronized CommitResult commit() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
                // A commit is refused once shutdown has begun.
                if (mShutdown.get()) {
                    throw new ShutdownException("Server is shutting down");
                }
                // a read only cluster takes no commit on any node; a commit that reaches a node from another node was
                // checked where the user asked for it
                if (!PackUtils.isReplication() && mPack.getMyMembership().getOwningCluster().getDatabase().isReadOnly()) {
                    // Thrown before any forwarding or locking, so nothing is sent to the
                    // coordinator for a read-only cluster.
                    throw new ReadOnlyCluster();
                }
                final UUID aTxId = getTxId();
                LOGGER.debug("Attempting to commit tx {}", aTxId);
                // A forwarding node commits through the coordinator and returns the coordinator's
                // result. If this node has become coordinator by the time it connects, it falls
                // through to the local path.
                if (aForwardToCoordinator) {
                    LOGGER.debug("Forwarding commit tx {} to the coordinator", aTxId);
                    final RetryConnectionExceptionFunction<String, PackConnection> aRetryableConn =
                            new RetryConnectionExceptionFunction<>(mRetryPolicy, (db) -> getCoordinator().getConnection(db));

                    try (final PackConnection aDb = aRetryableConn.execute(theDb)) {
                        if (!PackUtils.isReplication() && !mPack.getMyMembership().isCoordinator()) {
                            return aDb.commit(aTxId);
                        }
                    } catch (Exception e) {
                        Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                        throw new DrasatorException(e);
                    }
                }

                // ensure the commit only happens on the node that initiated the tx, or if this is the new
                // coordinator which takes over the tx
                final boolean isLocalTx = mTxManager.isLocalTx(aTxId);
                // A forwarding connection whose transaction the tracker does not hold as local is
                // aborted. This happens when this node became coordinator after the transaction
                // began under the previous coordinator.
                if (aForwardToCoordinator && !isLocalTx) {
                    LOGGER.debug("Node {} aborting tx {} that was started by the previous coordinator", mPack.getMyMembership().getId(), aTxId);
                    throw new DrasatorException("Transaction was not started by this coordinator, aborting commit: " + aTxId);
                }
                // Removed before committing, so the tracker no longer holds the transaction even
                // if the commit fails.
                mTxManager.removeQuietly(aTxId);

                // only get the commit lock if the tx was started locally
                Lock aCommitLock = delegate().commitLock();
                // Only locally held transactions take the wrapped kernel's commit lock; commits
                // that arrive from another node run without it.
                if (isLocalTx) aCommitLock.lock();
                try {
                    final Supplier<CommitResult> aLocalCommit = () -> super.commit();
                    // A locally held transaction commits here and on every member, concurrently,
                    // expelling nodes that fail; any other transaction commits only on this node.
                    final ReplicatedActionResult<CommitResult> aResult = Replicate.from(mPack.getMyMembership())
                                    .endpoint(node -> node.getConnection(theDb))
                                    .localOnly(!isLocalTx).build()
                                    .action()
                                    .name("commit")
                                    .concurrent()
                                    .timeout(mPack.getMyMembership()
                                                  .getOwningCluster()
                                                  .getClusterConfig()
                                                  .get(ClusterOptions.TX_TIMEOUTS)
                                                  .getOrDefault(TxAction.COMMIT, ClusterOptions.DEFAULT_TIMEOUT))
                                    .localValue(aLocalCommit)
                                    .remote(aConn -> aConn.commit(aTxId))
                                    .expelFailedNodes(true)
                                    .executeAndClose();
                    // Only the node that drove the commit records the cluster database's last
                    // transaction, so it is written once per commit.
                    if (isLocalTx) {
                        mPack.getMyMembership()
                             .getOwningCluster()
                             .getDatabase()
                             .setLastTransaction(theDb, aTxId.toString());
                    }
                    // The caller gets this node's own commit result, not any remote one.
                    return aResult.getLocalResult().get();
                } finally {
                    // Released under the same condition it was taken, so a commit not locally held
                    // never unlocks a lock it does not hold.
                    if (isLocalTx) aCommitLock.unlock();
                }

            }

            // Looks up the coordinator on every call, so retries and rollbacks follow a
            // re-election.
            private ClusterMember getCoordinator() {
                return mPack.getMyMembership().getOwningCluster().getCurrentCoordinator();
            }

        };
    }

    @Override
    public Database getDatabase(String dbName) {
        return mKernel.getDatabase(dbName);
    }

    @Override
    public Options authenticate(final String theName,
                                final boolean theReasoningType) throws DrasatorException {
        // Authentication requires an active member; the login methods below do not.
        assertClusterStatus();
        return mKernel.authenticate(theName, theReasoningType);
    }

    @Override
    public Subject login(final String theIP,
                         final AuthenticationToken theAuthToken) throws DrasatorAuthenticationException {
        return mKernel.login(theIP, theAuthToken);
    }

    @Override
    public void login(final String theIP, final String theUser, final char[] thePassword) throws DrasatorAuthenticationException {
        mKernel.login(theIP, theUser, thePassword);
    }

    /**
     * Method that will be called before most of the rest methods in this class. It fails the operation
     * when the local node is not an active member of the cluster
     */
    private void assertClusterStatus() {
        // Passes only when the pack is enabled and this node's membership is active; a failure
        // ends with a NotInCluster error carrying this node's id.
        if (mPack.isEnabled() && mPack.getMyMembership().isActive()) {
            return;
        }
        mPack.isEnabled();
        mPack.getMyMembership().isActive();
        throw NotInCluster.create(getId());
    }

    @Override
    public void logout() {
        mKernel.logout();
    }

    @Override
    public Subject getSuperUser() {
        // Builds a subject for the cluster realm's peer user on the current security manager;
        // fireShutdown, shutdownNode, sync and hard offline run as this subject.
        return ShiroUtils.createSuperUser(getSecurityManager(),
                mClusterRealm.getClusterPeerUserName());
    }

    @Override
    public Collection<TxInfo> getTransactions(String theDb) {
        ClusterMember myNode = getMyMembership();
        // Only the coordinator holds the full transaction list, so any other node asks the
        // coordinator first.
        if (!myNode.isCoordinator()) {
            // defer to the coordinator
            try (PackConnection aConn = myNode.getOwningCluster().getCurrentCoordinator().getConnection(theDb)) {
                return aConn.transactions();
            } catch (Exception e) {
                // If the coordinator cannot be reached, the failure is logged and the list falls
                // back to this node's own transactions.
                LOGGER.warn("Cannot get transaction list from the coordinator", e);
            }
        }
        // The local kernel's list also answers on the coordinator itself.
        return mKernel.getTransactions(theDb);
    }

    /**
     * Guava EventBus subscriber. Only hard-offline events act: an active coordinator sends hard
     * offline to the other members, and any other node leaves the cluster when the event came from
     * this node. Errors are logged and never rethrown to the bus.
     */
    @Subscribe
    public void handleHardOffline(DatabaseEvent theEvent) {
        if (theEvent instanceof DatabaseOfflineEvent) {
            if (((DatabaseOfflineEvent)theEvent).isHardOffline()) {
                final DatabaseOfflineEvent aOfflineEvent = (DatabaseOfflineEvent)theEvent;
                try {
                    final ClusterMember myNode = mPack.getMyMembership();
                    boolean aIsCoordinator = myNode.isCoordinator();
                    LOGGER.debug("Database event {} at {} - is coordinator? {}", theEvent, getId(), aIsCoordinator);
                    // The coordinator propagates; a non-coordinator, or an inactive coordinator,
                    // takes the branch that leaves the cluster.
                    if (aIsCoordinator && myNode.isActive()) {
                        // Runs as the cluster super user, because the event handler has no user
                        // bound.
                        ShiroUtils.executeAs(getSuperUser(), () -> {
                            String aDb = aOfflineEvent.getSource();
                            // Remote calls only, with no local action, since this node is already
                            // hard offline; updateTxn(false) is passed, unlike the other admin
                            // actions here.
                            Replicate.admin(myNode).name("hard offline")
                                    .timeout(OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS)
                                    .remoteCall(conn -> conn.hardOffline(aDb))
                                    .updateTxn(false)
                                    .build()
                                    .executeAndClose();
                        });
                    } else {
                        // a local hard offline makes this node leave the cluster
                        if(!aOfflineEvent.isExternal()) {
                            // An external event, one that came in from another node, does not make
                            // this node leave.
                            myNode.leaveCluster();
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("error in database event handler", e);
                }
            }
        }
    }

    @Override
    public boolean isHealthy() {
        ClusterMember aSelf = getMyMembership();
        // A node with no membership yet, before its first join, reports unhealthy even if the
        // local kernel is healthy.
        return mKernel.isHealthy() && aSelf != null && aSelf.isActive();
    }

    /**
     * Writes run on every node and store the admin transaction id when done; reads come from this
     * node. Every method first requires an active membership.
     */
    private final class ReplicatedPermissionManager implements PermissionManager {
        private final PermissionManager mPermissionManager;

        private ReplicatedPermissionManager(final PermissionManager thePermissionManager) {
            mPermissionManager = thePermissionManager;
        }

        @Override
        public void addRolePerm(final Permission thePermission) throws DrasatorSecurityException {
            LOGGER.debug("attempt locally add role perm: {}; resource: {}; kernel: {}",
                         thePermission.getSubject(),
                         thePermission.getResourceNames(),
                         mKernel.getId());
            assertClusterStatus();
            // Replicated with the short transaction timeout, like every other security write in
            // this file.
            Replicate.admin(mPack.getMyMembership())
                    .name("addRolePerm")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mKernel.getPermissionManager().addRolePerm(thePermission))
                    .remoteCall(conn -> conn.getPermissionManager().addRolePerm(thePermission))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public void deleteRolePerm(final Permission thePermission) throws DrasatorSecurityException {
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("deleteRolePerm")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mKernel.getPermissionManager().deleteRolePerm(thePermission))
                    .remoteCall(conn -> conn.getPermissionManager().deleteRolePerm(thePermission))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public void addUserPerm(final Permission thePermission) throws DrasatorSecurityException {
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("addUserPerm")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mKernel.getPermissionManager().addUserPerm(thePermission))
                    .remoteCall(conn -> conn.getPermissionManager().addUserPerm(thePermission))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public void deleteUserPerm(final Permission thePermission) throws DrasatorSecurityException {
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("deleteUserPerm")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mKernel.getPermissionManager().deleteUserPerm(thePermission))
                    .remoteCall(conn -> conn.getPermissionManager().deleteUserPerm(thePermission))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        /**
         * Reads need an active membership but are served by this node's manager alone.
         */
        @Override
        public Collection<Permission> getUserPerms(String theUsername) throws
            DrasatorSecurityException {
            assertClusterStatus();
            return mPermissionManager.getUserPerms(theUsername);
        }

        @Override
        public Collection<Permission> getEffectiveUserPerms(final String theUsername) throws DrasatorSecurityException {
            assertClusterStatus();
            return mPermissionManager.getEffectiveUserPerms(theUsername);
        }

        @Override
        public Collection<Permission> getRolePerms(final String theRole) throws DrasatorSecurityException {
            assertClusterStatus();
            return mPermissionManager.getRolePerms(theRole);
        }
    }

    /**
     * Role writes run on every node; role reads come from this node after the cluster check.
     */
    private final class ReplicatedRoleManager implements RoleManager {
        private final RoleManager mRoleManager;

        ReplicatedRoleManager(final RoleManager theRoleManager) {
            mRoleManager = theRoleManager;
        }

        @Override
        public void addRole(final String theRole) throws DrasatorSecurityException {
            LOGGER.debug("attempt locally addRole: {}; kernel: {}",
                         theRole,
                         mKernel.getId());
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("addRole")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mRoleManager.addRole(theRole))
                    .remoteCall(conn -> conn.getRoleManager().addRole(theRole))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public void deleteRole(final String theRole, final boolean isForce) throws DrasatorSecurityException {
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("deleteRole")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mRoleManager.deleteRole(theRole, isForce))
                    .remoteCall(conn -> conn.getRoleManager().deleteRole(theRole, isForce))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public Collection<String> getAllRoles() throws DrasatorSecurityException {
            assertClusterStatus();
            return mRoleManager.getAllRoles();
        }

        @Override
        public Collection<String> getUsersWithRole(final String theRole) throws DrasatorSecurityException {
            assertClusterStatus();
            return mRoleManager.getUsersWithRole(theRole);
        }
    }

    /**
     * Queries run per node, so listing collects from every node, and a single query is looked for
     * across the nodes; any node may hold it.
     */
    private final class ReplicatedQueryManager implements QueryManager {
        private final QueryManager mQueryManager;
        ReplicatedQueryManager(final QueryManager theQueryManager) {
            mQueryManager = theQueryManager;
        }

        /**
         * Gathers the local queries and each remote node's queries into one list. A node that
         * fails to answer is not expelled and is shown by a placeholder entry instead.
         */
        @Override
        public Collection<QueryInfo> getAllQueries() throws DrasatorException {
            assertClusterStatus();
            final ReplicatedActionResult<Collection<QueryInfo>> aResult = Replicate.admin(mPack.getMyMembership())
                    .name("get all queries")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .localAction(() ->mQueryManager.getAllQueries())
                    .remoteAction(conn -> conn.getQueryManager().getAllQueries())
                    .expelFailedNodes(false)
                    .build()
                    .executeAndClose();
            // A missing local result counts as no queries, so the remote results are still
            // returned.
            List<QueryInfo> aTotalQueries = Lists.newArrayList(aResult.getLocalResult().orElse(ImmutableList.of()));
            aResult.getResults().values().forEach(aTotalQueries::addAll);
            if (!aResult.getFailures().isEmpty()) {
                LOGGER.warn("the following nodes failed to get all queries: {}",
                        aResult.getFailures().keySet().toString());
                for (String aFailedNode: aResult.getFailures().keySet()) {
                    String aErrorMsg = String.format("get all queries failed to reach cluster node %s", aFailedNode);
                    // One placeholder per failed node: query id -1, an error message naming the
                    // node, and status TIMEDOUT. Example: with nodes A and B and B failing, the
                    // list holds the local and A's queries plus one TIMEDOUT entry for B.
                    aTotalQueries.add(new DefaultQueryInfo(aFailedNode, "-1", aErrorMsg, "N/A", "N/A", "N/A",
                            0, 0, 0, 0, "TIMEDOUT"));
                }
            }
            LOGGER.debug("total queries found: {}; from kernel: {}", aTotalQueries, mKernel.getId());
            return aTotalQueries;
        }

        /**
         * Looks locally first, then on remote nodes until one finds the query. A local result is
         * returned first, otherwise the first remote result. If neither finds it, the local
         * not-found error is rethrown, or else the collected remote failure.
         */
        @Override
        public QueryInfo getQuery(final String theId) throws DrasatorException {
            assertClusterStatus();
            final MutableBoolean aFoundLocally = new MutableBoolean(false);
            final MutableBoolean aFoundRemotely = new MutableBoolean(false);
            final AtomicReference<DrasatorException> aLocalException = Atomics.newReference();
            // A remote not-found is not a reason to expel a node; any other remote failure is.
            final ReplicatedActionResult<QueryInfo> aResult = Replicate.admin(mPack.getMyMembership(), false)
                    .expelFailedNodesIf(ex -> !(ex instanceof QueryNotFoundException))
                    .name("getQuery")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .localAction(() -> {
                        // Only not-found is kept here; any other local error ends the whole lookup
                        // at once.
                        try {
                            final QueryInfo aInfo = mQueryManager.getQuery(theId);
                            aFoundLocally.setValue(true);
                            return aInfo;
                        } catch (DrasatorException e) {
                            // don't swallow other types of exceptions for local
                            if (!(e instanceof QueryNotFoundException)) {
                                throw e;
                            }
                            aLocalException.set(e);
                        }
                        return null;
                    }).remoteAction(conn -> {
                        // Once the query is found, later remote nodes return null without being
                        // asked.
                        if (!aFoundLocally.booleanValue() && !aFoundRemotely.booleanValue()) {
                            final QueryInfo aInfo = conn.getQueryManager().getQuery(theId);
                            aFoundRemotely.setValue(true);
                            return aInfo;
                        }
                        return null;
                    })
                    .build()
                    .executeAndClose();
            if (aFoundLocally.booleanValue()) {
                return aResult.getLocalResult().get();
            }
            else if (aFoundRemotely.booleanValue()) {
                // Only the remote call that found the query stored a result, so the first value is
                // that query.
                return aResult.getResults().values().iterator().next();
            }

            LOGGER.debug("query get: query id {} not found at {}", theId, mKernel.getId());
            if (aLocalException.get() != null) {
                throw aLocalException.get();
            }

            // Reached only when no node found the query and the local lookup failed with something
            // other than not-found; rethrow reports the remote failures.
            throw aResult.rethrow();
        }

        /**
         * Kills locally if the query is there, otherwise asks each remote node. It fails only when
         * no node killed it, preferring the local not-found error over the remote failures.
         */
        @Override
        public void killQuery(final String theId) throws DrasatorException {
            assertClusterStatus();
            final MutableBoolean aKilledLocally = new MutableBoolean(false);
            final MutableBoolean aKilledRemotely = new MutableBoolean(false);
            final AtomicReference<DrasatorException> aLocalException = Atomics.newReference();
            final ReplicatedActionResult<String> aResult = Replicate.<String>admin(mPack.getMyMembership())
                    .expelFailedNodesIf(ex -> !(ex instanceof QueryNotFoundException))
                    .name("killQuery")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> {
                        try {
                            mQueryManager.killQuery(theId);
                            aKilledLocally.setValue(true);
                            LOGGER.debug("query {} killed successfully at {}", theId, mKernel.getId());
                        } catch (DrasatorException e) {
                            // don't swallow other types of exceptions for local
                            if (!(e instanceof QueryNotFoundException)) {
                                throw e;
                            }
                            aLocalException.set(e);
                        }
                    }).remoteCall(conn -> {
                        // Once the local kill succeeds, no remote node is asked. Otherwise each
                        // remote node is asked in turn, since aKilledRemotely does not stop later
                        // calls.
                        if(!aKilledLocally.booleanValue()) {
                            conn.getQueryManager().killQuery(theId);
                            aKilledRemotely.setValue(true);
                        }
                    })
                    .build()
                    .executeAndClose();

            // Succeeds quietly as long as any node killed the query.
            if(!aKilledLocally.booleanValue() && !aKilledRemotely.booleanValue()) {
                LOGGER.debug("query kill: query id {} not found at {}", theId, mKernel.getId());
                if (aLocalException.get() != null) {
                    throw aLocalException.get();
                }

                throw aResult.rethrow();
            }
        }
    }

    /**
     * Stored query reads come from this node without a cluster check; add, update, remove and
     * clear run on every node and store the admin transaction id.
     */
    private class ReplicatedStoredQueries implements StoredQueries {
        private final StoredQueries mStoredQueries;

        private ReplicatedStoredQueries(final StoredQueries theStoredQueries) {
            mStoredQueries = theStoredQueries;
        }

        /**
         * No cluster status check, so stored queries can be read before this node has joined.
         */
        @Override
        public StoredQuery get(final String name) throws DrasatorException {
            return mStoredQueries.get(name);
        }

        @Override
        public Iterator<StoredQuery> iterator() {
            return mStoredQueries.iterator();
        }

        /**
         * Logged before the cluster check, so attempts on a node outside the cluster still show in
         * the debug log.
         */
        @Override
        public void add(final StoredQuery query) throws DrasatorException {
            LOGGER.debug("attempt locally add stored query: {}; kernel: {}", query, mKernel.getId());
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("storedQueryAdd")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mStoredQueries.add(query))
                    .remoteCall(conn -> conn.getStoredQueries().add(query))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public void update(final StoredQuery query) throws DrasatorException {
            LOGGER.debug("attempt locally update stored query: {}; kernel: {}", query, mKernel.getId());
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("storedQueryUpdate")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mStoredQueries.update(query))
                    .remoteCall(conn -> conn.getStoredQueries().update(query))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public void remove(final String queryName) throws DrasatorException {
            LOGGER.debug("attempt locally remove stored query: {}; kernel: {}", queryName, mKernel.getId());
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("storedQueryRemove")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mStoredQueries.remove(queryName))
                    .remoteCall(conn -> conn.getStoredQueries().remove(queryName))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public void clear() throws DrasatorException {
            LOGGER.debug("attempt locally clear stored queries; kernel: {}", mKernel.getId());
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("storedQueryClear")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(mStoredQueries::clear)
                    .remoteCall(conn -> conn.getStoredQueries().clear())
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }
    }

    /**
     * Same split as the stored queries: local reads without a check, replicated writes that store
     * the admin transaction id.
     */
    private class ReplicatedStoredFunctions implements StoredFunctions {
        private final StoredFunctions mStoredFunctions;

        private ReplicatedStoredFunctions(final StoredFunctions theStoredFunctions) {
            mStoredFunctions = theStoredFunctions;
        }

        @Override
        public StoredFunction get(final String name) throws DrasatorException {
            return mStoredFunctions.get(name);
        }

        @Override
        public Iterator<StoredFunction> iterator() {
            return mStoredFunctions.iterator();
        }

        /**
         * The whole functions text is loaded on every node with the short timeout.
         */
        @Override
        public void load(final String functions) throws DrasatorException {
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("storedQueryLoad")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mStoredFunctions.load(functions))
                    .remoteCall(conn -> conn.getStoredFunctions().load(functions))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public void remove(final String funcName) throws DrasatorException {
            LOGGER.debug("attempt locally remove stored function: {}; kernel: {}", funcName, mKernel.getId());
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("storedQueryRemove")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mStoredFunctions.remove(funcName))
                    .remoteCall(conn -> conn.getStoredFunctions().remove(funcName))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public void clear() throws DrasatorException {
            LOGGER.debug("attempt locally clear stored functions; kernel: {}", mKernel.getId());
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("storedQueryClear")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(mStoredFunctions::clear)
                    .remoteCall(conn -> conn.getStoredFunctions().clear())
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }
    }

    /**
     * Clear-password user changes run on every node and store the admin transaction id.
     * PasswordData changes and all reads stay on this node after the cluster check.
     */
    private class ReplicatedUserManager implements ServerUserManager {

        private final ServerUserManager mUserManager;

        private ReplicatedUserManager(final ServerUserManager theUserManager) {mUserManager = theUserManager;}

        /**
         * A user added with a stored password hash (the JWT realm's users, added on the node that first sees their
         * token) is added on this node only: the admin connection to the other nodes takes clear passwords only.
         */
        @Override
        public void addUser(final String theUsername, final boolean theSuperuser, final PasswordData thePassword) {
            // Local only; the other nodes do not get this user from here.
            assertClusterStatus();
            mUserManager.addUser(theUsername, theSuperuser, thePassword);
        }

        /**
         * As {@link #addUser(String, boolean, PasswordData)}: applied on this node only.
         */
        @Override
        public void changeUserPassword(final String theUsername, final PasswordData thePassword) {
            assertClusterStatus();
            mUserManager.changeUserPassword(theUsername, thePassword);
        }

        /**
         * The clear password array is handed to each remote admin connection, so every node stores
         * the same user.
         */
        @Override
        public void addUser(final String theUsername,
                            final boolean theSuperuser,
                            char[] thePassword) throws DrasatorSecurityException {
            assertClusterStatus();
            // Replicated with the short timeout.
            Replicate.admin(mPack.getMyMembership())
                    .name("addUser")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mUserManager.addUser(theUsername, theSuperuser, thePassword))
                    .remoteCall(conn -> conn.getUserManager().addUser(theUsername, theSuperuser, thePassword))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        /**
         * Deleting a user runs on every node.
         */
        @Override
        public void deleteUser(final String theUsername) throws DrasatorSecurityException {
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mUserManager.deleteUser(theUsername))
                    .remoteCall(conn -> conn.getUserManager().deleteUser(theUsername))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public Collection<String> getAllUsers() throws DrasatorSecurityException {
            assertClusterStatus();
            return mUserManager.getAllUsers();
        }

        @Override
        public void changePassword(final String theUsername,
                                   final char[] theNewPassword) throws DrasatorSecurityException {
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("changePassword")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mUserManager.changePassword(theUsername, theNewPassword))
                    .remoteCall(conn -> conn.getUserManager().changePassword(theUsername, theNewPassword))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public Collection<String> getUserRoles(final String theUsername) throws DrasatorSecurityException {
            assertClusterStatus();
            return mUserManager.getUserRoles(theUsername);
        }

        @Override
        public void setUserRoles(final String theUsername,
                                 final Collection<String> theRoles) throws DrasatorSecurityException {
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("setUserRoles")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mUserManager.setUserRoles(theUsername, theRoles))
                    .remoteCall(conn -> conn.getUserManager().setUserRoles(theUsername, theRoles))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public void addUserRole(final String theUsername,
                                final String theRole) throws DrasatorSecurityException {
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("addUserRole")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mUserManager.addUserRole(theUsername, theRole))
                    .remoteCall(conn -> conn.getUserManager().addUserRole(theUsername, theRole))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public void deleteUserRole(final String theUsername,
                                   final String theRole) throws DrasatorSecurityException {
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("deleteUserRole")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mUserManager.deleteUserRole(theUsername, theRole))
                    .remoteCall(conn -> conn.getUserManager().deleteUserRole(theUsername, theRole))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }

        @Override
        public boolean isSuperUser(final String theUsername) throws DrasatorSecurityException {
            assertClusterStatus();
            return mUserManager.isSuperUser(theUsername);
        }

        @Override
        public boolean isUserEnabled(final String theUsername) throws DrasatorSecurityException {
            assertClusterStatus();
            return mUserManager.isUserEnabled(theUsername);
        }

        @Override
        public void setUserEnabled(final String theUsername, final boolean theEnabled) throws DrasatorSecurityException {
            assertClusterStatus();
            Replicate.admin(mPack.getMyMembership())
                    .name("setUserEnabled")
                    .timeout(ClusterOptions.TX_SHORT_TIMEOUT)
                    .local(() -> mUserManager.setUserEnabled(theUsername, theEnabled))
                    .remoteCall(conn -> conn.getUserManager().setUserEnabled(theUsername, theEnabled))
                    .onComplete((Consumer<UUID>)mKernel::updateLastAdminTx)
                    .build()
                    .executeAndClose();
        }
    }


    /**
     * Reacts to cluster membership changes on behalf of this node. It ignores them while the node
     * is inactive. It rolls back transactions that are not local when this node has just become
     * coordinator, and cancels all tracked transactions when no coordinator can be found.
     */
    private class ClusterMemberChangesListener implements Cluster.MemberListener {

        @Override
        public void memberChanges() {
            try {
                // A node that is not active holds no cluster transactions to manage, so the change
                // is only logged.
                if (!mPack.getMyMembership().isActive()) {
                    // nothing to do while this node is not active
                    LOGGER.debug("Cluster member changed but node {} is in state {}",
                                 mPack.getMyMembership().getId(),
                                 mPack.getMyMembership().currentState());
                    return;
                }
                LOGGER.trace("Cluster member changed");
                // Both a null coordinator and any exception below lead to cancelling every tracked
                // transaction.
                final ClusterMember aCoordinator = mPack.getMyMembership().getOwningCluster().getCurrentCoordinator();
                if (aCoordinator != null) {
                    // Example: the last id was n1 and the current coordinator is n2. If this node
                    // is n2, its non-local transactions are rolled back; either way n2 becomes the
                    // stored id.
                    if (!mLastCoordinatorId.equals(aCoordinator.getId())) {
                        LOGGER.info("Coordinator changed, new coordinator is rolling back any non-local txs");
                        // We only care if we're now the current coordinator
                        if (mPack.getMyMembership().isCoordinator()) {
                            // Only the new coordinator rolls back transactions it did not start,
                            // so none stays open from the old coordinator.
                            mTxManager.rollbackNonLocalTx();
                        }
                        LOGGER.info("Old coordinator: {}, New coordinator: {}", mLastCoordinatorId, aCoordinator.getId());
                        // only update if we hear about a new coordinator
                        mLastCoordinatorId = aCoordinator.getId();
                    } else {
                        LOGGER.trace("Cluster member changed, but not the coordinator, nothing to do");
                    }
                } else {
                    // With no coordinator, no transaction can commit through the cluster, so all
                    // of them are cancelled.
                    LOGGER.warn("Coordinator is null, cancelling open txs");
                    mTxManager.cancelAll();
                }
            } catch (Exception theE) {
                // Failing to read the coordinator is handled like a missing one.
                LOGGER.warn("Cancelling open txs, exception querying coordinator", theE);
                mTxManager.cancelAll();
            }
        }
    }

    /**
     * Wraps the join-time sync strategy so sync stops once shutdown has begun, runs as the cluster
     * super user, and surfaces checked failures as the kernel's checked exception.
     */
    private class SecureSyncStrategy extends ForwardingSyncStrategy {

        SecureSyncStrategy(SyncStrategy theDelegate) {
            super(theDelegate);
        }

        @Override
        public void synchronize(final Cluster clusterToSync) throws DrasatorException, InterruptedException {
            // An InterruptedException tells the cluster the sync stopped, without running it.
            if(mShutdown.get()) {
                //if the system is shutting down, we don't want to sync
                throw new InterruptedException();
            }
            // withoutLogout keeps the shared super-user subject logged in after the sync returns.
            ShiroUtils.executeAs(ShiroUtils.withoutLogout(getSuperUser()), () -> {
                try {
                    super.synchronize(clusterToSync);
                } catch (Exception e) {
                    Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                    throw new DrasatorException(e);
                }
            });
        }

        /**
         * The same shutdown and super-user rules apply to the check that decides whether a sync is
         * needed.
         */
        @Override
        public boolean needsSync(Cluster cluster) throws DrasatorException, InterruptedException {
            if(mShutdown.get()) {
                //if the system is shutting down, we don't want to check for a sync
                throw new InterruptedException();
            }
            // The boolean comes from the delegate, run as super user; failures are wrapped like
            // those of synchronize.
            return ShiroUtils.executeAs(ShiroUtils.withoutLogout(getSuperUser()), () -> {
                try {
                    return super.needsSync(cluster);
                } catch (Exception e) {
                    Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                    throw new DrasatorException(e);
                }
            });
        }
    }


    // if this node becomes inactive, it rejoins the cluster
    private class Rejoiner implements ClusterMember.MembershipListener {

        /**
         * Holds the thread running a rejoin, or null when none is running; compareAndSet from null
         * lets only one thread rejoin at a time, and cancel interrupts that thread.
         */
        private volatile AtomicReference<Thread> joiningThread = new AtomicReference<>(null);
        private final ClusterMember myMember;

        /**
         * Bound to one membership, the one it detaches itself from before rejoining.
         */
        Rejoiner(final ClusterMember theMyMember) {
            myMember = theMyMember;
        }

        /**
         * Interrupts the rejoining thread, if there is one; the rejoin then stops at its interrupt
         * check or during its delay.
         */
        public void cancel() {
            Thread joinThread = joiningThread.get();
            LOGGER.info("Cancelling join");
            if(joinThread != null)
            {
                joinThread.interrupt();
            }
        }

        /**
         * Called by the membership on state changes. Only a change to INACTIVE before shutdown
         * starts a rejoin, and only when no other rejoin is running.
         */
        @Override
        public void membershipStateChanges(final ClusterMember.State oldState,
                                           final ClusterMember.State newState) {
            LOGGER.info("Cluster membership state changed (previous: {}; new: {})", oldState, newState);
            // Becoming inactive during shutdown does not start a rejoin.
            if (newState == ClusterMember.State.INACTIVE && !mShutdown.get()) {
                final Thread currThread = Thread.currentThread();
                // A second INACTIVE notice during a running rejoin is ignored.
                if(!joiningThread.compareAndSet(null, currThread))
                {
                    //another thread is already performing the join
                    LOGGER.debug("The joining thread is not null thus another actor is performing the join");
                    return;
                }
                LOGGER.info("Initiating rejoin");
                // Detaches before rejoining; joinCluster attaches a new Rejoiner to the new
                // membership.
                myMember.removeStateChangeListener(this);
                // An inactive placeholder keeps getMyMembership non-null and the cluster reachable
                // while the rejoin runs.
                mPack.setMyClusterMember(new InactiveClusterMember(getHome(),
                                                                   myMember.getId(),
                                                                   myMember.getOwningCluster()));
                try {
                    // Open transactions are cancelled before the rejoin; an unknown transaction is
                    // only logged so the rejoin still goes ahead.
                    mTxManager.cancelAll();
                } catch (UnknownTransactionException e) {
                    LOGGER.warn("Rejoining node encountered an UnknownTransactionException: {}", e.getMessage());
                }
                // join again
                try {
                    // make sure that we can actually perform a join
                    final boolean isShutdown = mShutdown.get();
                    // Checked just before joining, so a shutdown or a cancel that arrived after
                    // the INACTIVE notice stops the rejoin.
                    final boolean isInterrupted = currThread.isInterrupted();
                    if(!isShutdown && !isInterrupted)
                    {
                        // Rejoins the same cluster object instead of building a new one.
                        rejoin(myMember.getOwningCluster());
                    }
                    else
                    {
                        LOGGER.info("A join was not attempted shutdown={} interrupted={}", isShutdown, isInterrupted);
                    }
                } catch(InterruptedException ie)
                {
                    // Interrupted and other failures are logged only; the finally then frees the
                    // slot so a later INACTIVE notice can rejoin.
                    LOGGER.warn("Interrupted during rejoin, cancelling");
                }
                catch (Exception theE) {
                    LOGGER.error("Unable to rejoin cluster", theE);
                }
                finally {
                    //Always unlock the rejoining thread after a join
                    joiningThread.set(null);
                }
            }
            else {
                LOGGER.debug("Nothing to be cause the state is either INACTIVE or shutdown {}", mShutdown.get());
            }
        }
    }

    /**
     * Standby membership goes straight to the registry, with no cluster status check.
     */
    @Override
    public void addStandbyMember(String theMemberId) throws Exception {
        mStandbyNodeRegistry.addMember(theMemberId);
    }

    @Override
    public void removeStandbyMember(String theMemberId) {
        mStandbyNodeRegistry.removeMember(theMemberId);
    }

    @Override
    public Set<String> listStandbyMembers() {
        return mStandbyNodeRegistry.getMembers();
    }

    /**
     * Requires a superuser and an active membership. It collects a zip report from every node,
     * with failed nodes not expelled, and writes the remote reports and then the local one into a
     * temporary zip. Nodes that failed are only logged.
     */
    @Override
    public File generateClusterDiagnosticsReport(DiagnosticsReport theDiagnosticsReport) {
        // The superuser check runs first, so a non-superuser fails even on a node outside the
        // cluster.
        ShiroUtils.requireSuperuser();
        assertClusterStatus();
        // Collect the diagnostics report of every node
        final ReplicatedActionResult<ByteArrayOutputStream> aResult = Replicate.admin(mPack.getMyMembership(), false)
                .name("getClusterSystemReport")
                .timeout(ClusterOptions.TX_LONG_TIMEOUT)
                .localAction(() -> {
                    // Each node zips its own report under its address; a local failure is logged
                    // and yields null.
                    try {
                        return theDiagnosticsReport.createZipAsOutputStream(mPack.getMyMembership().getAddress());
                    }
                    catch (Exception e) {
                        LOGGER.error("Problem generating cluster diagnostics report", e);
                    }
                    // Local failure does not stop the report; the remote parts are still written.
                    return null;
                })
                .remoteAction((conn) -> conn.generateClusterDiagnosticsReport(theDiagnosticsReport))
                .concurrent()
                .expelFailedNodes(false)
                .build()
                .executeAndClose();

        File aTmpZipFile = null;
        try {
            // Create the returned zip file
            aTmpZipFile = new File(Files.createTempFile(null, ".zip").toAbsolutePath().toString());
            // The returned temporary file is deleted when the JVM exits, so the caller must copy
            // it before then if needed.
            aTmpZipFile.deleteOnExit();
            // The file and zip streams are closed by try-with-resources even if writing a part
            // fails.
            try (final OutputStream aZipFileOutputStream = Files.newOutputStream(aTmpZipFile.toPath());
                 final ZipOutputStream aZipOutputStream = new ZipOutputStream(aZipFileOutputStream)) {

                // Remote parts are written first, then the local part if there is one.
                for (final ByteArrayOutputStream aContentsStream : aResult.getResults().values()) {
                    theDiagnosticsReport.writeByteStreamToZip(aContentsStream, aZipOutputStream);
                }

                if (aResult.getLocalResult().isPresent()) {
                    theDiagnosticsReport.writeByteStreamToZip(aResult.getLocalResult().get(), aZipOutputStream);
                }

                aZipOutputStream.close();
                aZipFileOutputStream.close();
            }
        }
        catch (IOException e) {
            LOGGER.error("Error creating cluster diagnostics report", e);
            throw new DrasatorException(e);
        }

        // Missing node reports are only logged; the zip is still returned.
        if (!aResult.getFailures().isEmpty()) {
            LOGGER.warn("The following nodes failed to gather the cluster diagnostic report: {}",
                    aResult.getFailures().keySet().toString());
        }

        return aTmpZipFile;
    }

    /**
     * True only when this node's membership reports the FULL node type; the cluster-wide backups
     * require it.
     */
    private boolean isFullClusterNode() {
        return ClusterNodeType.FULL.equals(mPack.getMyMembership().getNodeType());
    }
}
