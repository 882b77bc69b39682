/*
 * Runs the server's database kernel. The system catalog (mSystemInfo) is the record of each
 * database and its options, and mDbCache holds each opened Database by name; a cached entry counts
 * as gone once its catalog record is missing. The constructor takes the inter-process lock on the
 * home directory and wires security, metrics and memory, and initialize() must run once before the
 * operations that check mInitialized. Most operations check the Shiro subject bound to the calling
 * thread and a permission, change the catalog or the database, and fire a kernel event to
 * extensions and listeners. shutdown() takes the write side of mShutdownLock, which bulk loads
 * hold for reading while they register, cancels loads and queries, closes every database and
 * releases the home lock last.
 */
package com.selrobex.drasator;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.impl.KernelProcessManagerImpl;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.token.ApiTokenManager;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.drasator.starrocks.NativeProgressListener;
import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.clarkparsia.license.License;
import com.clarkparsia.license.VersionValidator;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Reporter;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Dates;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.Streams;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.MultiOutputStream;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.StringEscapesProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinitions;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.TokenMgrError;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.lifecycle.Lifecycle;
import com.selrobex.memory.MemoryManagement;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.memoryblock.MemoryPool;
import com.selrobex.memory.memoryblock.MemoryType;
import com.selrobex.drasator.api.NativeMemoryMonitor;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectableState;
import com.selrobex.drasator.db.ConnectableStates;
import com.selrobex.drasator.db.ConnectionClosedCallback;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseImpl;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.DelegatingDatabaseConnection;
import com.selrobex.drasator.db.ObsoleteConnectableException;
import com.selrobex.drasator.db.event.DatabaseOfflineEvent;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.selrobex.drasator.index.io.DefaultIndexBackup;
import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.io.MigrationSource;
import com.selrobex.drasator.locks.InterProcessLocks;
import com.selrobex.drasator.locks.KernelLock;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.PartitionedMetadata;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.StoredFunctionDefinition;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.protocols.http.admin.CheckpointOptions;
import com.selrobex.drasator.query.DelegatingUpdateQuery;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.DatabaseResourceType;
import com.selrobex.drasator.security.NamedGraphSecurityManager;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityOptions;
import com.selrobex.drasator.security.SecurityResourceTypes;
import com.selrobex.drasator.security.SensitiveProperty;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.selrobex.drasator.security.shiro.DisabledSecurityRealm;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.selrobex.drasator.server.FunctionNotFoundException;
import com.selrobex.drasator.server.InvalidDatabaseStateException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.BackupRepository;
import com.selrobex.drasator.util.backup.Backups;
import com.selrobex.drasator.util.backup.s3.S3Backup;
import com.selrobex.drasator.util.backup.s3.S3BackupInfo;
import com.selrobex.drasator.util.backup.s3.S3BackupSink;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.ForwardingObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.drasator.common.metrics.Metrics;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.TrigParserWithRules;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.vocabs.RDFS;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.RocksBackUp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.io.IoBuilder;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.CachingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.ExecutionException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The default implementation of {@link Kernel}, which uses {@link Index}e on disk.</p>
 */
@Singleton
public final class DrasatorKernel implements Kernel, QueryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorKernel.class);

    /**
     * License property read once in the constructor into mDatabaseCountLimit; assertDbCountLimit
     * compares the catalog size against it before a database is created or restored.
     */
    private static final InfoProperty<Integer> DATABASE_LIMIT = DrasatorLicense.property("database.count.limit", Integer.class);
    /**
     * License property read once in the constructor into mOpenConnectionLimit; it is checked only
     * when getConnection opens a connection with no transaction id.
     */
    private static final InfoProperty<Integer> CONNECTION_LIMIT = DrasatorLicense.property("database.connection.limit", Integer.class);

    /**
     * The system catalog: each database's IndexInfo, its options including the ONLINE flag, and
     * the stored queries and functions. get() trusts a cache entry only while this catalog still
     * has a record for that name.
     */
    private final SystemInfo mSystemInfo;

    /**
     * Opened databases by name, filled by registerDatabase and emptied per entry by internalDrop
     * and get(); list() reports its keys, so a database that failed to open is absent from
     * listings even while it is still in the catalog.
     */
    private final Map<String, Database> mDbCache = new MapMaker().concurrencyLevel(16).makeMap();

    private final DatabaseFactory mDatabaseFactory;

    /**
     * Quartz scheduler that runs the license expiration job and the delayed online job after a
     * hard offline; shutdown stops it without waiting for running jobs.
     */
    private final Scheduler mScheduler;

    /**
     * Inter-process lock on the home directory, held for the whole life of the kernel; it is
     * released when the constructor fails or as the last step of shutdown.
     */
    private final KernelLock mSystemLock;

    private final IndexBulkLoaderFactory mBulkLoaderFactory;

    private final IndexLimit mIndexLimit;

    /**
     * Maximum number of catalog records allowed by the license, compared with >= so creation fails
     * once the count reaches it.
     */
    private final int mDatabaseCountLimit;
    private final int mOpenConnectionLimit;

    /**
     * Absolute path of the "data" directory under the home, handed to the native whole-home backup
     * and restore.
     */
    private final String mDataDir;

    /**
     * Wrappers over the catalog's stored queries and functions; their field initializers read
     * mSystemInfo, so they are created only after it is assigned.
     */
    private final SecureStoredQueries mStoredQueries;
    private final SecureStoredFunctions mStoredFunctions;

    /**
     * Native storage engine, used for kernel metrics, checkpoints and whole-home backups and
     * restores.
     */
    private final NativeStorageKernel mStorageKernel;

    /**
     * Routes kernel events to extensions and to listeners; its logging flag also decides whether
     * the security manager is wrapped to emit events.
     */
    private final KernelEventNotifier mEventNotifier;

    /**
     * Tracks running queries: createQuery registers an execution monitor with it, getAllQueries
     * and killQuery go through it, and shutdown closes it.
     */
    private final KernelQueryManager mQueryManager;

    private final DrasatorConfiguration mConfiguration;

    /**
     * The security manager served as permission, role and user manager; it is the
     * NotifyingSecurityManager wrapper when event logging is on.
     */
    private final DrasatorSecurityManager mSecuredSecurityManager;

    /**
     * Used only when security is disabled, to add the root user without permission checks.
     */
    private final SystemSecurityManager mInsecureSecurityManager;

    private final File mHome;

    /**
     * Consulted by each per-connection graph filter when named graph security applies to a
     * database.
     */
    private final NamedGraphSecurityManager mNamedGraphSecurity;

    /**
     * Server options set by setServerOptions; getConnection reads SECURITY_DISABLED from here, not
     * from mConfiguration. It starts empty until the first setServerOptions call.
     */
    private Options mOptions = Options.empty();

    /**
     * Shiro security manager bound to the thread before logins, startup and scheduled jobs, since
     * Shiro resolves subjects through the thread's binding.
     */
    private final org.apache.shiro.mgt.SecurityManager mSecurityManager;

    /**
     * Extensions receive events through mEventNotifier and are disposed in the final block of
     * shutdown.
     */
    private final Set<KernelExtension> mKernelExtensions;

    /** Installed at start, before Startup is notified (e.g. the KG metrics) */
    private final Set<KernelModule> mKernelModules;

    private final String mId;

    private final License mLicenseInfo;
    private final DrasatorLicense mLicense;

    /**
     * Process manager shared by the query manager; getProcessManager wraps it anew for each
     * caller.
     */
    private final KernelProcessManagerImpl mProcessManager;

    private final ApiTokenManager mApiTokenManager;

    private final PasswordPolicyEnforcer mPasswordPolicyEnforcer;

    /**
     * Fixed key of the license expiration job; ShutdownJob deletes the job under this key before
     * scheduling the next one, because Quartz refuses to store a second job under a key already in
     * use.
     */
    private static final JobKey mShutdownJobKey = new JobKey("job:shutdown", "shutdown");

    /**
     * Set once by initialize(); operations that check it fail with IllegalStateException until
     * then.
     */
    private boolean mInitialized = false;

    /**
     * Extra listener registered on each database passed to registerDatabase after it is set;
     * databases registered earlier do not receive it.
     */
    private Object mOfflineListener = null;

    /**
     * Collects option changes produced while the catalog upgrades old records during
     * mSystemInfo.init; upgradeIndexMetadata applies them during start and then sets this field to
     * null.
     */
    private MetadataUpgrade mMetadataUpgrade;
    
    /**
     * Null when the JVM manages memory; getConnection and shutdown check for null before using it.
     */
    private final MemoryContext mMemoryContext;

    /**
     * Injected after construction: the services (virtual graphs among them) may themselves need the kernel.
     */
    @Inject
    private Provider<ServiceRegistry> mServiceRegistry;

    /**
     * A temporary holder of bulk loads that are currently occurring.  Used so that long running bulk loads can be
     * cancelled during a shutdown.
     */
    private final List<BulkLoad> mBulkLoads = new CopyOnWriteArrayList<>();

    private final MetricSet mKernelMetrics;
    private final MetricRegistry mMetrics;
    private final Reporter mReporter;
    private final Lifecycle mLifecycle;
    private final IndexIO mIndexIO;
    static{
        // register trig parser with rules extension
        RDFParsers.register(new TrigParserWithRules());
    }
    /**
     * Created only together with kernel metrics, and stopped at the start of shutdown when
     * present.
     */
    private NativeMemoryMonitor mLinuxMemoryMonitor = null;

    /**
     * Name of the backup entry that holds the catalog options of one database; written by
     * backup(String, BackupSink) and read back by internalRestore to recreate the catalog record.
     */
    private static final String BACKUP_CATALOG_INFO = "options.bk";

    /**
     * @param theDbFactory the factory for creating and retrieving databases
     * @param theInfo the system information
     * @param theScheduler the scheduler for jobs
     * @param theSystemDir the home directory for the kernel
     * @throws DrasatorException if there is an issue initializing the kernel
     */
    @Inject
    private DrasatorKernel(final DatabaseFactory theDbFactory,
                          final NativeStorageKernel theStorageKernel,
                          final SystemInfo theInfo,
                          final Scheduler theScheduler,
                          final OptionalConstructorParam<Set<KernelExtension>> theExtensions,
                          final OptionalConstructorParam<Set<KernelEventListener>> theListeners,
                          final OptionalConstructorParam<Set<KernelModule>> theModules,
                          @Named("drasator.home") final File theSystemDir,
                          final OptionalConstructorParam<KernelLock> theSystemLock,
                          final IndexBulkLoaderFactory theBulkLoaderFactory,
                          final EventBus theBus,
                          final DrasatorLicense theLicense,
                          final IndexLimit theIndexLimit,
                          final IndexIO theIndexIO,
                          final org.apache.shiro.mgt.SecurityManager theSecurityManager,
                          final DrasatorSecurityManager theSystemSecurityManager,
                          final SystemSecurityManager theNonSecuredSecurityManager,
                          final NamedGraphSecurityManager theNamedGraphSecurityManager,
                          final DrasatorConfiguration theConfiguration,
                          @Named("kernel.id") final String theId,
                          final Lifecycle theLifecycle,
                          final MetricRegistry theRegistry,
                          final CancellationManager theCancellationManager,
                          final ApiTokenManager theApiTokenManager,
                          final PasswordPolicyEnforcer thePasswordPolicyEnforcer) throws DrasatorException {
        // The lock is obtained before anything else reads or writes the home directory, so a
        // second kernel on the same home fails before touching its files.
        mStorageKernel = theStorageKernel;
        mLifecycle = theLifecycle;
        mProcessManager = new KernelProcessManagerImpl(theId, theCancellationManager);
        mApiTokenManager = theApiTokenManager;
        mPasswordPolicyEnforcer = thePasswordPolicyEnforcer;

        // An injected lock must already be held by the injector; otherwise the kernel creates one
        // for the home directory and any exception from tryLock is wrapped in DrasatorException.
        if(theSystemLock.isPresent()){
            mSystemLock = theSystemLock.get();

            Preconditions.checkState(mSystemLock.isLocked(), "Lock has not been obtained");
        }
        else{
            mSystemLock = InterProcessLocks.forKernel(theSystemDir);

            try{
                mSystemLock.tryLock();
            }
            catch(Exception e){
                throw new DrasatorException(e);
            }
        }

        // From here on, any failure releases the lock in the catch below before it propagates, so
        // a failed construction never leaves the home locked.
        try{
            mHome = theSystemDir;
            mDataDir = new File(mHome, "data").getAbsolutePath();
            mId = theId;


            Environment.checkHome(mHome);

            mConfiguration = theConfiguration;
            // The upgrade function is handed to mSystemInfo.init, which calls it for each catalog
            // record that needs upgrading; it must exist before init runs.
            mMetadataUpgrade = new MetadataUpgrade(mConfiguration);
            mSystemInfo = theInfo;
            mSystemInfo.init(mMetadataUpgrade);
            // May end the process with status 1 when the license support term has ended; otherwise
            // it schedules the license expiration job.
            validateMaintenanceWindow(theInfo, theLicense, theScheduler);

            mIndexLimit = theIndexLimit;
            // Both limits come from license data and are fixed for the life of the kernel.
            mDatabaseCountLimit = theLicense.getData(DATABASE_LIMIT);
            mOpenConnectionLimit = theLicense.getData(CONNECTION_LIMIT);
            // Absent optional sets become empty sets, so shutdown and start can iterate them
            // without null checks.
            mKernelExtensions = theExtensions.or(Collections.emptySet());
            mKernelModules = theModules.or(Collections.emptySet());
            // The notifier receives the injected optional parameters as given, not the empty sets
            // substituted above.
            mEventNotifier = new KernelEventNotifier(theBus, theExtensions, theListeners);

            mBulkLoaderFactory = theBulkLoaderFactory;
            mDatabaseFactory = theDbFactory;
            mScheduler = theScheduler;

            final boolean aLoggingEnabled = mEventNotifier.isLoggingEnabled();

            mQueryManager = KernelQueryManager.builder()
                                              .scheduler(mScheduler)
                                              .eventNotifier(mEventNotifier)
                                              .metrics(theRegistry)
                                              .processManager(mProcessManager)
                                              .build();

            // With event logging on, every call on the user, role and permission manager emits a
            // success or failure event through the wrapper.
            mSecuredSecurityManager = (aLoggingEnabled)
                    ? new NotifyingSecurityManager(theSystemSecurityManager, mEventNotifier)
                    : theSystemSecurityManager;

            mInsecureSecurityManager = theNonSecuredSecurityManager;
            mSecurityManager = theSecurityManager;
            mNamedGraphSecurity = theNamedGraphSecurityManager;
            // Comparing with Boolean.TRUE treats a null configuration value as security enabled.
            if (mConfiguration.get(ServerOptions.SECURITY_DISABLED) == Boolean.TRUE) {
                disableSecurity();
            }
            mLicenseInfo = theLicense.getInfo();
            mLicense = theLicense;
            // SecureStoredFunctions parses and loads the persisted function definitions in its
            // constructor, logging and skipping them if parsing fails.
            mStoredQueries = new SecureStoredQueries();
            mStoredFunctions = new SecureStoredFunctions();

            // Reads mConfiguration and mHome, so it must follow their assignment above.
            mMemoryContext = initMemoryContext(theConfiguration);

            // register shutdown hook
            KernelShutdown.register(this);

            // The registry may already hold kernel metrics from an earlier kernel in the same
            // process; the check below uses the "dbms.version" metric to tell.
            mMetrics = theRegistry;
            mIndexIO = theIndexIO;

            // Don't start the Kernel metrics if they are not enabled or if they already exist (such as if this is a Kernel
            // restart). All Metrics should only ever be registered once. On a restart the registry is already prepopulated
            // with the old metric objects, so we need to ignore that.
            if (theConfiguration.get(Metrics.METRICS_ENABLED) && !mMetrics.getNames().contains("dbms.version")) {
                // A reporter is built only when the configured reporter differs from the default
                // one; its JMX environment gets an authenticator that checks credentials against
                // this kernel.
                Reporter aReporter = null;
                mKernelMetrics = KernelMetrics.builder()
                                              .kernel(this)
                                              .license(mLicenseInfo)
                                              .nativeStorage(mStorageKernel)
                                              .build();

                mMetrics.registerAll(mKernelMetrics);
                if (!Metrics.METRICS_REPORTER.getDefaultValue().equals(theConfiguration.get(Metrics.METRICS_REPORTER))) {
                    aReporter = Metrics.reporter(mMetrics, theConfiguration.asOptions().set(Metrics.METRICS_JMX_ENVIRONMENT, ImmutableMap.of("jmx.remote.authenticator", new DrasatorJmxAuthenticator(this))));
                }
                mReporter = aReporter;

                // The memory monitor is started only with kernel metrics, and its own metrics go
                // into the same registry.
                mLinuxMemoryMonitor = new NativeMemoryMonitor(
                        mConfiguration.get(DrasatorConfiguration.MEMORY_MONITOR_INTERVAL),
                        mConfiguration.get(DrasatorConfiguration.MEMORY_MONITOR_REPORT_THRESHOLD));
                mLinuxMemoryMonitor.registerMetrics(mMetrics);
                mLinuxMemoryMonitor.start();

            }
            else {
                // Without metrics there is no reporter, and mKernelMetrics is an empty metric set,
                // so shutdown has no kernel metrics to remove.
                mReporter = null;
                mKernelMetrics = ImmutableMap::of;
            }

        }
        catch(Throwable t){
            // DrasatorException is unchecked (it is thrown from methods with no throws clause), so
            // propagateIfPossible rethrows it and any other runtime exception or error unchanged;
            // only checked throwables get wrapped by propagate.
            mSystemLock.unlock();

            Throwables.propagateIfPossible(t);

            throw Throwables.propagate(t);
        }
    }

    @Override
    public MetricRegistry metrics() {
        return mMetrics;
    }

    @Override
    public MemoryContext getMemoryContext() {
        return mMemoryContext;
    }

    @Override
    public ServiceRegistry getServiceRegistry() {
        // The provider is resolved on each call, so the registry, which may itself depend on the
        // kernel, is built only after the kernel exists.
        return mServiceRegistry.get();
    }
    
    /**
     * Returns null when the JVM manages memory. Otherwise it creates the spilling directory under
     * the home and builds a heap pool (default 0 bytes) and a native pool (default the query
     * memory blocks of the memory configuration), with block size, allocation mode and maximum
     * spill file length from the configuration.
     */
    private MemoryContext initMemoryContext(DrasatorConfiguration theServerConfig) {
        MemoryManagement aMgmt = theServerConfig.get(DrasatorConfiguration.MEMORY_MANAGEMENT);
        if (aMgmt == MemoryManagement.JVM) {
            LOGGER.info("Drasator's native memory management is disabled, JVM will manage memory");
            return null;
        }
        Path aSpillingDir = Environment.createSpillingDir(mConfiguration.get(DrasatorConfiguration.SPILLING_DIR), 
                                                      mHome.toPath());
        // A heap pool size that is unset or unreadable falls back to 0.
        long aHeapPoolSize = readMemorySize(theServerConfig, DrasatorConfiguration.MANAGED_HEAP_POOL, () -> 0L);
        // The default native size is computed only when the property is unset or unreadable, since
        // readMemorySize calls the supplier lazily.
        long aNativePoolSize = readMemorySize(theServerConfig, DrasatorConfiguration.MANAGED_NATIVE_POOL, 
                                              () -> theServerConfig.getMemoryConfiguration().getMemory(MemoryConfiguration.NativeComponent.QUERY_MEM_BLOCKS));
        long aMaxSpillingFileLength = Memory.fromReadable(mConfiguration.get(DrasatorConfiguration.SPILLING_MAX_FILE_LENGTH));
        return new MemoryContext(
                new MemoryPool(aHeapPoolSize, MemoryType.HEAP), 
                new MemoryPool(aNativePoolSize, MemoryType.NATIVE), 
                mConfiguration.get(MemoryOptions.BLOCK_SIZE), 
                mConfiguration.get(MemoryOptions.ALLOCATE_IMMEDIATELY), 
                aSpillingDir.toFile(), 
                aMaxSpillingFileLength);
    }
    
    /**
     * An unset property yields the default; a value Memory.fromReadable cannot parse logs a
     * warning with both values and also yields the default, so a bad setting never stops
     * construction.
     */
    private long readMemorySize(DrasatorConfiguration theServerConfig, Option<String> theProperty, LongSupplier theDefault) {
        String theSize = theServerConfig.get(theProperty);
        if (theSize != null) {
            try {
                return Memory.fromReadable(theSize);
            } catch (Exception e) {
                long aDefault = theDefault.getAsLong();
                LOGGER.warn("Incorrect pool size settings {}, using the default value {}", theSize, aDefault);
                return aDefault;
            }
        } 
        return theDefault.getAsLong();
    }
    
    /**
     * Requires a RealmSecurityManager (Preconditions throws IllegalStateException otherwise). It
     * ensures a root user exists, logging rather than failing if that cannot be done, and then
     * replaces all realms with a single DisabledSecurityRealm.
     */
    private void disableSecurity() {
        Preconditions.checkState(mSecurityManager instanceof RealmSecurityManager,"Expecting a RealmSecurityManager but got " + "%s", mSecurityManager);

        try {
            final User aUser = DefaultSecurityResourceFactory.Instance.createUser("root");
            if (!mInsecureSecurityManager.userExists(aUser)) {
                mInsecureSecurityManager.add(aUser);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to create anonymous user for disabled security mode", e);
        }

        ((RealmSecurityManager) mSecurityManager).setRealms(ImmutableSet.of((Realm) new DisabledSecurityRealm()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getId() {
        return mId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setServerOptions(final Options theOptions) throws DrasatorException {
        // Only logs the old and new options at debug level. initialize() starts the kernel only on
        // its first call, so later calls merely replace the options.
        if (mOptions != null) {
            LOGGER.debug("Setting new server options for kernel");
            LOGGER.debug("Existing options are {}", mOptions);
            LOGGER.debug("New options are {}", theOptions);
        }
        mOptions = theOptions;

        initialize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Options getServerOptions() {
        // Returns a copy, so callers cannot change the options the kernel reads in getConnection.
        if (mOptions == null) {
            return Options.empty();
        }

        return mOptions.copy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UUID getLastAdminTx() {
        return mSystemInfo.getLastAdminTx();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateLastAdminTx(final UUID theUUID) {
        mSystemInfo.updateLastAdminTx(theUUID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() throws DrasatorException {
        // The flag is set before start() runs, so a nested call does not start twice; if start
        // throws, the flag stays set and a later initialize() does not retry.
        if (!mInitialized) {
            mInitialized = true;
            start();
            Kernels.printWelcomeMessage(mLicenseInfo);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.apache.shiro.mgt.SecurityManager getSecurityManager() {
        return mSecurityManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File getHome() {
        return mHome;
    }

    /**
     * This exits the process with status 1 only when all of these hold: the support term has
     * ended, the license version is a valid expression but not a plain version number, and the
     * last recorded run was a different version. A DrasatorException from any step, including
     * scheduling the expiration job, is swallowed, so construction continues.
     */
    private static void validateMaintenanceWindow(final SystemInfo theSystemInfo,
                                                  final DrasatorLicense theLicense,
                                                  final Scheduler theScheduler) {

        final License aInfo = theLicense.getInfo();

        try {
            String aLastVersionRun = theSystemInfo.getLastVersionRun();

            // True when the recorded last version differs from the version constant used below,
            // including when no version is recorded.
            boolean aSetVersionInfo = !"7.0.0-beta2".equals(aLastVersionRun);

            // A home with no recorded run is treated as already on this version, so the exit
            // branch below cannot trigger for it.
            if (aLastVersionRun == null) {
                aLastVersionRun = "7.0.0-beta2";
            }

            // A license with no support end date, or one still in its support term, takes the else
            // branch and records the version.
            if (aInfo.getSupportEndDate() != null && aInfo.getSupportEndDate().before(new Date())) {
                // The exit requires a version expression that is valid but not a plain version
                // number, and a different last recorded version.
                if (VersionValidator.isValidVersionExpression(aInfo.getVersion())) {
                    if (!VersionValidator.isValidVersionNumber(aInfo.getVersion())) {
                        if (!"7.0.0-beta2".equals(aLastVersionRun)) {
                            System.out.println(Strings.repeat("*", 60));
                            System.out.println("The maintenance & support term associated with this license has expired.");
                            System.out.println("This key can no longer be used for automatic upgrade to the latest maintenance release.");
                            System.out.println("Please visit http://vendor.example or contact the support team for information on how to renew M&S.");
                            System.out.println(Strings.repeat("*", 60));
                            System.exit(1);
                        }
                    }
                }
            }
            else if (aSetVersionInfo) {
                // Recorded only when support has not ended and the recorded version differs.
                theSystemInfo.setLastVersionRun("7.0.0-beta2");
            }

            // Reached whenever the process did not exit; a DrasatorException from scheduling is
            // swallowed by the catch below.
            scheduleExpirationJob(theScheduler, theLicense);
        }
        catch (final DrasatorException e) {
            // empty
        }
    }

    /**
     * Schedules nothing when the license has no expiration date. The job runs at expiration plus a
     * grace period in milliseconds taken from the "expiration.grace.period" system property and
     * capped at seven days.
     */
    private static void scheduleExpirationJob(final Scheduler theScheduler, final DrasatorLicense theLicense) throws DrasatorException {
        if (theLicense.getInfo().getExpirationDate() != null) {
            final long sevenDays = TimeUnit.DAYS.toMillis(7);
            // Example: with the property unset or set to 30 days, the grace is seven days; set to
            // one day (86,400,000 ms), it is one day.
            final long aGracePeriod = Math.min(SystemUtil.getPropertyAsLong("expiration.grace.period", sevenDays), sevenDays);
            final long aExecutionTime = theLicense.getInfo().getExpirationDate().getTime() + aGracePeriod;

            // The job uses the fixed key, so at most one expiration job is stored; scheduling
            // again without deleting it makes Quartz throw.
            final JobDetail aJob = JobBuilder.newJob(ShutdownJob.class).withIdentity(mShutdownJobKey).build();

            // The license file travels with the job so ShutdownJob can reread it and honor a
            // renewed license.
            aJob.getJobDataMap().put("file", theLicense.getFile());

            // The trigger name embeds the execution time in milliseconds, so each rescheduling
            // uses a distinct trigger identity.
            final Trigger aJobTrigger = TriggerBuilder.newTrigger().withIdentity(String.format("trigger:shutdown:%d", aExecutionTime), "shutdown")
                                                    .startAt(new Date(aExecutionTime))
                                                    .forJob(aJob)
                                                    .build();

            try {
                // A SchedulerException, for instance from an expiration job already stored under
                // the key, becomes a DrasatorException.
                theScheduler.scheduleJob(aJob, aJobTrigger);
            }
            catch (SchedulerException e) {
                throw new DrasatorException(e);
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DrasatorConfiguration getConfiguration() {
        return mConfiguration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PermissionManager getPermissionManager() {
        // The same object serves as permission, role and user manager, so event wrapping applies
        // to all three.
        return mSecuredSecurityManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleManager getRoleManager() {
        return mSecuredSecurityManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerUserManager getUserManager() {
        return mSecuredSecurityManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryManager getQueryManager() {
        // The kernel is its own QueryManager and filters queries by user before delegating to
        // mQueryManager.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StoredQueries getStoredQueries() {
        return mStoredQueries;
    }

    @Override
    public SecureStoredFunctions getStoredFunctions() {
        return mStoredFunctions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Subject login(final String theIP, final AuthenticationToken theToken) throws DrasatorAuthenticationException {
        // Logs a subject in with a prebuilt Shiro token and leaves it bound to the calling thread
        // for later calls.
        Preconditions.checkState(mInitialized, "Kernel must be initialized");

        // Shiro's Subject.Builder resolves the security manager from the thread, so it must be
        // bound before building the subject.
        ThreadContext.bind(mSecurityManager);

        final Subject aSubject = new Subject.Builder().host(theIP).buildSubject();
        // The principal is read before login so the failure event can name the account even though
        // login failed.
        final String aUser = theToken.getPrincipal() == null ? null : String.valueOf(theToken.getPrincipal());
        try {
            aSubject.login(theToken);
        }
        catch (final AuthenticationException e) {
            fireAccessFailed(KernelEventType.Authentication, aUser, theIP, null, e);
            throw new DrasatorAuthenticationException(String.format("Authentication failed for account '%s'", aUser), e);
        }

        // Binding the subject makes later permission checks on this thread run as this user.
        ThreadContext.bind(aSubject);

        mEventNotifier.notifyListeners(KernelEvent.builder(KernelEventType.Authentication)
                                                  .user(String.valueOf(aSubject.getPrincipal()))
                                                  .ip(theIP)
                                                  .create());
        return aSubject;
    }

    @Override
    public DrasatorLicense getLicense() {
        return mLicense;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void login(final String theIP, final String theUser, final char[] thePassword) throws DrasatorAuthenticationException {
        // Reuses the subject already bound to the thread when it is authenticated as the same
        // user; otherwise it builds a fresh subject, checks that both user and password are
        // present, and logs in with a username and password token.
        Preconditions.checkState(mInitialized, "Kernel must be initialized");

        ThreadContext.bind(mSecurityManager);

        // SecurityUtils.getSubject returns the subject bound to the thread, or a new anonymous one
        // built from the bound security manager.
        Subject aSubject = SecurityUtils.getSubject();

        boolean aAuthenticated = aSubject.isAuthenticated();
        // A subject authenticated as a different user, or with no principal, is replaced by a
        // fresh login.
        if (!aAuthenticated || (aSubject.getPrincipal() == null || !aSubject.getPrincipal().equals(theUser))) {
            if (aAuthenticated) {
                LOGGER.info("Authenticating user {} to replace {}", aSubject.getPrincipal(), theUser);
            }

            // The null and empty checks run only when a fresh login is needed, so an already
            // authenticated thread skips them.
            aSubject = new Subject.Builder().host(theIP).buildSubject();

            if (theUser == null) {
                fireAccessFailed(KernelEventType.Authentication, theUser, theIP, null, "No username provided");
                throw new DrasatorAuthenticationException("Username not contained in connection properties");
            }

            if (thePassword == null || thePassword.length == 0) {
                fireAccessFailed(KernelEventType.Authentication, theUser, theIP, null, "No password provided");
                throw new DrasatorAuthenticationException("Password not contained in connection properties");
            }

            // The char array is passed through to Shiro as given.
            UsernamePasswordToken aToken = new UsernamePasswordToken(theUser, thePassword);

            try {
                aSubject.login(aToken);
            }
            catch (final UnknownAccountException e) {
                fireAccessFailed(KernelEventType.Authentication, theUser, theIP, null, e);
                throw new DrasatorAuthenticationException(String.format("Authentication failed because account '%s' is unknown", theUser), e);
            }
            catch (final IncorrectCredentialsException e) {
                // Incorrect credentials are reported with a fixed reason rather than the exception
                // text.
                fireAccessFailed(KernelEventType.Authentication, theUser, theIP, null, "Invalid credentials");
                throw new DrasatorAuthenticationException(String.format("Authentication failed because an incorrect password was provided for account '%s'", theUser), e);
            }
            catch (final AuthenticationException e) {
                fireAccessFailed(KernelEventType.Authentication, theUser, theIP, null, e);
                throw new DrasatorAuthenticationException(String.format("Authentication failed for account '%s'", theUser), e);
            }
        }

        // scope the connection to the new subject
        ThreadContext.bind(aSubject);

        // Reached both after a fresh login and after reusing an authenticated subject; the
        // Authentication event fires in both cases.
        Preconditions.checkState(aSubject.isAuthenticated(), "Subject login completed but still not authenticated");

        final KernelEvent<?> aEvent = KernelEvent.builder(KernelEventType.Authentication)
                                                 .user(theUser)
                                                 .ip(theIP)
                                                 .create();

        mEventNotifier.notifyListeners(aEvent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Options authenticate(final String theDb, final boolean theReasoningFlag) throws DrasatorException {
        // A connection is opened and closed only to read its properties. Any failure, including
        // missing permissions or an offline database, fires an access-failed event and surfaces as
        // a DrasatorException.
        Preconditions.checkState(mInitialized, "Kernel must be initialized");

        Preconditions.checkNotNull(theDb, "Must specify the database name");

        // Filled with the connection properties of a connection opened with the requested
        // reasoning flag.
        Options aMeta = Options.create();

        // verify read or write permissions
        try {
            Kernels.assertAuthenticated();
            Kernels.assertReadOrWritePerms(theDb);

            // fails if the database isn't online
            final Database aDatabase = assertOnline(theDb);

            // Try to actually open a connection to the database and discover its properties
            try (DatabaseConnection aConn = aDatabase.openConnection(ConnectionContext.builder()
                                                                                      .put("reasoning", theReasoningFlag)
                                                                                      .build())) {
                // The try-with-resources closes the connection right after its properties are
                // read.
                aMeta.setAll(aConn.getConnectionProperties());
            }
        }
        catch (final Exception e) {
            // The failure event takes user and IP from the subject bound to the thread, since this
            // method receives neither.
            fireAccessFailed(KernelEventType.Authentication, ShiroUtils.getAuthenticatedUsername(), ShiroUtils.getAuthenticatedUserIP(), theDb, e);

            // DrasatorException passes through unchanged, keeping security and database-state
            // exceptions recognizable to callers; anything else is wrapped.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }

        mEventNotifier.notifyListeners(KernelEventType.Authentication, theDb);

        return aMeta;
    }

    /**
     * Builds an event flagged Failure whose value is the reason text, and sends it to listeners
     * only, not to extensions.
     */
    private void fireAccessFailed(final KernelEventType theType, final String theUser, final String theIP, final String theDb, final String theReason) {
        KernelEvent<String> aEvent = KernelEvent.<String>builder(theType)
                                                .user(theUser)
                                                .ip(theIP)
                                                .db(theDb)
                                                .value(theReason)
                                                .flag(KernelEvent.Flags.Failure).create();

        mEventNotifier.notifyListeners(aEvent);
    }

    private void fireAccessFailed(final KernelEventType theType, final String theUser, final String theIP, final String theDb, final Throwable theCause) {
        // Converts the throwable to message text so both overloads record the same kind of event
        // value.
        String aDesc = Kernels.throwableToMessage(theCause);

        fireAccessFailed(theType, theUser, theIP, theDb, aDesc);
    }

    /**
     * Called by KernelDbConnection.close with the subject captured when that connection was
     * created.
     */
    private void finishConnection(UUID theTxId, DatabaseConnection theConn, Subject theSubject) throws DrasatorException, DatabaseException, DatabaseConsistencyException {
        // A connection with a transaction id stays open so the transaction outlives this handle;
        // the subject is logged out in either case.
        if (theConn != null && theTxId == null) {
            theConn.close();
        }
        logout(theSubject);
    }

    /**
     * The sensitive properties of the database that the authenticated user may not read: those of the default group
     * without read permission on {@code sensitive-properties:DB}, those of a named group without it on
     * {@code sensitive-properties:DB\GROUP}.
     */
    private static ImmutableSet<IRI> hiddenSensitiveProperties(final Metadata theOptions, final String theDb) {
        final ImmutableSet.Builder<IRI> aHidden = ImmutableSet.builder();
        if (!canReadSensitiveProperties(theDb)) {
            aHidden.addAll(theOptions.get(SecurityOptions.SENSITIVE_PROPERTIES));
        }
        for (SensitiveProperty aProperty : theOptions.get(SecurityOptions.SENSITIVE_PROPERTY_GROUPS)) {
            if (!canReadSensitiveProperties(theDb + '\\' + aProperty.getGroup())) {
                aHidden.add(aProperty.getIRI());
            }
        }
        return aHidden.build();
    }

    /**
     * Only an authorization failure means false; any other exception from the check propagates to
     * the caller.
     */
    private static boolean canReadSensitiveProperties(final String theName) {
        try {
            ShiroUtils.require(ActionType.READ, CoreResourceType.SENSITIVE_PROPERTIES, theName);
            return true;
        }
        catch (DrasatorAuthorizationException e) {
            return false;
        }
    }

    /**
     * Opens a connection for the authenticated thread subject. Without a transaction id it opens a
     * new connection after the license connection limit and read (or read-or-write) checks; with
     * one it requires write permission and passes the id to the database. The result is wrapped in
     * KernelDbConnection and, when connection event logging is on, in NotifyingDatabaseConnection.
     */
    @Override
    public DatabaseConnection getConnection(final String theDb, final Options theOptions) throws DrasatorException {
        Preconditions.checkState(mInitialized, "Kernel must be initialized");

        // A missing TX option yields NO_TX, which selects the new-connection branch below.
        final UUID theTxId = theOptions.get(ConnectionContext.TX);
        // reasoning whenever a schema other than the null one is asked for
        final boolean theReasoningFlag = !java.util.Objects.equals(Schemas.NULL, theOptions.get(ConnectionContext.REASONING_SCHEMA));
        final boolean theMustHaveReadPerms = theOptions.get(ConnectionContext.MUST_HAVE_READ_PERMISSION);

        // The returned subject is captured by the close callback below, so closing that connection
        // logs out this subject even if another is bound to the thread by then.
        final Subject aSubject = Kernels.assertAuthenticated();

        try {
            // fails if the database isn't online
            final Database aDb = assertOnline(theDb);

            // The database's query timeout, falling back to the server configuration when the
            // database does not set it.
            final Duration aQueryTimeout = getOptions(theDb).get(DatabaseOptions.QUERY_TIMEOUT, mConfiguration);

            final ConnectionContext.ConnectableContextBuilder aContextBuilder = ConnectionContext.builder();
            
            // The memory context goes into the connection context only when native memory
            // management is on.
            if (mMemoryContext != null) {
                aContextBuilder.put("memory.cxt", mMemoryContext);
            }

            // The registry view lets queries on this connection call stored functions alongside
            // the built-in ones.
            aContextBuilder.put(FunctionRegistry.class, getStoredFunctions().asFunctionRegistry());

            DatabaseConnection aConn;

            String aAuthUser = ShiroUtils.getAuthenticatedUsername();
            final boolean aNGSecEnabled;

            // A database that sets named graph security decides for itself; otherwise the server
            // configuration decides. Either way it is off when the server options disable
            // security.
            if (aDb.getOptions().contains(SecurityOptions.NAMED_GRAPH_SECURITY_ENABLED)) {
                aNGSecEnabled = !mOptions.get(ServerOptions.SECURITY_DISABLED) &&
                        aDb.getOptions().is(SecurityOptions.NAMED_GRAPH_SECURITY_ENABLED);
            }
            else {
                aNGSecEnabled = !mOptions.get(ServerOptions.SECURITY_DISABLED) &&
                        mConfiguration.get(SecurityOptions.NAMED_GRAPH_SECURITY);
            }

            if (aNGSecEnabled) {
                // The filter binds the authenticated user and database name so later graph checks
                // need neither.
                GraphFilter aGraphFilter = new NamedGraphSecurityManagerGraphFilter(mNamedGraphSecurity, aAuthUser, theDb);

                aContextBuilder.put(GraphFilter.class, aGraphFilter);
            }

            // the values of the sensitive properties whose group the user may not read are masked in its queries
            if (!mOptions.get(ServerOptions.SECURITY_DISABLED)) {
                aContextBuilder.put(Plans.SENSITIVE_PROPERTIES.getName(), hiddenSensitiveProperties(aDb.getOptions(), theDb));
            }

            // If there is no transaction ID, then we want to create a new read-only connection
            if (theTxId == NO_TX) {
                // Let's make sure we don't have too many open connections first
                assertOpenConnectionLimit(aDb);

                // verify read permissions
                if (theMustHaveReadPerms) {
                    Kernels.assertReadPerms(theDb);
                }
                else {
                    Kernels.assertReadOrWritePerms(theDb);
                }

                // Closing the connection runs this callback, which logs out the subject captured
                // above.
                aContextBuilder.put("reasoning", theReasoningFlag)
                               .put(ConnectionClosedCallback.class,(ConnectionClosedCallback) theConn -> {
                                    logout(aSubject);
                               });

                // the reasoner of the connection reasons with the schema asked for
                if (theReasoningFlag) {
                    // The reasoning schema is passed on only when reasoning is on, i.e. when a
                    // schema other than Schemas.NULL was asked for.
                    aContextBuilder.put(ConnectionContext.REASONING_SCHEMA.getName(), theOptions.get(ConnectionContext.REASONING_SCHEMA));
                }
            }
            else {
                // A connection for an existing transaction always needs write permission, plus
                // read permission when the caller demands it.
                Kernels.assertWritePerms(theDb);

                if (theMustHaveReadPerms) {
                    Kernels.assertReadPerms(theDb);
                }

                // The transaction id goes into the context under the UUID class key for the
                // database to pick up.
                aContextBuilder.put(UUID.class, theTxId);
            }

            // Both branches' checks run before this line, so a failed check never opens a
            // connection.
            aConn = aDb.openConnection(aContextBuilder.build());

            // This wrapper captures the thread's current subject, checks write permission on each
            // write, and attaches an execution monitor to each created query.
            aConn = new KernelDbConnection(aConn, theReasoningFlag, aQueryTimeout);

            if (mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_EVENT_ENABLED)) {
                // The notifying wrapper sits outermost, so security failures thrown by
                // KernelDbConnection's checks reach its propagateException and fire failure
                // events.
                aConn = new NotifyingDatabaseConnection(aConn);
            }

            return aConn;
        }
        catch (final Exception e) {
            // need to check to make sure we didn't fail because of security right here
            // as _all_ security failures get handled here
            if (mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_EVENT_ENABLED) && Kernels.isSecurityException(e)) {
                // A failure event fires only for security failures, and only when connection event
                // logging is on.
                mEventNotifier.notifyListeners(KernelEventType.ConnectionOpen, theDb, theTxId, KernelEvent.Flags.Failure);
            }

            try {
                // The failed request's subject is logged out and the security manager unbound from
                // the thread; errors from that are dropped so the original failure surfaces.
                logout();
            } catch (Exception e1) {
                // ignore since we're already dealing with another error.
            }
            
            // DrasatorException and UnknownTransactionException keep their types; any other
            // exception is wrapped.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            Throwables.propagateIfInstanceOf(e, UnknownTransactionException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Database getDatabase(final String dbName) {
        // Performs no permission check; the name must be in both the cache and the catalog or
        // UnknownDatabaseException is thrown.
        Preconditions.checkState(mInitialized, "Kernel must be initialized");

        return get(dbName);
    }

    /**
     * Builds a new index in theDir from the streams and copies the loader's namespaces into
     * theNamespaces. Setup runs under the read side of mShutdownLock so that shutdown, holding the
     * write side, either sees this load in mBulkLoads and cancels it or finishes before the load
     * begins; the load itself runs outside the lock.
     */
    private Index bulkLoad(File theDir, final PrintStream theReporter, final boolean theIgnoreFileErrorsFlag, final Metadata aIndexOptions, final Map<String, Namespace> theNamespaces, final List<RDFStream> theStreams) throws DrasatorException {
        // Taken before the shutdown check so a concurrent shutdown cannot slip in between the
        // check and the registration below.
        mShutdownLock.readLock().lock();

        BulkLoad aBulkLoad = null;
        RDFStreamProcessor aBulkLoader = null;
        Map<RDFStream, Exception> aErrors = Collections.emptyMap();
        IndexBulkLoader aLoader;

        try {
            // After shutdown has begun this fails with IllegalArgumentException before any loader
            // is created.
            Preconditions.checkArgument(!mIsShutdown.get(), "The Drasator kernel is shut down");

            // Pass through this option so the backend can use it for more effective optimization
            aIndexOptions.set(IndexOptions.BULK_LOADER_NAMED_GRAPHS, RDFStreams.hasContext(theStreams));
            aIndexOptions.set(IndexOptions.BULK_LOADER_ESTIMATED_SIZE, RDFStreams.estimatedCount(theStreams));

            try{
                // Creation failures are logged and wrapped; nothing needs cleaning up since the
                // loader does not exist yet.
                aLoader = mBulkLoaderFactory.createDiskIndexBulkLoader(theDir, aIndexOptions);
            }
            catch(Exception e){
                LOGGER.error("Unable to create loader for database.", e);

                throw new DrasatorException("Unable to create loader for database.", e);
            }

            final String aName = aIndexOptions.get(DatabaseOptions.NAME);

            if (!theStreams.isEmpty()) {
                theReporter.printf("Bulk loading data to new database %s.%n", aName);
            }

            // The default namespaces of the namespaces option are added to the loader before any
            // data is loaded.
            for (Namespace aNamespace : DatabaseOptions.NAMESPACES.getDefaultValue()) {
                aLoader.addNamespace(aNamespace.prefix(), aNamespace.iri());
            }

            // do the bulk load
            if (!theStreams.isEmpty()) {
                // A BulkLoad is registered only when there is data; with no streams an empty index
                // is built and nothing can be cancelled.
                aBulkLoader = DrasatorIndexLoader.loader(aLoader, theStreams);
                aBulkLoad = new BulkLoad(aName, aBulkLoader, aLoader);
                mBulkLoads.add(aBulkLoad);
            }
        }
        finally {
            // Released before processing, so long loads do not hold off shutdown, which can then
            // cancel them through mBulkLoads.
            mShutdownLock.readLock().unlock();
        }

        Index aIndex;
        try{
            if (aBulkLoader != null) {
                // processSilently collects parse failures per stream into a map instead of
                // throwing on the first one.
                aErrors = aBulkLoader.processSilently();
            }

            // Errors without the ignore flag cancel the loader and fail with one message listing
            // every failing stream.
            if (!aErrors.isEmpty() && !theIgnoreFileErrorsFlag) {
                aLoader.cancel();

                throw new DrasatorException(generateParseErrorMessage(aErrors));
            }
            else if (!aErrors.isEmpty()) {
                // With the ignore flag set, a cancellation recorded under the RDFStreams.EMPTY
                // key, such as one requested by BulkLoad.cancel during shutdown, still fails the
                // load.
                final Exception aRootException = aErrors.get(RDFStreams.EMPTY);

                if (aRootException instanceof RDFStreamProcessor.ProcessingCancelledException) {
                    aLoader.cancel();

                    throw new DrasatorException("Bulk load was cancelled: " + aRootException.getMessage());
                }
            }

            // Files that failed under the ignore flag are skipped and the index is built from what
            // loaded.
            aIndex = aLoader.build();

            // Namespaces declared in the loaded data are added to or replace the caller's map by
            // prefix.
            aLoader.getNamespaces().forEach(ns -> theNamespaces.put(ns.prefix(), ns));
        }
        catch(IndexException e){
            aLoader.cancel();
            throw new DrasatorException(e);
        }
        finally{
            // Removing a null entry, when no load was registered, leaves the list unchanged.
            mBulkLoads.remove(aBulkLoad);
            // closing the loader ends its "Database creation" process (its cancellation point), which would otherwise
            // keep every later exclusive operation on the database (drop, optimize, restore) waiting
            try {
                aLoader.close();
            }
            catch (Exception e) {
                LOGGER.warn("Failed to close the bulk loader of {}", aIndexOptions.get(DatabaseOptions.NAME), e);
            }
        }

        // Ignored parse errors are still reported to the caller through the reporter.
        if (aErrors.size() > 0) {
            theReporter.println(generateParseErrorMessage(aErrors));
        }

        return aIndex;
    }

    /**
     * Produces a header line followed by one line per failing stream; with two failing files the
     * message has three lines.
     */
    private String generateParseErrorMessage(final Map<RDFStream, Exception> theErrors) {
        return theErrors.entrySet().stream()
                .map(theEntry -> RDFStreams.formatParseException(theEntry.getKey(), theEntry.getValue()))
                .collect(Collectors.joining(System.lineSeparator(), "Errors were encountered during loading:" + System.lineSeparator(), ""));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createDatabase(Metadata theDbOptions) throws DrasatorException {
        // Creates an empty database: no files, and a contexts function that yields null for each
        // path.
        return createDatabase(theDbOptions, false, thePath -> null, new Path[0]);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createDatabase(Metadata theDbOptions, boolean theFilesCopied, final Function<Path, Resource> theContexts, final Path... theFiles) throws DrasatorException {
        // Creates the database's directory and index by bulk loading the given files, then adds
        // the catalog record and grants the creator's permissions, opens and registers the
        // database, and returns the report text. The flags below record which steps have happened
        // so the catch can undo only those, and the database directory is deleted on any failure.
        Preconditions.checkState(mInitialized, "Kernel must be initialized");

        final Subject aSubject = Kernels.assertAuthenticated();

        // The creation time is removed from the caller's options; the stored value is always set
        // to now further below.
        DateTime aStartTime = theDbOptions.remove(DatabaseOptions.CREATION_TIME);
        long time = aStartTime != null && aStartTime.getTime() != -1 ? aStartTime.getTime() : System.nanoTime();

        File dbDir = null;
        String aName = theDbOptions.get(DatabaseOptions.NAME);

        // Read and then removed so the ignore flag is not stored among the database's options.
        boolean aIgnoreFileErrors = theDbOptions.is(DatabaseOptions.IGNORE_BULK_LOAD_FILE_ERRORS);
        theDbOptions.remove(DatabaseOptions.IGNORE_BULK_LOAD_FILE_ERRORS);

        // The name is validated before anything touches the catalog or the disk.
        Kernels.assertValidName(aName);

        // we need to track this for exception handling
        boolean aNeedsPermissionDelete = false;
        boolean aNeedsCatalogDelete = false;
        Index aIndex = null;
        try {
            Kernels.assertCreatePerm();

            assertDbNotExists(aName);

            // The report goes both to the log and to aOut, whose contents become the return value.
            ByteArrayOutputStream aOut = new ByteArrayOutputStream();
            final PrintStream aReportOut = IoBuilder.forLogger(DrasatorKernel.class).buildPrintStream();
            PrintStream aReporter = new PrintStream(MultiOutputStream.create(aReportOut, aOut));

            // Splits the caller's options into index options, database options, unrecognized
            // options and options invalid at creation; the memory flag chooses which properties
            // count as index ones.
            PartitionedMetadata aPartitionedOptions = MetaProperties.partition(theDbOptions, MetaProperties.CREATABLE, IndexOptions.isMemory(theDbOptions));

            Metadata aIndexOptions = aPartitionedOptions.mIndexOptions;

            Options aConfigOptions = mConfiguration.asOptions();
            // Starting from the caller's database options, each parser option the caller left
            // unset but the server configuration sets is copied from the configuration. The
            // combiner is unused because the stream is sequential.
            Metadata aDbOptions = DatabaseOptions.PARSER_OPTIONS.entrySet()
                                                                .stream()
                                                                .reduce(aPartitionedOptions.mDatabaseOptions,
                                                                        (acc, entry) -> {
                                                                            final MetaProperty<?> aProp = (MetaProperty<?>) entry.getKey();
                                                                            final Option<?> aOpt = entry.getValue();
                                                                            if (!acc.contains(aProp) && aConfigOptions.contains(aOpt)) {
                                                                                return acc.set((MetaProperty<Object>) aProp, aConfigOptions.get((Option<Object>) aOpt));
                                                                            }
                                                                            return acc;
                                                                        },
                                                                        Metadata::setAll);

            // Strict parsing reaches the index from the database options, falling back to the
            // server configuration.
            aIndexOptions.set(DatabaseOptions.STRICT_PARSING, aDbOptions.get(DatabaseOptions.STRICT_PARSING, mConfiguration));

            // The index strategy is derived from the aggregate index setting of the database
            // options.
            aIndexOptions.set(IndexOptions.INDEX_STRATEGY, IndexStrategy.fromOptions(aDbOptions.get(IndexOptions.INDEXES_AGGREGATE)));

            if (!aPartitionedOptions.mUnrecognizedOptions.isEmpty()) {
                LOGGER.warn("Following options were not recognized: {}", aPartitionedOptions.mUnrecognizedOptions);
            }

            if (!aPartitionedOptions.mInvalidOptions.isEmpty()) {
                LOGGER.warn("Following options cannot be set at creation time and/or contradict with other options: {}", aPartitionedOptions.mInvalidOptions);
            }

            // Databases created here are persistent, so shutdown does not drop them as temporary.
            aDbOptions.set(IndexOptions.PERSIST, true);

            // Named graph security is left unset so that it falls back to the server configuration
            Metadata aDefaults = MetaProperties.defaults(MetaProperties.databaseProperties());
            aDefaults.remove(SecurityOptions.NAMED_GRAPH_SECURITY_ENABLED);
            // Defaults for database properties are combined with the explicit options, minus the
            // named graph security default removed above.
            aDbOptions = MetaProperties.combine(aDefaults, aDbOptions);
            aDbOptions.set(DatabaseOptions.CREATOR, aSubject.getPrincipal().toString());

            final DateTime aDateTime = DateTime.now();

            aDbOptions.set(DatabaseOptions.CREATION_TIME, aDateTime);

            // Set before the load so the catch below can delete whatever the load left on disk.
            dbDir = new File(mHome, aName);

            aIndexOptions.set(IndexLimit.KEY, mIndexLimit);

            Map<String, Namespace> aNamespaces = Maps.newHashMap();
            
            // Default namespaces derived from the options seed the map that the bulk load then
            // extends by prefix.
            Kernels.createDefaultNamespaces(aDbOptions).forEach(ns -> aNamespaces.put(ns.prefix(), ns));

            final List<RDFStream> aStreams = RDFStreams.forFiles(theFiles)
                                                       .config(DatabaseOptions.getParserConfig(aIndexOptions))
                                                       .contexts(theContexts)
                                                       .reporter(aReporter)
                                                       .ignoreFileErrors(aIgnoreFileErrors)
                                                       .build();

            // Streams share the reporter, so per-file progress and ignored parse errors go into
            // the returned text.
            aIndex = bulkLoad(dbDir, aReporter, aIgnoreFileErrors, aIndexOptions, aNamespaces, aStreams);

            aDbOptions.set(DatabaseOptions.NAMESPACES, ImmutableSet.copyOf(aNamespaces.values()));

            // Keeps only properties stored in the index or the catalog; any other kind is dropped
            // before the record is built.
            Iterables.removeIf(aDbOptions, theOption -> {
                final MetaProperty<?> aOption = (MetaProperty<?>) theOption;
                return !aOption.isIndex() && !aOption.isDatabase();
            });

            final IndexInfo aInfo = IndexInfo.create(aDbOptions);

            try {

                // The license count is checked only after loading; if it fails, the catch below
                // closes the index and deletes the directory.
                assertDbCountLimit();

                // Each flag is set right after its step succeeds, so the catch undoes only what
                // actually happened.
                mSystemInfo.add(aInfo);
                aNeedsCatalogDelete = true;

                dbPermissions(aName, true);

                // need to report errors and remove permissions from now on
                aNeedsPermissionDelete = true;
            }
            catch (final DrasatorException e) {
                throw new DrasatorException("Failed to create database", e);
            }

            // The index built above is wrapped into a Database and initialized; the catalog record
            // must already exist because the database reads its options through it.
            Database aDb = createDatabase(aName, aIndex);

            registerDatabase(aDb);

            time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - time);

            // if we loaded some data, then we want to presume that we probably want to report it
            // and since the reporter is attached to the bulk load for progress and such, if that
            // run happened, then we need to report it
            if (!aStreams.isEmpty()) {
                long size = aIndex.size();
                // Time is in milliseconds, so triples per millisecond equals thousands per second:
                // 2,000,000 triples in 4,000 ms prints 500.0K triples/sec. A zero time prints 0.
                float tps = time == 0 ? 0 : (float) size / (float) time;
                aReporter.printf("Loaded %,d triples to %s from %,d file(s) in %s @ %1.1fK triples/sec.%n",
                                 size, aName, aStreams.size(), DurationFormat.LONG.format(time), tps);
            }

            aReporter.println(String.format("Successfully created database '%s'.", aName));

            // Creation events go to extensions first, then to listeners.
            final KernelEvent aEvent = Kernels.event(KernelEventType.CreateDatabase).db(aName).create();

            mEventNotifier.notifyExtensions(aEvent);
            mEventNotifier.notifyListeners(aEvent);

            // The buffer decoded as UTF-8 is the text the reporter printed.
            return new String(aOut.toByteArray(), Charsets.UTF_8);
        }
        catch (final Exception e) {
            // Permissions are revoked, and the catalog record deleted, only once they have been
            // granted and added. Failures before that point leave neither behind.
            if (aNeedsPermissionDelete) {
                dbPermissions(aName, false);
            }
            if (aNeedsCatalogDelete) {
                mSystemInfo.delete(aName);
            }

            // The index is closed before its directory is deleted below; a close failure is only
            // logged.
            if (aIndex != null) {
                try {
                    aIndex.close();
                }
                catch (Exception e1) {
                    LOGGER.warn("Failed to close the index of {}", aName, e1);
                }
            }

            if (Kernels.isSecurityException(e)) {
                mEventNotifier.notifyListeners(KernelEventType.CreateDatabase, aName, null, KernelEvent.Flags.Failure);
            }

            // Deleting the directory also removes files from a load that failed before any catalog
            // change.
            if (dbDir != null) {
                try{
                    Files2.deleteRecursively(dbDir.toPath());
                }
                catch(IOException e1){
                    LOGGER.warn("Unable to delete database directory "+dbDir+". It should be deleted manually.", e1);
                }
            }

            // DrasatorException keeps its type; other exceptions are rethrown by
            // Throwables.propagate, wrapped when checked.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void registerListener(final KernelEventListener theListener) {
        mEventNotifier.register(theListener);
    }

    @Override
    public void registerDatabaseEventListener(final String theDb, Object theListener) {
        // get() throws UnknownDatabaseException for a name not cached or not in the catalog.
        Database aDatabase = get(theDb);
        aDatabase.register(theListener);
    }

    private void assertDbCountLimit() throws DrasatorException {
        // Example: with a limit of 5 and 5 catalog records, the next creation or restore fails.
        if (mSystemInfo.size() >= mDatabaseCountLimit) {
            throw new DrasatorLicenseException("Number of databases exceeds the limit allowed by the license: " + mDatabaseCountLimit);
        }
    }

    private void assertOpenConnectionLimit(final Database theDatabase) throws DrasatorLicenseException {
        // We are looking at a read-only connection, so lets see if there are too many open connections
        final int aOpenConnectionsCount =  theDatabase.getOpenConnectionCount();
        // Example: with a limit of 10 and 10 open connections, the eleventh connection without a
        // transaction fails.
        if (aOpenConnectionsCount >= mOpenConnectionLimit) {
            throw new DrasatorLicenseException("Number of open connections exceeds the limit allowed by the license: " + mOpenConnectionLimit);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String repair(final String theName) throws DrasatorException {
        // Needs execute permission on database administration and an offline database. A repaired
        // database is reopened from disk and replaces the cached one.
        try {
            Preconditions.checkState(mInitialized, "Kernel must be initialized");

            Kernels.assertAuthenticated();

            ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theName);

            Database aDb = get(theName);

            // The ONLINE flag in the catalog decides, not the database's own state.
            assertOffline(theName);

            boolean isRepaired = aDb.repair();

            mEventNotifier.notifyListeners(KernelEventType.Repair, theName);

            // The Repair event fires before this branch, whether or not a repair was needed.
            if (isRepaired) {
                aDb = openDatabase(theName);
                registerDatabase(aDb);
            }

            return isRepaired ? String.format("%s was successfully repaired.", theName)
                              : String.format("%s did not need a repair.", theName);
        }
        catch (final DatabaseException e) {
            LOGGER.debug("Repair error", e);
            throw new DrasatorException("Database repair failed", e);
        }
        catch (final DrasatorException e) {
            if (Kernels.isSecurityException(e)) {
                mEventNotifier.notifyListeners(KernelEventType.Repair, theName, null, KernelEvent.Flags.Failure);
            }
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String backup(final String theDb) throws DrasatorException {
        // The configured backup location wins; otherwise the backup directory under the home is
        // turned into a file URI and handled by the URL overload.
        String backupLocation = mConfiguration.get(DrasatorConfiguration.BACKUP_LOCATION);

        if (backupLocation == null) {
            File aLocation = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(DrasatorConfiguration.BACKUP_DIR));
            backupLocation = aLocation.toURI().toString();
        }

        return backup(theDb, backupLocation);
    }

    private String backupByS3(final String theDb, java.net.URI theUrl) throws DrasatorException {

        S3BackupInfo s3Info = new S3BackupInfo(theUrl);

        String aPath = s3Info.getPath();

        String aBucket = s3Info.getBucket();

        if (aBucket != null &&  !aBucket.equals("")) {
            // The database name is URL-encoded into the key: path "backups" and database "my db"
            // give "backups/my+db".
            String aKeyPathPrefix = aPath + "/" + URLEncoder.encode(theDb);
            S3BackupSink aBackupSink = new S3BackupSink(s3Info, aKeyPathPrefix, new ObjectMetadata());
            Stopwatch aStopwatch = Stopwatch.createStarted();
            backup(theDb, aBackupSink);
            aStopwatch.stop();
            return String.format("aS3Url %s saved to bucket %s and key %s in %s", theDb, aBucket, aKeyPathPrefix, DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
        } else {
            throw new DrasatorException("A bucket for backup must be set");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String backup(final String theDb, final String theUrl) throws DrasatorException {
        try {
            // A string that is not a valid URI, such as a path with an unescaped space, raises
            // URISyntaxException and is reported as an invalid location.
            java.net.URI aUrl = new java.net.URI(theUrl);
            String aScheme = aUrl.getScheme();
            String aPath = aUrl.getPath();

            // The S3 scheme goes to the S3 sink; no scheme or "file" means a local path; any other
            // scheme is rejected.
            if (S3Backup.SCHEME.equalsIgnoreCase(aScheme)) {
                return backupByS3(theDb,aUrl);
            } else if (aScheme == null || "file".equalsIgnoreCase(aScheme)) {
                // Only the URI path is used, so "file:/srv/bk" and "/srv/bk" name the same
                // directory.
                Path aFileBackup = Paths.get(aPath);
                createIfNotExists(aFileBackup);
                return backup(theDb, aFileBackup.toFile());
            } else {
                throw new DrasatorException(String.format("That scheme %s is not supported for backups", aScheme));
            }

        } catch (URISyntaxException aEx) {
            LOGGER.error("The backup location directory is not valid", aEx);
            throw new DrasatorException("The backup location directory is not valid", aEx);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String backup(final String theDb, final File theLocation) throws DrasatorException {
        Preconditions.checkState(mInitialized, "Kernel must be initialized");
        Preconditions.checkNotNull(theDb, "Database must be specified");

        Kernels.assertAuthenticated();
        // Backing up needs read permission on the database.
        ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, theDb);

        final Path aLocation;
        // With no location, the configured backup location is used as a plain file path, else the
        // backup directory under the home.
        if (theLocation == null) {

            String backupLocation = mConfiguration.get(DrasatorConfiguration.BACKUP_LOCATION);

            if (backupLocation == null) {
                aLocation = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(DrasatorConfiguration.BACKUP_DIR)).toPath();
            }
            else {
                aLocation = new File(backupLocation).toPath();
            }
        }
        else {
            aLocation = theLocation.toPath();
        }

        // check dir
        createIfNotExists(aLocation);

        // Fails with IllegalArgumentException when the location exists but is a file.
        Preconditions.checkArgument(Files.isDirectory(aLocation), "Backup location must be a directory");

        // Layout is location/database/date, one folder per backup.
        final Path aRoot = aLocation.resolve(theDb);
        String aDate = Dates.date(new Date());
        Path aLogBk = aRoot.resolve(aDate);

        int aCount = 0;
        // An existing date folder gets a numbered suffix: if "date" and "date.0" exist, the backup
        // goes into "date.1".
        while (Files.exists(aLogBk)) {
            aLogBk = aRoot.resolve(aDate + "." + aCount++);
        }

        final Path aBackupDir = aLogBk;

        createIfNotExists(aBackupDir);

        try {
            Backup.BackupSink aBackupSink = Backups.toDirectory(aBackupDir.toFile());
            Stopwatch aStopwatch = Stopwatch.createStarted();
            backup(theDb, aBackupSink);
            aStopwatch.stop();
            mEventNotifier.notifyListeners(KernelEventType.Backup, theDb, aBackupDir.toFile());
            return String.format("Backup of %s saved to %s in %s", theDb, aBackupDir, DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
        }
        catch(IOException e){
            throw new DrasatorException(e);
        }
    }

    /**
     * Creates missing parents too; an existing path is left as it is, even when it is a file.
     */
    private static void createIfNotExists(Path theLocation) {
        if(Files.notExists(theLocation)) {
            try {
                Files.createDirectories(theLocation);
            } catch (IOException theE) {
                throw new DrasatorException(String.format("Backup directory %s does not exist and could not be created, backup cannot be performed", theLocation), theE);
            }

        }
    }

    @Override
    public Backup backup(final String theDb, Backup.BackupSink theBackupSink) throws DrasatorException {
        try {
            Preconditions.checkState(mInitialized, "Kernel must be initialized");
            // The name "system" backs up only the catalog; any other name backs up the database
            // data and then its catalog options.
            if (theDb.equals("system")) {
                mSystemInfo.backup(theBackupSink);
            } else {
                get(theDb).backup(theBackupSink);
                // The catalog options go into the BACKUP_CATALOG_INFO entry so a restore can
                // recreate the record, including the name and creator.
                IndexInfo aInfo = mSystemInfo.getInfo(theDb);
                Backups.backup(aInfo.getOptions(), theBackupSink.get(BACKUP_CATALOG_INFO));
            }
            // Permission checks are left to the callers; backup(String, File) and copy check read
            // permission before reaching here.
            return theBackupSink.createBackup();
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public String backupAll(final File theLocation) throws DrasatorException {
        // Backs up the whole home through the native storage into theLocation.
        Preconditions.checkState(mInitialized, "Kernel must be initialized");
        // An existing directory is emptied first, so the location must be dedicated to this
        // backup.
        ensureDirectory(theLocation);
        Stopwatch aStopwatch = Stopwatch.createStarted();
        String aBackupDir = theLocation.getAbsolutePath();
        // the target directory was emptied above: keep only this backup in it
        RocksBackUp.backUp(mStorageKernel, mHome.getAbsolutePath(), mDataDir, aBackupDir, 1, NativeProgressListener.NONE);
        aStopwatch.stop();
        mEventNotifier.notifyListeners(KernelEventType.Backup, "All databases", aBackupDir);
        return String.format("Backup of DrasaTor dataBase saved to %s in %s", theLocation.getAbsolutePath(), DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
    }

    @Override
    public Backup backupAll(final Backup.BackupSink theBackupSink) throws DrasatorException {
        Preconditions.checkState(mInitialized, "Kernel must be initialized");
        // Unlike backupAll(File), the sink's target directory is not emptied before the native
        // backup writes into it.
        File aTargetDir = theBackupSink.getTarget();
        RocksBackUp.backUp(mStorageKernel, mHome.getAbsolutePath(), mDataDir, aTargetDir.getAbsolutePath(), 1, NativeProgressListener.NONE);
        try {
            return theBackupSink.createBackup();
        } catch (IOException e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String restore(final String theBackupLocation, final boolean theOverwrite, final String theName) throws DrasatorException {
        Preconditions.checkState(mInitialized, "Kernel must be initialized");
        Preconditions.checkNotNull(theBackupLocation, "Backup location must be specified");

        Kernels.assertAuthenticated();

        Kernels.assertCreatePerm();

        try {
            // Loads the backup from a location string; a missing location is reported by name.
            Backup aBackup = Backups.backupFromLocation(theBackupLocation, mConfiguration);
            return restore(aBackup, theOverwrite, theName, false);
        } catch (FileNotFoundException aNotFound) {
           throw new DrasatorException(String.format("The backup location %s does not exist", theBackupLocation));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String restore(final File theBackupDir, final boolean theOverwrite, final String theName) throws DrasatorException {

        Preconditions.checkState(mInitialized, "Kernel must be initialized");
        Preconditions.checkNotNull(theBackupDir, "Backup location must be specified");

        try {
            Kernels.assertAuthenticated();

            Kernels.assertCreatePerm();

           // The permission checks above also run again inside restore(Backup, ...) and
           // internalRestore.
           return restore(Backups.fromDirectory(theBackupDir), theOverwrite, theName, false);

        } catch (FileNotFoundException e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * Both caches of each realm are cleared so that permissions restored with the catalog take
     * effect without a restart. Caches of a plain CachingRealm are looked up under names built
     * from the realm's class name. A failed refresh is only logged.
     */
    private void invalidateSecurityCaches() {
        // AuthorizingRealm extends AuthenticatingRealm in Shiro, so it is tested first to clear
        // both of its caches; the later branches catch realms with fewer caches.
        if (mSecurityManager instanceof RealmSecurityManager) {
            final Collection<Realm> aRealms = ((RealmSecurityManager) mSecurityManager).getRealms();
            for (final Realm aRealm : aRealms) {
                if (aRealm instanceof AuthorizingRealm) {
                    final Cache aAuthzCache = ((AuthorizingRealm) aRealm).getAuthorizationCache();
                    if (aAuthzCache != null) {
                        aAuthzCache.clear();
                    }
                    final Cache aAuthcCache = ((AuthorizingRealm) aRealm).getAuthenticationCache();
                    if (aAuthcCache != null) {
                        aAuthcCache.clear();
                    }
                }
                else if (aRealm instanceof AuthenticatingRealm) {
                    // An authenticating realm has no authorization cache of its own.
                    final Cache aAuthcCache = ((AuthenticatingRealm) aRealm).getAuthenticationCache();
                    if (aAuthcCache != null) {
                        aAuthcCache.clear();
                    }
                }
                else if (aRealm instanceof CachingRealm) {
                    // A realm with only a cache manager has its caches looked up by the realm
                    // class name plus ".authorizationCache" or ".authenticationCache"; missing
                    // caches are skipped.
                    CacheManager aCacheManager = ((CachingRealm) aRealm).getCacheManager();
                    Cache aAuthzCache = aCacheManager.getCache(aRealm.getClass().getName() +
                            ".authorizationCache");
                    Cache aAuthcCache = aCacheManager.getCache(aRealm.getClass().getName() +
                            ".authenticationCache");
                    if (aAuthcCache != null) {
                        aAuthcCache.clear();
                    }
                    if (aAuthzCache != null) {
                        aAuthzCache.clear();
                    }
                }
            }
        }

        // Refreshing reloads the security manager's own data; a failure is logged without its
        // exception.
        if (mSecuredSecurityManager instanceof Refreshable) {
            try {
                ((Refreshable) mSecuredSecurityManager).refresh();
            } catch (SecurityManagerException e) {
                LOGGER.error("There was an error while refreshing the security information");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String restore(final Backup theBackup, final boolean theOverwrite, final String theName, final boolean theKeepOriginalCreator) throws DrasatorException {
        Preconditions.checkState(mInitialized, "Kernel must be initialized");
        // The authenticated subject is captured before the restore, which may bind a different
        // one.
        final Subject aSubject = Kernels.assertAuthenticated();

        try {
            // A database restore needs create permission; a "system" restore skips that check,
            // which only the database branch of internalRestore performs.
            return internalRestore(theBackup, theOverwrite, theName, theKeepOriginalCreator);
        } finally {
            // Rebind to the old subject in case we restored and kept the creator, whereas the subject may have changed to
            // be the superuser depending on the user who performed the backup and whether or not they were a superuser.
            if (theKeepOriginalCreator) {
                ThreadContext.bind(aSubject);
            }
        }
    }

    private String restoreSystemDatabase(final IndexBackup theBackup) {
        try {
            // The catalog is replaced first; databases are then closed and reopened from the
            // restored catalog.
            final String aResult = mSystemInfo.restore(theBackup);

            // Closed databases stay in the cache; initDatabases replaces entries by name, and
            // get() drops any whose name the restored catalog lacks.
            closeDatabases();

            // Any database that fails to reopen makes the system restore fail, after the catalog
            // has already been replaced.
            final List<String> aDbsFailedToInit = initDatabases();

            if (!aDbsFailedToInit.isEmpty()) {
                throw new IllegalStateException("One or more databases couldn't be initialized while restoring the system index.");
            }

            return aResult;
        }
        finally {
            // Runs even on failure, so permissions restored with the catalog take effect either
            // way.
            invalidateSecurityCaches();
        }
    }

    /**
     * External clients should only interact with restore, which ensures the necessary permissions are checked.
     */
    protected String internalRestore(final Backup theBackup,
                                     final boolean theOverwrite,
                                     final String theName,
                                     final boolean theKeepOriginalCreator) throws DrasatorException {
        // The target name "system" restores the catalog; any other name restores one database.
        if ("system".equals(theName)) {
            // This is a restore of the system index
            try {
                return restoreSystemDatabase(new DefaultIndexBackup(theBackup));
            }
            catch (Exception e) {
                throw new DrasatorException(e);
            }
        }

        // This is a database restore
        Kernels.assertCreatePerm();

        // Checked before any overwrite drop, so an overwriting restore fails at the limit even
        // though the record count would not grow.
        assertDbCountLimit();

        try {
            Stopwatch aStopwatch = Stopwatch.createStarted();

            // The backed-up catalog options carry the database's original name and creator.
            Metadata aSysCatData = Backups.restore(theBackup.get(BACKUP_CATALOG_INFO));

            String aDbName = aSysCatData.get(DatabaseOptions.NAME);
            // Binding a superuser named after the original creator lets the restore act with full
            // rights under that creator's name; restore() rebinds the caller afterwards.
            if (theKeepOriginalCreator) {
                String aOriginalCreator = aSysCatData.get(DatabaseOptions.CREATOR);

                // If we are preserving the creator, we must become them for the duration of the restore operation, as we
                // must have full create and permission delete rights.
                ThreadContext.bind(ShiroUtils.createSuperUser(mSecurityManager, aOriginalCreator));
            }
            // A new name replaces the one in the backup and must not exist, even when overwriting
            // is requested.
            if (theName != null) {
                aDbName = theName;
                aSysCatData.set(DatabaseOptions.NAME, theName);
                assertDbNotExists(theName);
            }

            File aDbDir = new File(mHome, aDbName);

            Kernels.assertValidName(aDbName);

            // Without overwrite the target must not exist; with overwrite an existing record is
            // dropped next.
            if (!theOverwrite) {
                assertDbNotExists(aDbName);
            }

            ByteArrayOutputStream aOut = new ByteArrayOutputStream();
            final PrintStream aPrintOut = new PrintStream(MultiOutputStream.create(IoBuilder.forLogger(DrasatorKernel.class).buildPrintStream(), aOut));

            // remove the previous database record if there was one
            if (theOverwrite && mSystemInfo.list()
                                           .contains(aDbName)) {
                internalDrop(aDbName, true);
            }

            // put in the system catalog first
            mSystemInfo.add(IndexInfo.create(aSysCatData));
            
            Database aDb;

            try {
                // The catalog record is added just above because the factory reads the database's
                // options through it.
                aDb = mDatabaseFactory.restore(new SystemInfoConnectableMetadata(mSystemInfo, aDbName), mHome, theBackup);
                // The name is set on the database again, since the backup may carry the database
                // under another name.
                aDb.setOptions(Metadata.create().set(DatabaseOptions.NAME, aDbName));
            }
            catch (final Exception e) {
                // A failed restore removes the catalog record it added, so no orphan record
                // remains.
                mSystemInfo.delete(aDbName);

                Throwables.propagateIfInstanceOf(e, DatabaseException.class);
                Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);

                throw new DrasatorException(e);
            }

            // Permissions go to the current user, unless the creator is kept, in which case no
            // permissions are granted here.
            if (!theKeepOriginalCreator) {
                dbPermissions(aDbName, true);
            }

            // The restored database is cached and subscribed, then announced as a created
            // database.
            registerDatabase(aDb);

            final KernelEvent aEvent = Kernels.event(KernelEventType.CreateDatabase).db(aDbName).create();

            mEventNotifier.notifyExtensions(aEvent);
            mEventNotifier.notifyListeners(aEvent);
            aStopwatch.stop();

            aPrintOut.format("Successfully restored database '%s' from %s in %s.\n", aDbName, theBackup, DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));

            return new String(aOut.toByteArray(), Charsets.UTF_8);
        }
        catch (final IOException | DatabaseConsistencyException | DatabaseException e) {
            LOGGER.error("Failed to restore", e);
            throw new DrasatorException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String restoreAll(final File theBackupDir) throws DrasatorException {
        Preconditions.checkState(mInitialized, "Kernel must be initialized");

        if (!theBackupDir.exists()) {
            throw new DrasatorException("Directory " + theBackupDir.getAbsolutePath() + " does not exists");
        }
        if (!theBackupDir.isDirectory()) {
            throw new DrasatorException("File " + theBackupDir.getAbsolutePath() + " is not a directory");
        }

        Stopwatch aStopwatch = Stopwatch.createStarted();

        String aBackupDir = theBackupDir.getAbsolutePath();
        // Restores the native whole-home backup into the home and data directories, without
        // reopening databases or reloading the catalog here.
        RocksBackUp.restore(aBackupDir, mHome.getAbsolutePath(), mDataDir);
        aStopwatch.stop();
        mEventNotifier.notifyListeners(KernelEventType.Backup, "All databases", aBackupDir);
        return String.format("Backup of DrasaTor dataBase saved to %s in %s", mDataDir, DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
    }

    private void ensureDirectory(File theBackupDir) {
        // An existing directory is emptied, so anything else stored in it is lost.
        if (theBackupDir.exists()) {
            if (!theBackupDir.isDirectory()) {
                throw new DrasatorException("File " + theBackupDir.getAbsolutePath() + " exists and is not a directory");
            }
            try {
                // Emptying rather than replacing keeps the directory itself, and so its path and
                // permissions.
                Files2.deleteDirectoryContents(theBackupDir.toPath());
            } catch (IOException e) {
                throw new DrasatorException(e);

            }
        } else {
            try{
                Files.createDirectories(theBackupDir.toPath());
            }
            catch(IOException theE){
                throw new DrasatorException("Can't create directory " + theBackupDir.getAbsolutePath(), theE);
            }
        }
    }

    @Override
    public void migrate(File theOldHomeDir) throws DrasatorException {
        // Migration requires an empty catalog, since the old catalog replaces it at the end.
        if (mSystemInfo.size() > 0) {
            throw new DrasatorException("Can only migrate to an empty home directory");
        }
        File aOldSysDir = new File(theOldHomeDir, "system");

        // The old home is locked too, so no kernel can run on it during migration.
        KernelLock aLock = InterProcessLocks.forKernel(theOldHomeDir);
        try {
            aLock.tryLock();
            // The old catalog's index.metadata records the format version; format 4 and later need
            // no migration.
            long aIndexFormatVersion = IndexMetadata.read(new File(aOldSysDir, "index.metadata").toPath())
                    .getIndexFormatVersion();
            if (aIndexFormatVersion >= 4L) {
                throw new DrasatorException(
                        "This home directory is using the latest index format and does not require migration");
            }
            // The old catalog is read without upgrade; statements with RDFS.LABEL in the catalog
            // context carry the database names as their objects.
            try (Index aOldSysIndex = readWithoutUpgrade(aOldSysDir);
                 IndexConnection aConn = aOldSysIndex.openConnection();
                 IndexReader aReader = aConn.getReader();
                 CloseableIterator<Statement> aDbs = Indexes.statements(aReader, null, RDFS.LABEL, null, RdfSystemInfo.SystemVocab.CATALOG)) {
                int i = 0;
                while (aDbs.hasNext()) {
                    // Each name maps to the directory of the same name in the old and new homes.
                    String aDb = Value.lex(aDbs.next()
                            .object());
                    LOGGER.info("Migrating database {}: {}", ++i, aDb);
                    File aDbDir = new File(theOldHomeDir, aDb);
                    File aNewDbDir = new File(mHome, aDb);
                    migrateIndex(aDb, aDbDir, aNewDbDir);
                }
                LOGGER.info("Migrating system database");

                // The old catalog is restored last, which also reopens the migrated databases; a
                // database that failed to migrate makes this step fail.
                restoreSystemDatabase(new MigrationSource(aOldSysIndex));
            }
        }
        catch (Exception e) {
            // Unchecked exceptions, DrasatorException among them, pass unchanged; checked ones are
            // wrapped.
            Throwables.throwIfUnchecked(e);
            throw new DrasatorException(e);
        }
        finally {
            // Released even when migration fails part way.
            aLock.unlock();
        }
    }

    private void migrateIndex(String theDb, File theInputDir, File theOutputDir) {
        // A failure of one database is only logged, so migration goes on with the next.
        try (Index aIndex = readWithoutUpgrade(theInputDir)) {
            mIndexIO.restore(new MigrationSource(aIndex), theOutputDir);
        }
        catch (Exception e) {
            LOGGER.error("Failed to migrate database " + theDb, e);
        }
    }

    private Index readWithoutUpgrade(File theInputDir) throws IOException, IndexException {
        // Turning off the upgrade requirement lets an index in an obsolete format be opened for
        // reading.
        return mIndexIO.read(theInputDir,
                Options.create().set(IndexIO.OBSOLETE_INDEX_REQUIRES_UPGRADE, false));

    }

    private void dbPermissions(final String theDatabaseName, boolean theGrant) throws DrasatorException {
        // make sure all the permissions are created with the authenticated user as the owner
        // also since this for a user who may not have rights to manage the user permissions directly
        // this needs to be done with a super user
        try {
            // The name is read before switching to the superuser, so granted permissions go to the
            // caller, not to the superuser.
            String aUser = ShiroUtils.getAuthenticatedUsername();

            // The work runs as a superuser because the caller may lack rights to manage
            // permissions.
            ShiroUtils.createSuperUser(mSecurityManager).execute(() -> {
                if (! theGrant) {
                    // Revoking deletes one permission built from the "*" subject, all actions, all
                    // resource types and the name followed by a backslash; which grants that
                    // reaches is up to the security manager.
                    mSecuredSecurityManager.deletePermission(Permissions.create("*", ActionType.ALL, CoreResourceType.ALL, theDatabaseName + '\\'));
                }
                else {
                    // Granting creates one all-actions permission for the user on the database,
                    // its named graphs, and each resource type that is a DatabaseResourceType.
                    Stream<Permission> aPermissions =
                            Stream.concat(Stream.of(CoreResourceType.DATABASE, CoreResourceType.NAMED_GRAPH),
                                          Streams.stream(SecurityResourceTypes.types()).filter(t -> t instanceof DatabaseResourceType))
                                  .map(theResourceType -> Permissions.create(aUser, ActionType.ALL, CoreResourceType.USER, theResourceType, theDatabaseName));

                    mSecuredSecurityManager.addPermissions(aPermissions);
                }

                return null;
            });
        }
        catch (final ExecutionException e) {
            // The superuser execution wraps failures, so the cause is unwrapped to keep
            // DrasatorException types intact.
            Throwables.propagateIfInstanceOf(e.getCause(), DrasatorException.class);

            // Other causes are wrapped with the execution exception as cause.
            throw new DrasatorException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logout() {
        // logout of the security manager
        if (SecurityUtils.getSubject().isAuthenticated()) {
            SecurityUtils.getSubject().logout();
        }

        // The security manager is unbound even when no subject was authenticated.
        ThreadContext.unbindSecurityManager();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> currentStatus(final boolean theIncludeDbStatus) {
        // Database metrics are left out unless asked for; both time units are seconds.
        return Metrics.toMap(mMetrics,
                             (theName, theMetric) -> theIncludeDbStatus || !Metrics.Naming.isDatabaseMetric(theName),
                             TimeUnit.SECONDS, TimeUnit.SECONDS);
    }

    public void logout(final Subject theSubject) {
        // Used for subjects captured earlier, such as the one a connection was opened with, rather
        // than the one on the thread.
        if (theSubject.isAuthenticated()) {
            theSubject.logout();
        }

        ThreadContext.unbindSecurityManager();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drop(final String theName) throws DrasatorException {
        internalDrop(theName, false);
    }

    /**
     * Dropping runs in this order: checks, events, removal from the cache, permission revocation,
     * catalog deletion, killing the database's queries, closing, dropping and deleting the
     * directory. With force, the database need not be cached, as when a restore overwrites a
     * record.
     */
    private void internalDrop(final String theName, boolean force) throws DrasatorException {
        try {
            Preconditions.checkState(mInitialized, "Kernel must be initialized");

            Kernels.assertAuthenticated();

            Kernels.assertValidName(theName);

            // invoked internally during a backup restore where the db is not present to begin with
            if(!force) {
                // Without force, the name must be both cached and in the catalog.
                assertDbExists(theName);
            }

            ShiroUtils.require(ActionType.DELETE, CoreResourceType.DATABASE, theName);

            // Events go out before anything is removed.
            final KernelEvent aEvent = Kernels.event(KernelEventType.DropDatabase).db(theName).create();

            mEventNotifier.notifyExtensions(aEvent);
            mEventNotifier.notifyListeners(aEvent);

            // Removed from the cache first, so get() fails for this name from here on.
            Database aDb = mDbCache.remove(theName);

            // Permissions are revoked before the catalog record is deleted.
            dbPermissions(theName, false);

            // A false result from the catalog stops the drop with the database already out of the
            // cache.
            if (!mSystemInfo.delete(theName)) {
                throw new DrasatorException(String.format("There was an unspecified error while attempting to delete database '%s'", theName));
            }

            // go through all the running queries and kill the ones belonging to the database.
            // This is done as a super user.
            ShiroUtils.createSuperUser(mSecurityManager).execute(() -> {
                // Queries are killed as a superuser so queries of every user on this database are
                // found and killed.
                Streams.forEachChecked(getAllQueries().stream()
                                                      .filter(theInfo -> theInfo.getDB()
                                                                                .equals(theName)),
                                                     theQuery -> killQuery(theQuery.getID()));
                return null;
            });

            // close the database before dropping its files
            if (aDb != null) {
                // Closed before drop so the database's files are released before its data and
                // directory are removed.
                aDb.close();
            }

            System.gc();

            if (aDb != null) {
                // A database that was not cached is only deleted from disk below.
                aDb.drop();
            }

            if (!FileUtils.deleteQuietly(new File(mHome, theName))) {
                throw new DrasatorException("Database successfully dropped from the system, but Drasator was unable to delete some or all database files from the disk.  " +
                        "You may safely remove these files without affecting Drasator.");
            }
        }
        catch (final DrasatorException e) {
            if (Kernels.isSecurityException(e)) {
                mEventNotifier.notifyListeners(KernelEventType.DropDatabase, theName, null, KernelEvent.Flags.Failure);
            }
            throw e;
        }
        catch(final Throwable e){
            // Any non-Drasator error is wrapped with the database name.
            throw new DrasatorException(String.format("There was an error while deleting '%s'", theName), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void optimize(final String theName, final Metadata theOptions) throws DrasatorException {
        try {
            Preconditions.checkState(mInitialized, "Kernel must be initialized");

            Kernels.assertAuthenticated();

            ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theName);

            final Database aDb = get(theName);

            // The monitor writes into aOutput, which is logged as one message after optimizing.
            final ByteArrayOutputStream aOutput = new ByteArrayOutputStream();

            final ProgressMonitor aPM = ProgressMonitor.minimal("Optimizing database", aOutput);

            try {
                aDb.optimize(theOptions);
            }
            finally {
                // Stopped even when optimizing fails, so the monitor does not keep running.
                aPM.stop();
            }

            // The progress text is logged only on success, since a failure propagates first.
            LOGGER.info(new String(aOutput.toByteArray(), Charsets.UTF_8));

            mEventNotifier.notifyListeners(KernelEventType.Optimize, theName);
        }
        catch (final DrasatorException e) {
            if (Kernels.isSecurityException(e)) {
                mEventNotifier.notifyListeners(KernelEventType.Optimize, theName, null, KernelEvent.Flags.Failure);
            }
            throw e;
        }
    }

    /**
     * Startup runs as a superuser: open every cataloged database, collect failures, apply metadata
     * upgrades, restore matching databases from backups if configured, install modules, then
     * notify Startup. The thread bindings are removed at the end, success or not.
     */
    private void start() throws DrasatorException {
        ThreadContext.bind(mSecurityManager);
        // The superuser subject lets catalog, permission and restore work run without the caller's
        // rights.
        ThreadContext.bind(ShiroUtils.createSuperUser(mSecurityManager));

        try {
            LOGGER.info("Initializing Drasator");

            // Databases that failed to open are returned by name; an obsolete format aborts
            // startup instead.
            List<String> aFailedDbList = initDatabases();
            List<String> aToRestoreDbList = new ArrayList<>();

            // With auto restore of failures on, each failed name becomes a pattern to restore.
            if (mConfiguration.get(DrasatorConfiguration.AUTO_RESTORE_FAILURES)) {
                aToRestoreDbList.addAll(aFailedDbList);
            }

            // Applied after opening, since set() reaches databases through the cache for index
            // options.
            upgradeIndexMetadata();

            String aDbToRestoreListStr = mConfiguration.get(DrasatorConfiguration.AUTO_RESTORE_DB);
            String aBackupLocation = mConfiguration.get(DrasatorConfiguration.BACKUP_LOCATION);

            if (aDbToRestoreListStr != null) {
                // The setting is a comma-separated list of regular expressions matched against the
                // names of databases in the backup repository.
                String[] aDbToRestoreList = aDbToRestoreListStr.split(",");
                aToRestoreDbList.addAll(Arrays.asList(aDbToRestoreList));
            }

            if (!aToRestoreDbList.isEmpty()) {
                // Without a backup location, nothing is restored and a warning names both
                // settings.
                if (aBackupLocation == null) {
                    LOGGER.warn("{} is set but {} is not specified.", "backup.autorestore.dbnames", "backup.location");
                } else {
                    BackupRepository aBackupRepo = Backups.repositoryFromUrl(aBackupLocation, mConfiguration);

                    for (String aExistingDb : aBackupRepo.databases()) {
                        for (String aDbRestoreRegEx : aToRestoreDbList) {
                            // Pattern.matches must match the whole name: "sales.*" matches "sales"
                            // and "salesEU", but "sales" does not match "salesEU".
                            if (Pattern.matches(aDbRestoreRegEx, aExistingDb)) {

                                LOGGER.info("Restoring the database {} on start.", aExistingDb);
                                Backup aBackup = aBackupRepo.getDbBackup(aExistingDb);
                                // Each backed-up database is restored at most once, overwriting
                                // any existing one and keeping its original creator.
                                internalRestore(aBackup, true, null, true);
                                break;
                            }
                        }
                    }
                }
            }

            // Modules are installed before Startup is announced so they can observe it.
            for (KernelModule aModule : mKernelModules) {
                aModule.install(this);
            }

            // Startup goes to both extensions and listeners.
            mEventNotifier.notifyAll(KernelEventType.Startup);
        }
        catch (final IOException e) {
            throw new DrasatorException(e);
        } finally {
            // Unbinding both leaves the thread without the superuser subject whether start
            // succeeded or not.
            ThreadContext.unbindSubject();
            ThreadContext.unbindSecurityManager();
        }
    }

    private void upgradeIndexMetadata() {
        // With upgrades disabled, the upgrade function throws during catalog init, so there are no
        // changes to apply.
        if (mMetadataUpgrade.isEnabled()) {
            for (Map.Entry<String, Metadata> aEntry : mMetadataUpgrade.getMetadataChanges().entrySet()) {
                String aDb = aEntry.getKey();
                // A database whose record is gone by now is skipped.
                if (mSystemInfo.getInfo(aDb) == null) {
                    continue;
                }
                Metadata aMetadata = aEntry.getValue();
                for (MetaProperty<Object> aProperty : aMetadata) {
                    set(aDb, aProperty, aMetadata.get(aProperty));
                }
            }
            // Cleared so the collected changes cannot be applied twice.
            mMetadataUpgrade = null;
        }
    }

    private void closeDatabases() {
        // A close failure is logged and the rest still close; entries remain in the cache.
        for (Database aDb : mDbCache.values()) {
            try {
                aDb.close();
            }
            catch (DatabaseException e) {
                LOGGER.warn(String.format("Failed to close %s", aDb.getName()), e);
            }
        }
    }

    /**
     * Initializes all databases which are part of the current system. If any of the databases cannot be initialized,
     * this method will return failed database list. If exception is due to upgrade issues, this method will throw
     * relative {@link KernelException} to abort kernel startup.
     *
     * @return a list of databases failed during initialization
     * @throws DrasatorException if initialization of {@link DrasatorKernel} has any Exception
     */
    private List<String> initDatabases() throws DrasatorException {
        final Collection<String> aDbNames = mSystemInfo.list();
        List<String> aFailedDbs = new ArrayList<>();
        // Progress is written to standard output and the log, once per percent of the database
        // count.
        final ProgressMonitor aMonitor = ProgressMonitor.builder("Loading Databases")
                .maxProgress(aDbNames.size()).output(MultiOutputStream.create(System.out, IoBuilder.forLogger(DrasatorKernel.class)
                        .buildPrintStream())).reportIntervalPercent(1).build();

        for (final String dbName : aDbNames) {
            boolean unusable = false;
            Database db = null;
            try {
                // A database opened here is registered in the finally block; any other outcome
                // adds it to the failed list.
                db = openDatabase(dbName);
            }
            catch (ObsoleteConnectableException e) {
                // The helper throws itself; the throw here only tells the compiler this path ends.
                throw throwUpgradeDisabledException();
            }
            catch (DrasatorLicenseException e) {
                // A license failure leaves the database in place; it is reported as failed but not
                // moved.
                LOGGER.info(String.format("Database %s will not be available due to license restrictions: %s", dbName, e.getMessage()));
            }
            catch (final Exception e) {
                LOGGER.info(String.format("Database %s will not be available because there was an error initializing the database: %s", dbName, e.getMessage()));
                LOGGER.debug("Error initializing database " + dbName, e);
                // Any other failure marks the database unusable, so its catalog record,
                // permissions and directory are cleared away below.
                unusable = true;
            }
            finally {
                if (db != null) {
                    // Registered in the finally block, so every opened database is cached even if
                    // later code in the loop fails.
                    registerDatabase(db);
                }
                else {
                    if (unusable) {
                        try {
                            // A move failure is logged and the name is still reported as failed.
                            handleUnusableIndex(dbName);
                        }
                        catch (IOException theE) {
                            LOGGER.error("Unable to move unusable db directory", theE);
                        }
                    }
                    // Failed names, license ones included, feed the optional auto restore in
                    // start.
                    aFailedDbs.add(dbName);
                }
                aMonitor.increment(1L);
            }
        }

        aMonitor.stop();

        return aFailedDbs;
    }

    /**
     * Always throws; the return type lets callers write throw for the compiler.
     */
    private static KernelException throwUpgradeDisabledException() throws KernelException {
        String aMsg = "Unable to start.  One or more databases are using obsolete formats and automatic upgrade is disabled. To always automatically upgrade, set `"
                + DrasatorConfiguration.AUTO_UPGRADE.toString()
                + "` to `true` in your `drasator.properties` file.  To manually upgrade, start the server with the "
                + "`--upgrade` flag. Upgrades are one-time only and not backward compatible.";
        LOGGER.warn(aMsg);
        throw new KernelException(aMsg);
    }

    private void handleUnusableIndex(final String theDbName) throws IOException {
        // The catalog record is deleted before the permission check and events below.
        mSystemInfo.delete(theDbName);

        // At startup this check runs as the superuser bound in start.
        ShiroUtils.require(ActionType.DELETE, CoreResourceType.DATABASE, theDbName);

        final KernelEvent aEvent = Kernels.event(KernelEventType.DropDatabase).db(theDbName).create();

        mEventNotifier.notifyExtensions(aEvent);
        mEventNotifier.notifyListeners(aEvent);

        // Permissions are revoked as in a drop, but the files are kept.
        dbPermissions(theDbName, false);

        final java.nio.file.Path dbDir = Paths.get(mHome.toString(), theDbName);
        // Example: home/foo moves to home/.unusable/foo.
        final java.nio.file.Path unusableDir = Paths.get(mHome.toString(), ".unusable", theDbName);

        LOGGER.info(String.format("Moving irreparable database %s to %s%n", theDbName, unusableDir));

        // An I/O failure propagates to initDatabases, which logs it.
        Files2.moveDirectory(dbDir, unusableDir);
        mIndexIO.drop(theDbName);
    }

    public void setOfflineListener(final Object theOfflineListener) {
        // Affects only databases registered after this call.
        mOfflineListener = theOfflineListener;
    }

    private void registerDatabase(final Database theDb) {
        // The offline listener is registered first, then the kernel itself, whose
        // respondToHardOffline handles hard offline events.
        if (mOfflineListener != null) {
            theDb.register(mOfflineListener);
        }
        // Databases post DatabaseOfflineEvent to their subscribers; registering the kernel brings
        // hard offline handling.
        theDb.register(this);
        mDbCache.put(theDb.getName(), theDb);
    }

    /**
     * Flipped once by shutdown; compareAndSet lets only the first caller proceed.
     */
    private final AtomicBoolean mIsShutdown = new AtomicBoolean(false);

    /**
     * Bulk loads take the read side while registering; shutdown takes the write side so no load
     * registers after loads are cancelled.
     */
    private final ReadWriteLock mShutdownLock = new ReentrantReadWriteLock();

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() throws DrasatorException {
        // we have a simple fast path guard to make sure that the shutdown operation only
        // ever happens once.  Since multiple threads could get here at the same time
        // they need to manage when we've switched states properly
        if (!mIsShutdown.compareAndSet(false, true)) {
            return;
        }
        
        // access to the shutdown scope can be done concurrently via a lock to ensure
        // state is always correct, usage of the kernel to shutdown is guarded by
        // a standard lock
        mShutdownLock.writeLock().lock();

        try {
            
            // Stopped first, before the permission check.
            if (mLinuxMemoryMonitor != null) {
                mLinuxMemoryMonitor.stop();
            }

            ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DBMS_ADMIN, "shutdown");

            LOGGER.debug("Canceling bulk loading jobs");
            // Under the write lock, so no new bulk load can register after this.
            mBulkLoads.forEach(BulkLoad::cancel);

            LOGGER.debug("Canceling running queries");
            // Closing the query manager cancels the running queries; the wait below gives them
            // time to finish.
            mQueryManager.close();

            final Supplier<Boolean> aSupplier = () -> mQueryManager.getAllQueries()
                                                                   .isEmpty();
            // Polls every 5 ms up to 1,000 times, so shutdown waits about five seconds at most
            // before logging and going on.
            spinWait(aSupplier,
                     5,
                     1000,
                     "Proceeding with kernel shutdown while some canceled query might still be running");

            // Unregistered so the shutdown hook does not run shutdown again.
            KernelShutdown.unregister(this);

            LOGGER.debug("Shutting down Drasator...");

            // Shutdown goes to listeners only; extensions are disposed at the end.
            mEventNotifier.notifyListeners(KernelEventType.Shutdown, null);

            DrasatorException aFailed = null;

            try {
                // drop in memory and temporary databases
                for (final String aDb : Lists.newArrayList(mSystemInfo.list())) {
                    final IndexInfo aInfo = mSystemInfo.getInfo(aDb);

                    // Only non-persistent in-memory databases are dropped; a failed drop falls
                    // back to deleting the record and permissions.
                    if (!aInfo.isPersist() && IndexOptions.isMemory(aInfo.getOptions())) {
                        try {
                            drop(aDb);
                        }
                        catch (final DrasatorException e) {
                            try {
                                mSystemInfo.delete(aDb);
                                dbPermissions(aDb, false);
                                aFailed = null;
                            }
                            catch (Exception e1) {
                                // ignore
                            }
                            aFailed = e;
                        }
                    }
                }
            }
            catch(Exception e){
                LOGGER.warn("Failed to cleanly close the system catalog");
            }

            if(aFailed != null){
                LOGGER.warn("Failed to clean up in memory databases from system catalog.", aFailed);
            }

            // Databases are closed only after temporary ones are dropped.
            closeDatabases();

            try {
                // A failed catalog close is logged and shutdown continues.
                mSystemInfo.close();
            }
            catch (final DrasatorException e) {
                LOGGER.warn("Failed to close system catalog.", e);
            }

            try {
                if (mScheduler.isStarted()) {
                    LOGGER.debug("Shutting down scheduler...");
                    // Passing false makes Quartz shut down without waiting for running jobs.
                    mScheduler.shutdown(false);
                }
            }
            catch (final SchedulerException e) {
                LOGGER.warn("Failed to shutdown scheduler");
            }

            if (mSecurityManager instanceof RealmSecurityManager) {
                // Only realm-based security managers are closed here.
                ShiroUtils.close(mSecurityManager);
            }

            if (mReporter != null) {
                if (mReporter instanceof AutoCloseable) {
                    AutoCloser.close((AutoCloseable) mReporter);
                }

                // Kernel metrics are removed so a restarted kernel in this process, whose
                // constructor checks for "dbms.version", registers them again.
                mKernelMetrics.getMetrics().keySet().forEach(mMetrics::remove);
            }
        }
        catch (Throwable e) {
            LOGGER.warn("Unexpected exception shutting down Drasator kernel", e);
        }
        finally {
            try {
                // The final steps run even when an earlier step failed, with the kernel lock
                // released last.
                mLifecycle.close();
            }
            catch (Exception e) {
                LOGGER.warn("Failed to cleanly shutdown the lifecycle services", e);
            }
            
            if (mMemoryContext != null) {
                // Native memory is released and the spilling directory created at construction is
                // deleted.
                mMemoryContext.dispose();
                Environment.deleteSpillingDir(mMemoryContext.getSpillingDirectory().toPath());
            }

            // Extensions are disposed after everything that might notify them.
            Disposables.dispose(mKernelExtensions);

            ThreadContext.unbindSubject();
            ThreadContext.unbindSecurityManager();

            // Released before the kernel lock so any waiting bulk load sees the shutdown flag and
            // fails.
            mShutdownLock.writeLock().unlock();

            // Releasing the home lock last lets another kernel start on this home only when this
            // one is done.
            mSystemLock.unlock();
        }
    }

    /**
     * Polls the predicate every theInterval milliseconds, at most theThreshold times, and logs the message if it never held.
     */
    private void spinWait(final Supplier<Boolean> thePredicate, final int theInterval, final int theThreshold, final String theLogMessage) {
        // Example: interval 5 and threshold 1000 check up to 1,000 times, 5 ms apart, about five
        // seconds.
        for (int i = 0; i < theThreshold; i++) {
            if (thePredicate.get()) {
                return;
            }
            Uninterruptibles.sleepUninterruptibly(theInterval, TimeUnit.MILLISECONDS);
        }
        LOGGER.warn(theLogMessage);
    }

    /**
     * A name counts as existing only when it is cached and still in the catalog, so a cataloged
     * database that failed to open does not count.
     */
    private boolean dbExists(final String theDbName) throws DrasatorException {
        boolean aExists = false;
        try {
            // get() drops stale cache entries as a side effect.
            aExists = get(theDbName) != null;
        }
        catch (final UnknownDatabaseException e) {
            // ignore
        }
        return aExists;
    }

    private void assertDbNotExists(final String theName) throws DrasatorException {
        if (dbExists(theName)) {
            throw new DatabaseExistsException("Database already exists: " + theName);
        }
    }

    private void assertDbExists(final String theName) throws DrasatorException {
        if (!dbExists(theName)) {
            throw UnknownDatabaseException.create(theName);
        }
    }

    /**
     * Requires a catalog record; the database is read from home/name with its options taken from
     * the catalog.
     */
    private Database openDatabase(final String theDb) throws DrasatorException {
        LOGGER.debug("Opening database {}", theDb);

        final IndexInfo aIndexInfo = mSystemInfo.getInfo(theDb);
        // Checked before reading so a missing record gives UnknownDatabaseException, not a factory
        // failure.
        if (aIndexInfo == null) {
            throw UnknownDatabaseException.create(theDb);
        }

        final ConnectableMetadata aOptions = new SystemInfoConnectableMetadata(mSystemInfo, theDb);

        final Stopwatch aStopwatch = Stopwatch.createStarted();
        // The options view reads the catalog each time rather than a copy, so later catalog
        // changes are visible.
        Database aDb = mDatabaseFactory.read(aOptions, new File(mHome, theDb));

        // Initialization runs before the database is returned; callers register it afterwards.
        aDb.initialize();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Database '{}' read and initialized in {}", theDb, aStopwatch);
        }

        return aDb;
    }

    /**
     * Wraps an index built by a bulk load into a database whose options come from the catalog,
     * then initializes it.
     */
    private Database createDatabase(final String theKb, final Index theIndex) throws DrasatorException {
        long s = System.currentTimeMillis();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Index initialized from system information in {} ms", (System.currentTimeMillis() - s));
        }

        // A null index means nothing was built, reported as an unknown database.
        if (theIndex == null) {
            throw UnknownDatabaseException.create(theKb);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating database");
        }

        s = System.currentTimeMillis();

        final ConnectableMetadata theOptions = new SystemInfoConnectableMetadata(mSystemInfo, theKb);

        // The catalog record must exist already, since the options view reads it.
        final Database aDb = mDatabaseFactory.create(theOptions, theIndex);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Database created in {} ms", (System.currentTimeMillis() - s));
        }

        try {
            aDb.initialize();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Database '{}' initialized.", theKb);
            }

            return aDb;
        }
        catch (final Exception e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * Package-private so the Online and Offline jobs can reach databases. Databases are not opened
     * on demand: a cataloged name missing from the cache throws.
     */
    Database get(final String theKb) throws DrasatorException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Retrieving database '{}' from system.", theKb);
        }

        // right now there isn't anything in here to tell if a db on disk hasn't been removed
        // we may want to change dbExists to make sure then
        if (mDbCache.containsKey(theKb)) {
            // A cached database whose catalog record is gone is treated as dropped and removed
            // from the cache.
            if (mSystemInfo.getInfo(theKb) != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("'{}' already loaded", theKb);
                }

                return mDbCache.get(theKb);
            }
            else {
                mDbCache.remove(theKb);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Database '{}' doesn't exist.", theKb);
        }

        // Thrown both for names never cached and for stale entries just removed.
        throw UnknownDatabaseException.create(theKb);
    }

    /**
     * Online means the catalog's ONLINE flag, not the database's own state.
     */
    private Database assertOnline(final String theKb) throws DrasatorException {
        Database aDb = get(theKb);

        // get() above guarantees the catalog record exists before its options are read.
        if (!getOptions(theKb).is(DatabaseOptions.ONLINE)) {
            throw new DrasatorException(String.format("Database '%s' is not online.", theKb));
        }

        return aDb;
    }

    /**
     * Reads the catalog record's options; callers first call get(), which throws when the record
     * is missing.
     */
    private Metadata getOptions(final String theKb) throws DrasatorException {
        return mSystemInfo.getInfo(theKb).getOptions();
    }

    /**
     * Used as a check for the catalog flag; online() relies on it throwing when the catalog says
     * online.
     */
    private Database assertOffline(final String theKb) throws DrasatorException {
        Database aDb = get(theKb);

        if (getOptions(theKb).is(DatabaseOptions.ONLINE)) {
            throw new DrasatorException(String.format("Database '%s' is not offline.", theKb));
        }

        return aDb;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String online(final String theDbName) throws DrasatorException {
        // Brings an offline database online. The database's own state must be Offline; if the
        // catalog still says online, the database is reopened from disk first. On success the
        // catalog flag is set and Online fires.
        Preconditions.checkState(mInitialized, "Kernel must be initialized");

        // Unknown names throw before the permission check.
        Database aDb = get(theDbName);

        try {
            ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theDbName);
        }
        catch (final DrasatorAuthorizationException e) {
            if (Kernels.isSecurityException(e)) {
                mEventNotifier.notifyListeners(KernelEventType.Online, theDbName, null, KernelEvent.Flags.Failure);
            }
            throw e;
        }


        // The database's own state decides whether onlining is allowed at all.
        ConnectableState aState = aDb.getState();
        if (!aState.equals(ConnectableStates.Offline)) {
            throw new InvalidDatabaseStateException(String.format("Cannot online. The database is %s.", aState));
        }

        try {
            // A catalog still marked online makes assertOffline throw, and the database is then
            // reopened and re-registered.
            aDb = assertOffline(theDbName);
        } catch (DrasatorException e) {
            try {
                // The reopened database replaces the cached one.
                aDb = openDatabase(theDbName);
                registerDatabase(aDb);
            } catch (DrasatorException e1) {
                LOGGER.error("There was a fatal transaction error that occurred while initializing the database to be brought online, could not complete successfully.", e1);
                // If reopening fails, the original exception is thrown with the reopen failure
                // attached as suppressed.
                e.addSuppressed(e1);
                throw e;
            }
        }

        try {
            final Stopwatch sw = Stopwatch.createStarted();
            // The catalog flag is set only after the database comes online, so a failed online
            // leaves it unchanged.
            aDb.online();
            sw.stop();
            // Written before the event so listeners see the database online in the catalog.
            mSystemInfo.set(theDbName, DatabaseOptions.ONLINE, true);
            mEventNotifier.notifyListeners(KernelEventType.Online, theDbName);
            return String.format("The database '%s' was brought online in %s", theDbName, sw);
        } catch (final Exception e) {
            LOGGER.error("There was a database error while onlining, could not complete successfully", e);
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String offline(final String theDbName, final long theTime, final TimeUnit theTimeUnit) throws DrasatorException {
        // A graceful offline with the given wait time.
        return _offline(theDbName, theTime, theTimeUnit, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hardOffline(final String theDbName) throws DrasatorException {
        // A hard offline with zero wait.
        _offline(theDbName, 0, TimeUnit.SECONDS, true);
    }

    /**
     * Both offline forms require the database's state to be Online and the catalog flag to be
     * true; the flag is set to false only after the database goes offline.
     */
    private String _offline(final String theDbName, final long theTime, final TimeUnit theTimeUnit, boolean theIsHardOffline) throws DrasatorException {
        try {
            Preconditions.checkState(mInitialized, "Kernel must be initialized");

            Preconditions.checkNotNull(theDbName);
            Preconditions.checkNotNull(theTimeUnit);

            Database aDb = get(theDbName);

            ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theDbName);

            ConnectableState aState = aDb.getState();
            // Any state other than Online is rejected, even if the catalog flag says online.
            if (!aState.equals(ConnectableStates.Online)) {
                throw new InvalidDatabaseStateException(String.format("Cannot offline. The database is %s.", aState));
            }

            // check if it's already offline, because we don't want to allow multiple offline events at one time
            if (!mSystemInfo.getInfo(theDbName).getOptions().is(DatabaseOptions.ONLINE)) {
                LOGGER.debug("The database {} is already offline", theDbName);
                throw new InvalidDatabaseStateException("The database " + theDbName + " is already offline");
            }

            // The time and unit are passed to the database along with the hard flag.
            aDb.offline(theTime, theTimeUnit, theIsHardOffline);

            // Written after the database goes offline, so a failure leaves the flag online.
            mSystemInfo.set(theDbName, DatabaseOptions.ONLINE, false);
            mEventNotifier.notifyListeners(KernelEventType.Offline, theDbName);

            return String.format("The database %s was successfully set offline.", theDbName);
        }
        catch (final DatabaseException e) {
            LOGGER.error(String.format("Setting the database %s offline failed", theDbName), e);
            // The database exception is logged with its cause and replaced by a message-only
            // exception.
            throw new DrasatorException(String.format("Setting the database %s offline failed", theDbName));
        }
        catch (final DrasatorException e) {
            if (Kernels.isSecurityException(e)) {
                mEventNotifier.notifyListeners(KernelEventType.Offline, theDbName, null, KernelEvent.Flags.Failure);
            }
            throw e;
        }
    }

    /**
     * Called through the database's event bus on any offline; only hard offlines are handled: the
     * catalog is marked offline, Offline fires, and an online is scheduled.
     */
    @Subscribe
    public void respondToHardOffline(DatabaseOfflineEvent theEvent) {
        // Graceful offlines are already recorded by _offline or the Offline job.
        if (!theEvent.isHardOffline()) {
            return;
        }

        // The event thread may have no security manager bound, so one is bound for the catalog
        // write and unbound in the finally block.
        ThreadContext.bind(mSecurityManager);
        try {

            final String theDatabase = theEvent.getSource();
            try {
                // A failed catalog write is logged and rethrown, and no online is scheduled.
                mSystemInfo.set(theDatabase, DatabaseOptions.ONLINE, false);
            } catch (DrasatorException e) {
                LOGGER.error("Failed to mark database {} as offline during a hard offline after a fatal transaction failure.", theDatabase, e);
                throw e;
            }
            mEventNotifier.notifyListeners(KernelEventType.Offline, theDatabase);

            // bring the database back online asynchronously
            try {

                // The database is reached through get(), so one dropped meanwhile is logged
                // instead of scheduled.
                asyncOnline(get(theDatabase));
            } catch (DrasatorException e) {
                LOGGER.error("There was an unexpected error retrieving the database {} which set offlined, could not be brought online.", theDatabase, e);
            }
        } finally {
            ThreadContext.unbindSecurityManager();
        }

    }

    /**
     * Schedules the Online job to run ten seconds from now, as a superuser, for this database.
     */
    private void asyncOnline(Database db) {
            final UUID aUUID = UUID.randomUUID();

            // A random UUID keeps job and trigger names unique when the same database goes hard
            // offline again.
            JobDetail aJob = JobBuilder.newJob(Online.class)
                    .withIdentity("job:kernel:" + aUUID + ":online:" + db.getName(), "kernel")
                    .build();

            // The job receives the name, the kernel and a superuser subject through its data map.
            aJob.getJobDataMap().put("db", db.getName());
            aJob.getJobDataMap().put("kernel", this);
            // The superuser subject lets the job online the database without the permissions of
            // whoever caused the offline.
            aJob.getJobDataMap().put("user", ShiroUtils.createSuperUser(mSecurityManager));

            Trigger aJobTrigger = TriggerBuilder.newTrigger()
                    .withIdentity("trigger:kernel:" + aUUID + ":online:" + db.getName(), "kernel")
                    .startAt(new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10)))
                    .forJob(aJob)
                    .build();

            try {
                mScheduler.scheduleJob(aJob, aJobTrigger);
            }
            catch (SchedulerException e) {
                LOGGER.error(String.format("Scheduling of automatic online of the database %s after recovery failed, requires manual online", db.getName()), e);
            }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> list() throws DrasatorException {
        // Only cached databases are listed, filtered to those the caller may read or write.
        Preconditions.checkState(mInitialized, "Kernel must be initialized");

        Kernels.assertAuthenticated();

        // A database that failed to open at startup is missing from this list even if cataloged.
        return mDbCache.keySet().stream().filter(Kernels::hasReadOrWritePerms).collect(Collectors.toList());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> void setOption(final String theDb, final MetaProperty<T> theProperty, final T theValue) throws DrasatorException {
        // Rejects properties outside MetaProperties.WRITABLE, sets the value, and fires SetOption
        // with the database, property name and value (the text "null" for null).
        try {
            Preconditions.checkState(mInitialized, "Kernel must be initialized");
            Kernels.assertAuthenticated();

            // The writability check runs before any permission or state check.
            if (!MetaProperties.WRITABLE.test(theProperty)) {
                throw new DrasatorException("Not allowed to change configuration option: " + theProperty.getName());
            }

            set(theDb, theProperty, theValue);
            // The event fires even when set() found nothing changed.
            mEventNotifier.notifyListeners(KernelEventType.SetOption, theDb, Lists.newArrayList(theDb, theProperty.getName(), theValue == null ? "null" : theValue.toString()));
        }
        catch (final DrasatorException e) {
            if (Kernels.isSecurityException(e)) {
                mEventNotifier.notifyListeners(KernelEventType.SetOption, theDb, Lists.newArrayList(theDb, theProperty.getName(), theValue == null ? "null" : theValue.toString()), KernelEvent.Flags.Failure);
            }
            throw e;
        }
    }

    /**
     * Synchronized so concurrent option changes apply one at a time. Returns whether anything
     * changed.
     */
    private synchronized <T> boolean set(final String theDb, final MetaProperty<T> theProperty, final T theValue) throws DrasatorException {
        // if the metadata is considered secure then we need to assert the correct permissions
        if (theProperty.isSecure()) {
            ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE_METADATA, theDb);
        }
        // Validate the property and value combination
        if (!theProperty.isValid(theValue)) {
            // The property is valid but the new value is not
            throw new DrasatorException("Invalid configuration option: " + theProperty + "=" + theValue);
        }

        // Make sure the database is not online
        final IndexInfo theInfo = mSystemInfo.getInfo(theDb);
        if (theInfo == null) {
            throw UnknownDatabaseException.create(theDb);
        }

        // Online state comes from the catalog flag.
        final Boolean isOnline = theInfo.getOptions().is(DatabaseOptions.ONLINE);
        final boolean isChangingOnline = theProperty.equals(DatabaseOptions.ONLINE);
        // Only config properties marked writable while online may change on an online database.
        final boolean canChangeOnline = theProperty instanceof ConfigProperty && ((ConfigProperty<?>) theProperty).isWritableOnline();

        // Setting ONLINE to its current value returns false without writing.
        if (isChangingOnline) {
            if (theValue.equals(isOnline)) {
                return false;
            }
        }
        else if (isOnline && !canChangeOnline) {
            // Any other property needs the database offline unless it is writable online.
            throw new DrasatorException(String.format("Cannot change configuration option while the database %s is online: %s=%s", theDb, theProperty, theValue));
        }

        boolean aOptionChanged = false;

        // Write the option either in the system index or the database index depending on the type of options it is
        if (theProperty.isDatabase()) {
            // Database properties live in the catalog; the record is written and saved only when
            // the value differs.
            Metadata aOptions = theInfo.getOptions().copy();
            if (!theValue.equals(aOptions.get(theProperty))) {
                mSystemInfo.set(theDb, theProperty, theValue);
                mSystemInfo.save();
                aOptionChanged = true;
            }
        }
        else {
            // Index properties go to the database itself, whose setOptions reports whether
            // anything changed.
            final Database aDb = get(theDb);
            if (aDb.setOptions(Metadata.of(theProperty, theValue))) {
                aOptionChanged = true;
            }
        }

        return aOptionChanged;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Metadata getOptions(final String theDb, final Set<MetaProperty<?>> theOptions) throws DrasatorException {
        // Resolves the requested options with security checks, and fires GetOption with the
        // database name followed by the requested property names.
        try {
            Preconditions.checkState(mInitialized, "Kernel must be initialized");

            // The unfiltered options are read first; filterMetaProperties then applies the
            // readability and security checks.
            Metadata aAllOptions = getAllOptions(theDb, false);

            // Requested properties that are unreadable are omitted.
            Metadata result = filterMetaProperties(theDb, aAllOptions, theOptions);

            // The event value lists the database first, then each requested property name.
            List<String> aList = Lists.newArrayList(Iterables.concat(Collections.singleton(theDb),
                                    Iterables.transform(theOptions, MetaProperty::getName)));
            mEventNotifier.notifyListeners(KernelEventType.GetOption, theDb, aList);
            return result;
        }

        catch (final DrasatorException e) {
            if (Kernels.isSecurityException(e)) {
                List<String> aNames = Lists.newArrayList(Iterables.concat(Collections.singleton(theDb),
                                                                    Iterables.transform(theOptions, MetaProperty::getName)));

                mEventNotifier.notifyListeners(KernelEventType.GetOption, theDb, aNames, KernelEvent.Flags.Failure);
            }
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Metadata getAllOptions(final String theDb) throws DrasatorException {
        return getAllOptions(theDb, true);
    }

    /**
     * Combines the catalog options with the database's index options. With theAssertSecure,
     * unreadable properties are dropped and each secure one requires read permission on the
     * metadata.
     */
    private Metadata getAllOptions(final String theDb, final boolean theAssertSecure) throws DrasatorException {
        Preconditions.checkState(mInitialized, "Kernel must be initialized");

        Kernels.assertAuthenticated();

        // Database options such as the name and creation date live in the system catalog, whereas options in the index
        // live in the index
        final IndexInfo theInfo = mSystemInfo.getInfo(theDb);
        if (theInfo == null) {
            throw new UnknownDatabaseException(String.format("%s does not exist", theDb));
        }
        // Catalog options hold such things as name and creation time; the index options come from
        // the database itself.
        Metadata aDbOptions = theInfo.getOptions();
        Metadata aIndexOptions = get(theDb).getOptions();

        // The combined set is returned as is when no security filtering is asked for.
        final Metadata aAllOptions = MetaProperties.combine(aDbOptions, aIndexOptions);
        if (!theAssertSecure) {
            return aAllOptions;
        }

        // A fresh set holds only the readable properties.
        Metadata aNewOptions = Metadata.create();
        for (final MetaProperty<Object> aOption : aAllOptions) {
            if (aOption.isReadable()) {
                // Lacking metadata read permission, the call fails as soon as it meets a secure
                // readable property, instead of returning fewer options.
                if (aOption.isSecure()) {
                    ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE_METADATA, theDb);
                }
                aNewOptions.set(aOption, aAllOptions.get(aOption));
            }
        }

        return aNewOptions;
    }

    /**
     * Builds the result from only the requested properties, checking read permission on metadata
     * for secure ones.
     */
    private Metadata filterMetaProperties(final String theDb, final Metadata aAllOptions, final Set<MetaProperty<?>> theOptions) throws DrasatorAuthorizationException {
        Metadata aNewOptions = Metadata.create();
        for (final MetaProperty aProperty : theOptions) {
            if (aProperty.isReadable()) {
                if (aProperty.isSecure()) {
                    ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE_METADATA, theDb);
                }

                // Missing values fall back to the server configuration; a value still null is left
                // out.
                final Object aValue = aAllOptions.get(aProperty, mConfiguration);
                if (aValue != null) {
                    aNewOptions.set(aProperty, aValue);
                }
            }
        }
        return aNewOptions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<TxInfo> getTransactions(final String theDb) {
        // Unknown databases throw from get() before the user is checked.
        Collection<TxInfo> aList = get(theDb).getTransactions();

        String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

        // Non-superusers see only their own transactions.
        if (!isSuperUser(aAuthenticatedUser)) {
            aList = Collections2.filter(aList, theTx -> aAuthenticatedUser.equals(theTx.getUser()));
        }

        return aList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<QueryInfo> getAllQueries() throws DrasatorException {
        // Non-superusers see only their own queries; internalDrop calls this as a superuser, so it
        // sees every query.
        List<QueryInfo> aList = mQueryManager.getAllQueries();

        String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

        if (!isSuperUser(aAuthenticatedUser)) {
            aList = aList.stream().filter(theInfo -> aAuthenticatedUser.equals(theInfo.getUser()))
                    .collect(Collectors.toList());
        }

        return aList;
    }

    @Override
    public QueryInfo getQuery(String theID) throws DrasatorException {
        // Only the query's owner or a superuser may see it; anyone else gets an authentication
        // exception.
        final QueryInfo aInfo = mQueryManager.getQuery(theID);

        final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

        // The owner check comes first, so owners skip the superuser lookup.
        if (!aAuthenticatedUser.equals(aInfo.getUser()) && !isSuperUser(aAuthenticatedUser)) {
            throw new DrasatorAuthenticationException("Permission Denied.");
        }

        return aInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void killQuery(final String theID) throws DrasatorException {
        // This will throw an exception if the query isn't found or the user doesn't have the right permissions
        getQuery(theID);

        // getQuery above has already checked ownership or superuser rights.
        mQueryManager.killQuery(theID);
    }

    /**
     * Any exception from the lookup counts as not a superuser. Through the notifying wrapper, each
     * lookup may fire a GetSuperStatus event.
     */
    private boolean isSuperUser(final String theUser) {
        try {
            return mSecuredSecurityManager.isSuperUser(theUser);
        }
        catch (final Exception e) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHealthy() {
        // Returns a constant; no check is made.
        return true;
    }

    /**
     * Pairs the stream processor and the index loader of one load so shutdown can cancel both
     * through mBulkLoads.
     */
    private static final class BulkLoad {
        private final RDFStreamProcessor mRDFStreamProcessor;
        private final IndexBulkLoader mIndexBulkLoader;
        private final String mDb;

        private BulkLoad(String theDb, RDFStreamProcessor theRDFStreamProcessor, IndexBulkLoader theBulkLoader) {
            mDb = theDb;
            mRDFStreamProcessor = theRDFStreamProcessor;
            mIndexBulkLoader = theBulkLoader;
        }

        public String database() {
            return mDb;
        }

        /**
         * The processor is cancelled first so parsing stops; then the index loader is cancelled
         * and waited on.
         */
        public void cancel() {
            mRDFStreamProcessor.cancel("Drasator shutdown");
            mIndexBulkLoader.cancelAndWait();
        }
    }

    /**
     * Given to mSystemInfo.init as the upgrade function for catalog records of version 1 and
     * lower. Each record loses its modification time and deprecated transaction key; the
     * transaction id moves into a per-database change set, applied by upgradeIndexMetadata during
     * start.
     */
    static class MetadataUpgrade implements BiFunction<Integer, Metadata, Metadata> {

        /**
         * Declared here so the old catalog key can still be read and removed.
         */
        private final ConfigProperty<String> DEPRECATED_LAST_COMMITTED_TX =
                MetaProperty.config("transaction.last", String.class).database().build();

        /**
         * Keyed by database name; start applies each entry through set().
         */
        private final Map<String, Metadata> mMetadataChanges = Maps.newHashMap();

        private final boolean isEnabled;

        MetadataUpgrade(DrasatorConfiguration theConfig)
        {
            this(theConfig.get(DrasatorConfiguration.AUTO_UPGRADE));
        }

        MetadataUpgrade(boolean theIsEnabled) {
            isEnabled = theIsEnabled;
        }

        /**
         * Returns the stripped record and records the per-database change as a side effect.
         */
        @Override
        public Metadata apply(Integer theVersion, Metadata theMetadata) {
            if (!isEnabled) {
                throwUpgradeDisabledException();
            }
            // Records at version 2 or later cannot pass through this function; they raise
            // IllegalArgumentException.
            Preconditions.checkArgument(theVersion < 2, "System catalog cannot be upgraded from version %s", theVersion);
            Metadata aUpgradedMetadata = theMetadata.copy();
            // Modification time is dropped from the upgraded record.
            aUpgradedMetadata.remove(DatabaseOptions.MODIFICATION_TIME);
            Metadata aMetadata = Metadata.create();
            String aLastTx = aUpgradedMetadata.remove(DEPRECATED_LAST_COMMITTED_TX);
            // A record with no transaction id gets a random UUID.
            if (aLastTx == null) {
                aLastTx = UUID.randomUUID().toString();
            }
            // A stored value that is not UUID text makes UUID.fromString throw
            // IllegalArgumentException.
            aMetadata.set(IndexOptions.LAST_COMMITTED_TX, UUID.fromString(aLastTx));
            String aName = theMetadata.get(DatabaseOptions.NAME);
            // The name is read from the unmodified record.
            mMetadataChanges.put(aName, aMetadata);
            return aUpgradedMetadata;
        }

        Map<String, Metadata> getMetadataChanges() {
            return mMetadataChanges;
        }

        public boolean isEnabled() {
            return isEnabled;
        }
    }

    /**
     * A decorator for updates so we get the check for just the right operations at call time.  This
     * is because the decision depends on the thread local authentication so we need to go through
     * the execution paths
     */
    private static class SecuredUpdateQuery extends DelegatingUpdateQuery {
        private final String mDb;

        private SecuredUpdateQuery(final UpdateQuery theQuery, final String theDb) {
            super(theQuery);
            mDb = theDb;
        }

        @Override
        public Void execute() throws QueryExecutionFailure {
            // Write permission is checked at execution against the thread's subject;
            // authentication and authorization failures become query execution failures, and other
            // exceptions pass through.
            try {
                Kernels.assertWritePerms(mDb);
                super.execute();
                return null;
            }
            catch (final DrasatorAuthenticationException | DrasatorAuthorizationException e) {
                throw new QueryExecutionFailure(e);
            }
        }
    }

    /**
     * Job implementation which will set a database offline
     */
    public static class Offline implements Job {

        /**
         * {@inheritDoc}
         */
        @Override
        public void execute(final JobExecutionContext theContext) throws JobExecutionException {
            // Reads the database name, kernel, optional result future and optional subject from
            // the job data; after checking time and unit, it offlines the database directly,
            // without permission or state checks, then clears the catalog flag and fires Offline.
            final JobDataMap theMap = theContext.getJobDetail().getJobDataMap();

            final String aDb = theMap.getString("db");
            final DrasatorKernel kernel = (DrasatorKernel) theMap.get("kernel");
            final SettableFuture<String> aFuture = (SettableFuture<String>) theMap.get("future");
            final Subject aSubject = (Subject) theMap.get("user");

            // The kernel's security manager is bound for the job thread; the subject only when one
            // was given.
            ThreadContext.bind(kernel.getSecurityManager());

            if (aSubject != null) {
                ThreadContext.bind(aSubject);
            }

            try {

                final long theTime;
                final TimeUnit theTimeUnit;
                try {
                    // Quartz raises ClassCastException for a missing or non-long time, which
                    // becomes a job execution failure.
                    theTime = theMap.getLong("time");
                    theTimeUnit = TimeUnit.valueOf(theMap.getString("unit"));
                }
                catch (final ClassCastException e) {
                    throw new JobExecutionException("Time or unit was not specified, or was malformed", e);
                }

                // The name is checked after time and unit, so a job missing all three reports the
                // time first.
                if (aDb == null) {
                    throw new JobExecutionException("Cannot execute a job without a db name");
                }

                try {
                    // The catalog flag is cleared only after the database goes offline.
                    kernel.get(aDb)
                          .offline(theTime, theTimeUnit, false);

                    kernel.mSystemInfo.set(aDb, DatabaseOptions.ONLINE, false);
                    kernel.mEventNotifier.notifyListeners(KernelEventType.Offline, aDb);

                    // The future, when present, receives the success message or a
                    // DatabaseException.
                    if (aFuture != null) {
                        aFuture.set(String.format("The database %s was successfully set offline.", aDb));
                    }
                }
                catch (final DrasatorException e) {
                    LOGGER.error(String.format("Setting the database %s offline failed", aDb), e);
                    if (aFuture != null) {
                        aFuture.setException(new DatabaseException(String.format("Setting the database %s offline failed", aDb)));
                    }
                }
            }
            finally {
                // The subject is unbound only when one was bound above.
                if (aSubject != null) {
                    ThreadContext.unbindSubject();
                }

                ThreadContext.unbindSecurityManager();
            }
        }
    }

    /**
     * Job implementation which will set a database online
     */
    public static class Online implements Job {

        /**
         * {@inheritDoc}
         */
        @Override
        public void execute(final JobExecutionContext theContext) throws JobExecutionException {
            // Onlines the database as the job's subject; any failure is logged and the job still
            // completes normally.
            final JobDataMap theMap = theContext.getJobDetail().getJobDataMap();

            final String aDb = theMap.getString("db");
            final DrasatorKernel kernel = (DrasatorKernel) theMap.get("kernel");

            // Checked before any thread binding, so a missing name leaves nothing bound.
            if (aDb == null) {
                throw new JobExecutionException("Cannot execute a job without a db name");
            }
            ThreadContext.bind(kernel.getSecurityManager());

            final Subject aSubject = (Subject) theMap.get("user");

            try {
                // executeAs runs the block as that subject, which asyncOnline sets to a superuser.
                ShiroUtils.executeAs(aSubject, () -> {
                    try {
                        kernel.get(aDb)
                                .online();
                        kernel.mSystemInfo.set(aDb, DatabaseOptions.ONLINE, true);
                        kernel.mEventNotifier.notifyListeners(KernelEventType.Online, aDb);
                    } catch (Exception e) {
                        LOGGER.error(String.format("Setting the database %s online failed", aDb), e);
                    }
                });
            } finally {
                ThreadContext.unbindSecurityManager();
            }
        }
    }

    /**
     * An instance of {@link StoredQueries} that wraps the stored queries of the system catalog using shiro to perform
     * the necessary security methods.
     */
    private class SecureStoredQueries implements StoredQueries {
        /**
         * Captured when the kernel constructs this wrapper, after mSystemInfo is set.
         */
        private final StoredQueries delegate = mSystemInfo.getStoredQueries();

        @Override
        public void clear() {
            // Only superusers may clear every stored query.
            String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            if (!isSuperUser(aAuthenticatedUser)) {
                throw new DrasatorAuthorizationException("Only super users can clear stored queries");
            }

            delegate.clear();
        }

        @Override
        public void add(final StoredQuery theQuery) throws DrasatorException {
            // A query is validated by building a plan from its text before it is stored.
            String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            String aDb = theQuery.getDatabase();

            // Non-superusers cannot store queries for every database ("*") and need metadata write
            // permission on the target database.
            if (!isSuperUser(aAuthenticatedUser)) {
                if (aDb.equals("*")) {
                     throw new DrasatorAuthorizationException("Only super users can store queries for all databases");
                }
                else {
                    ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE_METADATA, theQuery.getDatabase());
                }
            }

            final String aQueryStr = theQuery.getQuery();

            // Queries for "*" are parsed with the default namespaces.
            Iterable<Namespace> aNamespaces = Namespaces.DEFAULT;
            if (!aDb.equals("*")) {
                // Validation opens a connection with read-or-write permission and parses with that
                // database's namespaces. "*" uses the default namespaces.
                // as a copy of the caller: the connection's close logs out the subject that opens it, which an
                // embedded admin connection keeps for its later calls
                aNamespaces = ShiroUtils.executeAs(ShiroUtils.copyOf(Kernels.assertAuthenticated(), mSecurityManager), () -> {
                    try (final DatabaseConnection aConn = getConnection(aDb, null, false, false)) {
                        return aConn.getNamespaces();
                    }
                });
            }

            try {
                // Building the plan checks the query text; a PlanException becomes a
                // DrasatorException and nothing is stored.
                PlanContext.builder()
                           .namespaces(aNamespaces)
                           .build().planFor(aQueryStr);
            }
            catch (final PlanException e) {
                throw new DrasatorException(e);
            }

            // Stored only after every check above succeeded.
            delegate.add(theQuery);
        }

        @Override
        public void remove(final String theName) throws DrasatorException {
            // Non-superusers may remove only queries they created, and need metadata write
            // permission on the query's database.
            String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

            if (!isSuperUser(aAuthenticatedUser)) {
                final StoredQuery query = delegate.get(theName);
                if (!aAuthenticatedUser.equals(query.getCreator())) {
                    throw new DrasatorAuthorizationException("Stored query cannot be removed by the user: " + query.getName());
                }
                ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE_METADATA, query.getDatabase());
            }

            delegate.remove(theName);
        }

        @Override
        public StoredQuery get(final String theName) throws DrasatorException {
            // A query is visible when shared, created by the caller, or to superusers.
            String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

            final StoredQuery query = delegate.get(theName);

            if (!query.isShared() && !aAuthenticatedUser.equals(query.getCreator()) && !isSuperUser(aAuthenticatedUser)) {
                throw new DrasatorAuthorizationException("Stored query is not visible to the user: " + query.getName());
            }

            return query;
        }

        @Override
        public Iterator<StoredQuery> iterator() {
            // The caller's name is read now; filtering happens lazily as the iterator is consumed.
            String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

            Iterator<StoredQuery> i = delegate.iterator();

            if (!isSuperUser(aAuthenticatedUser)) {
                // Example: a non-superuser sees shared queries and their own unshared ones.
                i = Iterators.filter(i, theQuery -> theQuery.isShared() || theQuery.getCreator().equals(aAuthenticatedUser));
            }

            return i;
        }
    }

    /**
     * Keeps the parsed stored functions in memory, keyed by each lowercased name, and mirrors them
     * into the catalog. The registry view overlays them on the built-in functions for queries and
     * for parsing later definitions.
     */
    private class SecureStoredFunctions implements StoredFunctions {

        /**
         * Persisted definitions, read back by the constructor and written by load.
         */
        private final StoredFunctions mDelegate = mSystemInfo.getStoredFunctions();

        private final FunctionRegistry mBuiltins = FunctionRegistry.Instance;

        /**
         * One entry per name, so a function with two names occupies two entries sharing one
         * definition.
         */
        private final Map<String, StoredFunctionDefinition> mFunctions = Maps.newConcurrentMap();

        /**
         * Stored functions take precedence over built-ins of the same lowercased URI; built-ins
         * are looked up with the URI as given.
         */
        private final FunctionRegistry mRegistryView = new FunctionRegistry() {
            @Override
            public FunctionDefinition get(String theURI) {

                // Example: a lookup of "ex:Foo" finds a stored function named "ex:foo".
                FunctionDefinition aDefn = mFunctions.get(theURI.toLowerCase());
                if (aDefn == null) {
                    aDefn = mBuiltins.get(theURI);
                }
                return aDefn;
            }

            @Override
            public Iterator<FunctionDefinition> iterator() {
                // Built-ins come first, then one entry per stored name, so a function with two
                // names appears twice.
                return Iterators.<FunctionDefinition>concat(mBuiltins.iterator(), mFunctions.values().iterator());
            }
        };

        /**
         * All persisted definitions are joined with newlines and parsed as one text, so a single
         * bad definition keeps all of them from loading.
         */
        private SecureStoredFunctions() {

            // Each stored function contributes its definition text.
            final String functions = Joiner.on("\n")
                                          .join(Iterables.transform(mDelegate, StoredFunction::getDefinition));

            // With nothing persisted there is nothing to parse.
            if (functions.length() > 0) {
                try {
                    internalLoad(functions);
                }
                catch (final Exception theE) {
                    LOGGER.warn("Failed to load stored functions", theE);
                }
            }
        }

        @Override
        public void clear() {
            // Only superusers may clear; the persisted and in-memory functions are cleared
            // together.
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            if (!isSuperUser(aAuthenticatedUser)) {
                throw new DrasatorAuthorizationException("Only super users can clear stored functions");
            }

            mDelegate.clear();
            mFunctions.clear();
        }

        private String normalize(final String name) {
            return name.toLowerCase();
        }

        @Override
        public void load(String definitions) throws DrasatorException {
            // Only superusers may add functions; they are parsed and registered in memory before
            // anything is persisted.
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            if (!isSuperUser(aAuthenticatedUser)) {
                throw new DrasatorAuthorizationException("Only super users can add stored functions");
            }

            // A parse failure raises before anything is persisted.
            final List<StoredFunctionDefinition> aFunctions = internalLoad(definitions);

            // persisted under the name its definition gives, as the store reads it back at the start
            for (StoredFunctionDefinition aFunction : aFunctions) {
                mDelegate.add(ImmutableStoredFunction.create(aFunction.getDefinition()));
            }
        }

        /**
         * Parses the definitions text into syntax trees, resolves prefixes against the default
         * namespaces, and generates a plan for each definition with the registry view, returning
         * the functions this text defines.
         */
        List<StoredFunctionDefinition> parseFunctions(String theDefinitions) throws QueryParseException, PlanException {
            ASTFunctionDefinitions aSequence;
            try {
                // Lexer errors (TokenMgrError) and parse errors are both reported as
                // QueryParseException.
                aSequence = SyntaxTreeBuilder.parseFunctionDefinitions(theDefinitions);
            }
            catch (ParseException | TokenMgrError e) {
                // The original exception stays attached as the cause.
                throw new QueryParseException(e.getMessage(), e);
            }
    
            Map<String, String> aPrefixes = Maps.newHashMap();
            // the stored definitions are written with the default namespaces (xsd: datatypes), and read back here
            Namespaces.DEFAULT.forEach(theNamespace -> aPrefixes.put(theNamespace.prefix(), theNamespace.iri()));
    
            PlanVarInfo.Builder theVarInfoBuilder = PlanVarInfo.builder();
    
            // The registry view lets a definition call stored functions loaded earlier.
            PlanContext aPlanContext = PlanContext.builder().set(Plans.FUNCTION_REGISTRY, mRegistryView).build();
            QueryParserImpl.GeneratePlan aGenerator = new QueryParserImpl.GeneratePlan(aPlanContext, QueryDataset.ALL, theVarInfoBuilder);
    
            // Escapes are processed before prefix declarations are resolved.
            StringEscapesProcessor.process(aSequence);
            PrefixDeclProcessor.process(aSequence, aPrefixes);
    
            // Each definition in the text is visited by the plan generator.
            for (ASTFunctionDefinition aDefn : aSequence.jjtGetChildren(ASTFunctionDefinition.class)) {
                aGenerator.visit(aDefn, null);
            }
    
            // Returns only the functions defined in this text, not those already stored.
            return aGenerator.getLocalFunctions();
        }

        /**
         * Synchronized so concurrent loads do not interleave their registrations. Parsing
         * completes before any name is registered.
         */
        private synchronized List<StoredFunctionDefinition> internalLoad(String definitions)
                throws DrasatorException {

            try {
                // Every definition is parsed first, so a failure registers none of them.
                final List<StoredFunctionDefinition> aFunctions = parseFunctions(definitions);

                for (final StoredFunctionDefinition aDefn : aFunctions) {
                    // Names are lowercased; a later definition with the same lowercased name
                    // replaces an earlier one.
                    for (String aName : aDefn.getNames()) {
                        aName = normalize(aName);
                        mFunctions.put(aName, aDefn);
                    }
                }
                
                return aFunctions;
            }
            catch (PlanException | VisitorException |QueryParseException e) {
                throw new DrasatorException(e);
            }
        }

        @Override
        public void remove(String name) throws DrasatorException {
            // Only superusers may remove stored functions.
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

            if (!isSuperUser(aAuthenticatedUser)) {
                throw new DrasatorAuthorizationException("Only super users can remove stored functions");
            }

            // A function can be removed by any alias. All of its aliases are then dropped, and the
            // persisted entry is removed by the name its definition gives, as load stores it.
            final StoredFunctionDefinition aDefn = mFunctions.remove(normalize(name));
            if (aDefn == null) {
                throw new FunctionNotFoundException("Stored function not found: " + name);
            }

            for (String aName : aDefn.getNames()) {
                mFunctions.remove(normalize(aName));
            }

            mDelegate.remove(ImmutableStoredFunction.create(aDefn.getDefinition()).getName());
        }

        @Override
        public StoredFunction get(String name) throws DrasatorException {
            // Looks up by lowercased name with no permission check.
            final StoredFunction aFunction = mFunctions.get(normalize(name));
            if (aFunction == null) {
                throw new FunctionNotFoundException("Stored function not found: " + name);
            }

            return aFunction;
        }

        @Override
        public Iterator<StoredFunction> iterator() {
            // Iterates the persisted functions, not the in-memory map.
            return mDelegate.iterator();
        }

        public FunctionRegistry asFunctionRegistry() {
            // The same view is put into each connection's context by getConnection.
            return mRegistryView;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KernelProcessManager getProcessManager() {
        // Each call wraps the shared process manager with the superuser check of this kernel.
        return new SecuredProcessManager(mProcessManager, this::isSuperUser);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApiTokenManager getApiTokenManager() {
        return mApiTokenManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PasswordPolicyEnforcer getPasswordPolicyEnforcer() {
        return mPasswordPolicyEnforcer;
    }

    /**
     * The options name no backup setting this kernel knows: the location alone says where the backup goes.
     */
    @Override
    public String backup(final String theDb, final Optional<String> theLocation, final Options theOptions) throws DrasatorException {
        return theLocation.isPresent() ? backup(theDb, theLocation.get()) : backup(theDb);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String backupAll() throws DrasatorException {
        // The whole-home backup goes into a subfolder named after today's date under the
        // configured location or the backup directory.
        final String aLocation = mConfiguration.get(DrasatorConfiguration.BACKUP_LOCATION);
        // into a directory of its date there: the location also holds each database's backups, which backupAll(File)
        // would delete when it empties its directory
        final String aDate = Dates.date(new Date());
        // Trailing slashes are stripped before adding the date: "/backups//" becomes "/backups/"
        // followed by the date.
        return aLocation != null
               ? backupAll(aLocation.replaceAll("/+$", "") + "/" + aDate)
               : backupAll(new File(DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(DrasatorConfiguration.BACKUP_DIR)), aDate));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String backupAll(final String theLocation) throws DrasatorException {
        // Only local locations are accepted: no scheme, or "file".
        try {
            final java.net.URI aUrl = new java.net.URI(theLocation);
            // An S3 or other remote scheme is rejected for a whole-home backup.
            if (aUrl.getScheme() != null && !"file".equalsIgnoreCase(aUrl.getScheme())) {
                throw new DrasatorException(String.format("The scheme %s is not supported for a backup of all databases", aUrl.getScheme()));
            }
            return backupAll(new File(aUrl.getScheme() == null ? theLocation : aUrl.getPath()));
        }
        catch (URISyntaxException e) {
            throw new DrasatorException("The backup location is not valid", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> checkpoint(final String theDb, final Options theOptions) throws DrasatorException {
        // Needs execute permission on database administration. The checkpoint itself is done by
        // the native storage.
        Preconditions.checkState(mInitialized, "Kernel must be initialized");
        Kernels.assertAuthenticated();
        ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theDb);
        final Database aDb = get(theDb);
        // The database is looked up before the checkpoint, so an unknown name fails first.
        final Collection<String> aCheckpoints = mStorageKernel.checkpoint(theDb, theOptions);
        // After a restore checkpoint of a user database, the old database object is replaced by
        // one read from the restored index.
        if ("restore".equals(theOptions.get(CheckpointOptions.CHECKPOINT_OPERATION)) && !theDb.equals("system")) {
            // the database is read anew from its restored index: the old one caches values added after the checkpoint
            aDb.close();
            final Database aRestored = openDatabase(theDb);
            registerDatabase(aRestored);
            // its size and statistics are still those of before the restore: recomputed from the restored data as optimize does
            if (getOptions(theDb).is(DatabaseOptions.ONLINE)) {
                aRestored.optimize(Metadata.create().set(IndexOptions.OPTIMIZE_VACUUM_DATA, false).set(IndexOptions.OPTIMIZE_COMPACT, false));
            }
        }
        return aCheckpoints;
    }

    /**
     * Verifies the database's index (its orders, dictionary and statistics) and returns the report.
     */
    @Override
    public String verify(final String theDb) throws DrasatorException {
        // Needs execute permission on database administration.
        Preconditions.checkState(mInitialized, "Kernel must be initialized");
        Kernels.assertAuthenticated();
        ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theDb);
        try {
            // The verification report is returned as its string form; an IndexException is wrapped
            // with the database name.
            return get(theDb).verify().toString();
        }
        catch (IndexException e) {
            throw new DrasatorException(String.format("The database '%s' could not be verified", theDb), e);
        }
    }

    /**
     * Copies through a backup in a temporary directory, restored under the new name.
     */
    @Override
    public void copy(final String theSource, final String theTarget) throws DrasatorException {
        // Needs read permission on the source and create permission.
        Preconditions.checkState(mInitialized, "Kernel must be initialized");
        Kernels.assertAuthenticated();
        ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, theSource);
        Kernels.assertCreatePerm();
        Path aDir = null;
        try {
            // A temporary directory named ".copy-" plus the source name and a random suffix is
            // created under the home.
            aDir = Files.createTempDirectory(mHome.toPath(), ".copy-" + theSource);
            // The source is backed up into the temporary directory first.
            final Backup aBackup = backup(theSource, Backups.toDirectory(aDir.toFile()));
            // The backup is restored under the target name; the restore fails if the target
            // already exists.
            restore(aBackup, false, theTarget, false);
        }
        catch (IOException e) {
            throw new DrasatorException(String.format("The database '%s' could not be copied", theSource), e);
        }
        finally {
            if (aDir != null) {
                try {
                    // The temporary directory is deleted whether or not the copy succeeded;
                    // ALLOW_INSECURE lets Guava delete it on file systems without secure directory
                    // streams.
                    MoreFiles.deleteRecursively(aDir, RecursiveDeleteOption.ALLOW_INSECURE);
                }
                catch (IOException e) {
                    LOGGER.warn("Could not delete the temporary copy in {}", aDir, e);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConfigurationProperty(final String thePropertyName, final String theValue) throws DrasatorException {
        Kernels.assertAuthenticated();
        ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DBMS_ADMIN, "property");
        // Needs execute permission on the dbms admin resource named "property".
        mConfiguration.setProperty(thePropertyName, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File generateDiagnosticsReport(final DiagnosticsReport theReport) throws DrasatorException {
        // Needs execute permission on the dbms admin resource named "diagnostics".
        Kernels.assertAuthenticated();
        ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DBMS_ADMIN, "diagnostics");
        // Metrics include database metrics.
        theReport.setMetrics(currentStatus(true));
        final Map<String, Metadata> aConfigs = new java.util.TreeMap<>();
        // Only databases the caller may read or write are included; TreeMap orders them by name.
        for (String aDb : list()) {
            aConfigs.put(aDb, getAllOptions(aDb));
        }
        theReport.setDbConfigs(aConfigs);
        try {
            return theReport.createZip();
        }
        catch (Exception e) {
            throw new DrasatorException("The diagnostics report could not be written", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Path getTransactionLogFile(final String theDb) throws DrasatorException {
        // Needs read permission on database administration for the database.
        Kernels.assertAuthenticated();
        ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE_ADMIN, theDb);
        final Database aDb = get(theDb);
        // Only a DatabaseImpl with a log has a transaction log file; anything else is reported as
        // keeping none.
        if (!(aDb instanceof DatabaseImpl) || aDb.getLog() == null) {
            throw new DrasatorException(String.format("The database '%s' keeps no transaction log", theDb));
        }
        return ((DatabaseImpl) aDb).getTransactionLogFile();
    }

    /**
     * Each encryption operation throws the same exception without checking its arguments.
     */
    @Override
    public void setEncryptionPassword(final String thePassword) throws DrasatorException {
        throw encryptionUnavailable();
    }

    @Override
    public void changeEncryptionPassword(final String theOldPassword, final String theNewPassword) throws DrasatorException {
        throw encryptionUnavailable();
    }

    @Override
    public void removeEncryptionPassword(final String thePassword) throws DrasatorException {
        throw encryptionUnavailable();
    }

    @Override
    public void createNewEncryptionKey(final String thePassPhrase, final String theKeyName) throws DrasatorException {
        throw encryptionUnavailable();
    }

    @Override
    public void disableEncryption(final String thePassPhrase) throws DrasatorException {
        throw encryptionUnavailable();
    }

    @Override
    public Collection<String> fileKeyList(final String thePassPhrase) throws DrasatorException {
        throw encryptionUnavailable();
    }

    /**
     * The native storage of this server keeps no encryption keys for its data files.
     */
    private static DrasatorException encryptionUnavailable() {
        return new DrasatorException("Data file encryption is not available in this server");
    }

    /**
     * Forwards each user, role and permission call to the delegate and fires the matching kernel
     * event: a success event afterwards, or a Failure-flagged event before rethrowing a
     * DrasatorSecurityException. Other exceptions pass through without an event.
     */
    private static final class NotifyingSecurityManager extends ForwardingObject implements DrasatorSecurityManager, Refreshable {
        private final DrasatorSecurityManager mSSM;
        private final KernelEventNotifier mEventNotifier;

        public NotifyingSecurityManager(final DrasatorSecurityManager theSystemSecurityManager,
                                        final KernelEventNotifier theEventNotifier) {
            mSSM = theSystemSecurityManager;
            mEventNotifier = theEventNotifier;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected DrasatorSecurityManager delegate() {
            return mSSM;
        }

        /**
         * @see Refreshable#refresh()
         */
        @Override
        public void refresh() throws SecurityManagerException {
            // Forwarded only when the delegate is refreshable; invalidateSecurityCaches checks
            // this wrapper for Refreshable, so this is how a refresh reaches the delegate.
            if (mSSM instanceof Refreshable) {
                ((Refreshable) mSSM).refresh();
            } 
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void changePassword(final String theUsername, final char[] theNewPassword) throws DrasatorSecurityException, IllegalArgumentException {
            try {
                // The event carries the user name as its value, with no database.
                mSSM.changePassword(theUsername, theNewPassword);

                mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername);
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deleteUser(final String theUsername) throws DrasatorSecurityException {
            try {
                mSSM.deleteUser(theUsername);

                mEventNotifier.notifyListeners(KernelEventType.DeleteUser, null, theUsername);
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.DeleteUser, null, theUsername, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<String> getAllUsers() throws DrasatorSecurityException {
            try {
                final Collection<String> aResult = mSSM.getAllUsers();

                mEventNotifier.notifyListeners(KernelEventType.ListUsers, null);

                return aResult;
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.ListUsers, null, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<String> getUserRoles(final String theUsername) throws DrasatorSecurityException {
            try {
                final Collection<String> aRoles = mSSM.getUserRoles(theUsername);

                mEventNotifier.notifyListeners(KernelEventType.GetUserRoles, null, theUsername);

                return aRoles;
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.GetUserRoles, null, theUsername, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isSuperUser(final String theUsername) throws DrasatorSecurityException {
            try {
                final boolean aResult = mSSM.isSuperUser(theUsername);

                mEventNotifier.notifyListeners(KernelEventType.GetSuperStatus, null, theUsername);

                return aResult;
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.GetSuperStatus, null, theUsername, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isUserEnabled(final String theUsername) throws DrasatorSecurityException {
            try {
                final boolean aResult = mSSM.isUserEnabled(theUsername);

                mEventNotifier.notifyListeners(KernelEventType.GetEnabledStatus, null, theUsername);

                return aResult;
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.GetEnabledStatus, null, theUsername, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setUserEnabled(final String theUsername, final boolean theEnabled) throws DrasatorSecurityException {
            try {
                mSSM.setUserEnabled(theUsername, theEnabled);

                // The event value lists the user name and "true" or "false".
                mEventNotifier.notifyListeners(KernelEventType.SetEnabledStatus, null, Lists.newArrayList(theUsername, Boolean.toString(theEnabled)));
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.SetEnabledStatus, null, Lists.newArrayList(theUsername, Boolean.toString(theEnabled)), KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setUserRoles(final String theUserName, final Collection<String> theRoles) throws DrasatorSecurityException {
            try {
                mSSM.setUserRoles(theUserName, theRoles);

                // The event value lists the user name followed by each role.
                mEventNotifier.notifyListeners(KernelEventType.SetUserRoles, null, Lists.newArrayList(Iterables.concat(Collections.singleton(theUserName), theRoles)));
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.SetUserRoles, null, Lists.newArrayList(Iterables.concat(Collections.singleton(theUserName), theRoles)), KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addRole(final String theRole) throws DrasatorSecurityException {
            try {
                mSSM.addRole(theRole);

                mEventNotifier.notifyListeners(KernelEventType.AddRole, null, theRole);
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.AddRole, null, theRole, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deleteRole(final String theRole, final boolean isForce) throws DrasatorSecurityException {
            try {
                mSSM.deleteRole(theRole, isForce);
                mEventNotifier.notifyListeners(KernelEventType.DeleteRole, null, theRole);
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.DeleteRole, null, theRole, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<String> getAllRoles() throws DrasatorSecurityException {
            try {
                final Collection<String> aRoles = mSSM.getAllRoles();

                mEventNotifier.notifyListeners(KernelEventType.ListRoles, null);

                return aRoles;
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.ListRoles, null, null, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<String> getUsersWithRole(final String theRole) throws DrasatorSecurityException {
            try {
                final Collection<String> aUsers = mSSM.getUsersWithRole(theRole);

                mEventNotifier.notifyListeners(KernelEventType.GetUsersWithRole, null, theRole);

                return aUsers;
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.GetUsersWithRole, null, theRole, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addRolePerm(final Permission thePermission) throws DrasatorSecurityException {
            try {
                mSSM.addRolePerm(thePermission);

                mEventNotifier.notifyListeners(KernelEventType.RolePermissionGrant, null, thePermission);
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.RolePermissionGrant, null, thePermission, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addUserPerm(final Permission thePermission) throws DrasatorSecurityException {
            try {
                mSSM.addUserPerm(thePermission);

                mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, thePermission);
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, thePermission, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addPermissions(final Stream<Permission> thePermissions) throws DrasatorSecurityException {
            // The permissions are recorded as the delegate consumes the stream, so events cover
            // only those read before a failure.
            List<Permission> aPermissions = Lists.newArrayList();

            try {
                // peek records each permission at the moment the delegate pulls it from the
                // stream.
                mSSM.addPermissions(thePermissions.peek(aPermissions::add));

                aPermissions.forEach(p -> mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, p));
            } catch (final DrasatorSecurityException e) {
                // On failure, each permission read so far gets a Failure event.
                aPermissions.forEach(p -> mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, p, KernelEvent.Flags.Failure));

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @SuppressWarnings("unchecked")
        public void deletePermission(final Permission thePermission) throws DrasatorSecurityException {
            // The event type follows the permission's subject: "*" gives a wildcard revoke, a user
            // subject a user revoke, anything else a role revoke.
            final KernelEventType aType;

            // The revoke in dbPermissions uses the "*" subject, so it is reported as a wildcard
            // revoke.
            if (thePermission.getSubject().equals("*")) {
                aType = KernelEventType.WildcardPermissionRevoke;
            }
            else if (thePermission.getSubjectType() == CoreResourceType.USER) {
                aType = KernelEventType.UserPermissionRevoke;
            }
            else {
                aType = KernelEventType.RolePermissionRevoke;
            }

            try {
                mSSM.deletePermission(thePermission);

                mEventNotifier.notifyListeners(aType, null, thePermission);
            }
            catch (DrasatorSecurityException | SecurityManagerException e) {
                mEventNotifier.notifyListeners(aType, null, thePermission, KernelEvent.Flags.Failure);

                // A DrasatorSecurityException keeps its type; a SecurityManagerException is
                // rethrown by Throwables.propagate, wrapped when checked.
                Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
                throw Throwables.propagate(e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deleteRolePerm(final Permission thePermission) throws DrasatorSecurityException {
            try {
                mSSM.deleteRolePerm(thePermission);

                mEventNotifier.notifyListeners(KernelEventType.RolePermissionRevoke, null, thePermission);
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.RolePermissionRevoke, null, thePermission, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deleteUserPerm(final Permission thePermission) throws DrasatorSecurityException {
            try {
                mSSM.deleteUserPerm(thePermission);

                mEventNotifier.notifyListeners(KernelEventType.UserPermissionRevoke, null, thePermission);
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.UserPermissionRevoke, null, thePermission, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<Permission> getEffectiveUserPerms(final String theUsername) throws DrasatorSecurityException {
            try {
                final Collection<Permission> aResult = mSSM.getEffectiveUserPerms(theUsername);

                mEventNotifier.notifyListeners(KernelEventType.GetEffectiveUserPermissions, null, theUsername);

                return aResult;
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.GetEffectiveUserPermissions, null, theUsername, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<Permission> getRolePerms(final String theRole) throws DrasatorSecurityException {
            try {
                final Collection<Permission> aResult = mSSM.getRolePerms(theRole);

                mEventNotifier.notifyListeners(KernelEventType.GetRolePermissions, null, theRole);

                return aResult;
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.GetRolePermissions, null, theRole, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<Permission> getUserPerms(final String theUsername) throws DrasatorSecurityException {
            try {
                final Collection<Permission> aResult = mSSM.getUserPerms(theUsername);

                mEventNotifier.notifyListeners(KernelEventType.GetUserPermissions, null, theUsername);

                return aResult;
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.GetUserPermissions, null, theUsername, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addUser(final String theUsername, final boolean theSuperuser, final PasswordData thePassword) {
            try {
                mSSM.addUser(theUsername, theSuperuser, thePassword);
                mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername);
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername, KernelEvent.Flags.Failure);
                throw e;
            }
        }

        @Override
        public void changeUserPassword(final String theUsername, final PasswordData thePassword) {
            try {
                mSSM.changeUserPassword(theUsername, thePassword);
                mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername);
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername, KernelEvent.Flags.Failure);
                throw e;
            }
        }

        @Override
        public void addUser(final String theUsername, final boolean theSuperuser, final char[] thePassword) throws DrasatorSecurityException {
            try {
                mSSM.addUser(theUsername, theSuperuser, thePassword);

                mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername);
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername, KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addUserRole(final String theUsername, final String theRole) throws DrasatorSecurityException {
            try {
                mSSM.addUserRole(theUsername, theRole);

                mEventNotifier.notifyListeners(KernelEventType.AddUserRole, null, Lists.newArrayList(theUsername, theRole));
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.AddUserRole, null, Lists.newArrayList(theUsername, theRole), KernelEvent.Flags.Failure);

                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deleteUserRole(final String theUsername, final String theRole) throws DrasatorSecurityException {
            try {
                mSSM.deleteUserRole(theUsername, theRole);

                mEventNotifier.notifyListeners(KernelEventType.DeleteUserRole, null, Lists.newArrayList(theUsername, theRole));
            }
            catch (final DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.DeleteUserRole, null, Lists.newArrayList(theUsername, theRole), KernelEvent.Flags.Failure);

                throw e;
            }

        }
    }

    /**
     * An extension of the database connection that handles the broadcasting of events as well as server side validation
     * of things happening on a connection.  It isn't going to handle all the stuff with transactions or security or ....
     */
    private class NotifyingDatabaseConnection extends DelegatingDatabaseConnection {

        /**
         * The open event fires only with start/end events on, a separate setting from the one that
         * decides whether this wrapper is used.
         */
        NotifyingDatabaseConnection(DatabaseConnection theConnection) {
            super(theConnection);

            // The open event carries the connection's name.
            if (mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_START_END_EVENTS_ENABLED)) {
                mEventNotifier.notifyListeners(KernelEventType.ConnectionOpen, theConnection.getName());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void add(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            // The event fires after the add succeeds and carries the database name and the
            // transaction id as text.
            try {
                super.add(theSource);

                // Every failure goes through propagateException, which fires a failure event for
                // security failures.
                mEventNotifier.notifyListeners(KernelEventType.DataAdd,
                                               delegate().getName(),
                                               delegate().getTxId()
                                                         .toString());
            }
            catch(final Exception e){
                throw propagateException(e, KernelEventType.DataAdd);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void remove(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            try {
                super.remove(theSource);

                mEventNotifier.notifyListeners(KernelEventType.DataRemove,
                                               delegate().getName(),
                                               delegate().getTxId()
                                                         .toString());
            }
            catch(final Exception e){
                throw propagateException(e, KernelEventType.DataRemove);
            }

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void begin() throws DatabaseException, DrasatorSecurityException {
            // A random id is generated and passed to begin(UUID), so both forms emit one TxBegin
            // event.
            begin(UUID.randomUUID());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void begin(final java.util.UUID txId) throws DatabaseException, DrasatorSecurityException {
            try {
                // The inner KernelDbConnection checks write permission before the transaction
                // begins.
                super.begin(txId);

                mEventNotifier.notifyListeners(Kernels.event(KernelEventType.TxBegin)
                                                      .db(delegate().getName())
                                                      .value(txId.toString())
                                                      .create());
            }
            catch(final Exception e){
                throw propagateException(e, KernelEventType.TxBegin);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            try {
                super.clearAll();

                mEventNotifier.notifyListeners(KernelEventType.DataRemoveAll,
                                               delegate().getName(),
                                               delegate().getTxId()
                                                         .toString());
            }
            catch(final Exception e){
                throw propagateException(e, KernelEventType.DataRemoveAll);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void clearContext(final Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            try {
                super.clearContext(theRes);

                mEventNotifier.notifyListeners(KernelEventType.DataRemoveContext,
                                               delegate().getName(),
                                               delegate().getTxId()
                                                         .toString());
            }
            catch(final Exception e){
                throw propagateException(e, KernelEventType.DataRemoveContext);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws DatabaseException, DatabaseConsistencyException {
            // Whether the connection is open is read before closing, since closing changes it.
            KernelEvent aEvent = null;
            // Only a connection that was open produces a close event.
            boolean isOpen = isOpen();

            if (isOpen && mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_START_END_EVENTS_ENABLED)) {
                aEvent = Kernels.event(KernelEventType.ConnectionClose).db(delegate().getName()).create();
            }

            try {
                // The close event fires in the finally block, even when closing throws.
                super.close();
            }
            finally {
                if (aEvent != null) {
                    mEventNotifier.notifyListeners(aEvent);
                }
            }

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CommitResult commit() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {

            // The id is read before committing so the event carries the id of the transaction that
            // was committed.
            UUID aId = delegate().getTxId();
            try {
                CommitResult aResult = super.commit();

                mEventNotifier.notifyListeners(Kernels.event(KernelEventType.TxCommit)
                                                      .db(delegate().getName())
                                                      .value(new LoggedCommitResult(aId.toString(),
                                                                                    aResult.getAdded(),
                                                                                    aResult.getRemoved()))
                                                      .create());

                return aResult;
            }
            catch(final Exception e){
                throw propagateException(e, KernelEventType.TxCommit);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void rollback() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            UUID aId = delegate().getTxId();
            try {
                super.rollback();

                mEventNotifier.notifyListeners(Kernels.event(KernelEventType.TxRollback)
                                                      .db(delegate().getName())
                                                      .value(aId.toString())
                                                      .create());

            }
            catch(final Exception e){
                throw propagateException(e, KernelEventType.TxRollback);
            }
        }

        /**
         * Fires a failure event for security failures, then rethrows database, consistency and
         * security exceptions as they are; anything else is wrapped in DatabaseException. It
         * always throws; the return type lets callers write throw.
         */
        private DatabaseException propagateException(final Throwable e, KernelEventType eventType) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            if (Kernels.isSecurityException(e)) {
                mEventNotifier.notifyListeners(eventType, delegate().getName(), delegate().getTxId(), KernelEvent.Flags.Failure);
            }

            // Rethrow order matters only for an exception that is an instance of more than one of
            // these types.
            Throwables.propagateIfInstanceOf(e, DatabaseException.class);
            Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
            Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);

            throw new DatabaseException(e);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public UUID getTxId() {
            return delegate().getTxId();
        }
    }

    /**
     * Wraps each connection from getConnection: captures the subject at creation, checks write
     * permission against the thread's subject before every write and transaction operation, and
     * attaches an execution monitor to each query it creates.
     */
    private final class KernelDbConnection extends DelegatingDatabaseConnection {
        private final Subject mSubject;
        private final boolean mReasoningEnabled;
        private final Duration mQueryTimeout;

        private KernelDbConnection(final DatabaseConnection theConnection, final boolean theReasoningFlag, final Duration theTimeout) {
            super(theConnection);
            // The subject bound when getConnection ran; close logs this one out, not whichever is
            // bound at close time.
            mSubject = SecurityUtils.getSubject();
            mReasoningEnabled = theReasoningFlag;
            mQueryTimeout = theTimeout;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws DatabaseException, DatabaseConsistencyException {
            // Close failures are logged, not thrown, so closing never fails for the caller.
            try {
                // With a transaction id the underlying connection stays open and only the subject
                // is logged out.
                finishConnection(getTxId(), super.delegate(), mSubject);
            }
            catch (final UnknownTransactionException e) {
                LOGGER.error("Transaction was active, but not current", e);
            }
            catch (final DrasatorException e) {
                LOGGER.error("There was an error closing a connection", e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void rollback() throws DrasatorException {
            // Each write and transaction operation checks write permission at call time, so
            // permission changes apply to connections already open.
            Kernels.assertWritePerms(getName());
            super.rollback();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CommitResult commit() throws DrasatorException {
            Kernels.assertWritePerms(getName());
            return super.commit();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void begin() throws DrasatorException {
            Kernels.assertWritePerms(getName());
            super.begin();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void begin(final java.util.UUID txId) throws DrasatorException {
            Kernels.assertWritePerms(getName());
            super.begin(txId);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void remove(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            Kernels.assertWritePerms(getName());
            super.remove(theSource);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void clearContext(final Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            Kernels.assertWritePerms(getName());
            super.clearContext(theRes);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            Kernels.assertWritePerms(getName());
            super.clearAll();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void add(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            Kernels.assertWritePerms(getName());
            super.add(theSource);
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) throws MalformedQuery {
            try {
                // The query is created by the delegate first; update queries get a write
                // permission check at execution.
                Query<T> aQuery = super.createQuery(theQuery, theBaseURI);

                // The check is deferred to execution because it depends on the subject bound at
                // that time.
                if (aQuery instanceof UpdateQuery) {
                    aQuery = (Query<T>) new SecuredUpdateQuery(((UpdateQuery) aQuery), getName());
                }

                final String aUser = ShiroUtils.getAuthenticatedUsername();
                // The monitor registers the query with the query manager under the caller,
                // database, reasoning flag and timeout, which is how getAllQueries and killQuery
                // find it.
                final ExecutionMonitor aMonitor = mQueryManager.newExecutionMonitor(DrasatorKernel.this.getId(), aQuery, getName(), aUser, mReasoningEnabled, mQueryTimeout);

                aQuery.setMonitor(aMonitor);

                return aQuery;
            }
            catch (final DrasatorAuthorizationException e) {
                // Authorization failures are rethrown as they are.
                throw e;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public UpdateQuery update(final String theQuery, final String theBaseURI) throws MalformedQuery {
            // Update queries get the write permission check at execution.
            return new SecuredUpdateQuery(super.update(theQuery, theBaseURI), getName());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public IndexQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQuery {
            // Going through createQuery gives the query an execution monitor before its type is
            // checked.
            Query<?> aQuery = createQuery(theQuery, theBaseURI);
            if (aQuery instanceof IndexQuery && ((IndexQuery) aQuery).isAsk()) {
                return (IndexQuery) aQuery;
            }

            throw new MalformedQuery("Attempting to create an Ask query, but one was not provided");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public IndexQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQuery {
            Query<?> aQuery = createQuery(theQuery, theBaseURI);
            if (aQuery instanceof IndexQuery && ((IndexQuery) aQuery).isGraph()) {
                return (IndexQuery) aQuery;
            }

            throw new MalformedQuery("Attempting to create a graph query, but one was not provided");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public IndexQuery<SelectQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQuery {
            Query<?> aQuery = createQuery(theQuery, theBaseURI);
            if (aQuery instanceof IndexQuery && ((IndexQuery) aQuery).isSelect()) {
                return (IndexQuery) aQuery;
            }

            throw new MalformedQuery("Attempting to create a select query, but one was not provided");
        }

    }

    /**
     * Binds one user and database to the named graph security manager so query evaluation can ask
     * per-graph access questions without either.
     */
    private static final class NamedGraphSecurityManagerGraphFilter implements GraphFilter {
        private final NamedGraphSecurityManager mSecurityManager;

        private final String mUser;
        private final String mDatabase;

        NamedGraphSecurityManagerGraphFilter(final NamedGraphSecurityManager theSecurityManager, final String theUser, final String theDatabase) {
            mSecurityManager = theSecurityManager;
            mUser = theUser;
            mDatabase = theDatabase;
        }

        /**
         * Asks whether the bound user may perform the action on the given graph of the bound
         * database.
         */
        @Override
        public boolean canAccess(final ActionType theAction, final Resource theURI) {
            return mSecurityManager.canAccess(mUser, mDatabase, theAction, theURI);
        }

        @Override
        public Iterable<Resource> hasAccessTo(final ActionType theAction) {
            return mSecurityManager.hasAccessTo(mUser, mDatabase, theAction);
        }
    }
    /**
     * Job which exits the process if the currently loaded license has expired.
     */
    public final static class ShutdownJob implements Job {

        /**
         * {@inheritDoc}
         */
        @Override
        public void execute(final JobExecutionContext theJobExecutionContext) throws JobExecutionException {
            // The license file is present when scheduled by scheduleExpirationJob, which always
            // stores it.
            final File aFile = (File) theJobExecutionContext.getMergedJobDataMap()
                                                            .get("file");

            DrasatorLicense aLicense = null;

            // With a file, the license is reread so a renewed license stops the exit and gets its
            // own expiration job.
            if (aFile != null) {
                try {
                    // The current job is deleted first so the new one can be stored under the same
                    // fixed key.
                    theJobExecutionContext.getScheduler()
                                          .deleteJob(mShutdownJobKey);

                    // A failure to reread the license or to reschedule makes the job fail instead
                    // of exiting.
                    aLicense = new DrasatorLicense(aFile);

                    // A license with no expiration date schedules nothing further.
                    scheduleExpirationJob(theJobExecutionContext.getScheduler(), aLicense);
                }
                catch (final Exception e) {
                    throw new JobExecutionException(e);
                }
            }

            // we don't zero this on purpose, just in case something else doesn't like that ....
            int aExitCode = 1;

            // An optional "code" entry overrides the exit code: "3" exits with 3, while text that
            // is not a number keeps 1.
            if (theJobExecutionContext.getMergedJobDataMap()
                                      .containsKey("code")) {
                try {
                    aExitCode = Integer.parseInt(theJobExecutionContext.getMergedJobDataMap()
                                                                       .getString("code"));
                }
                catch (final NumberFormatException e) {
                    // ignore.. it just won't have the value they specified and will fallback to not 0
                }
            }

            // Without a file the current time stands in for the expiration date in the check
            // below.
            final Date aExpiration = (aLicense != null) ? aLicense.getInfo()
                                                                  .getExpirationDate()
                                                        : new Date();

            // A license with no expiration date never ends the process here.
            if (aExpiration != null && aExpiration.before(new Date())) {
                LOGGER.info("Your Drasator license period has expired.  Please visit http://vendor.example for information on obtaining a new license.");

                System.exit(aExitCode);
            }

            // time is still valid
        }
    }
}
