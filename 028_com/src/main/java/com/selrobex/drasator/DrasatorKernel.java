/*
 * Runs the database server core for one home directory. It locks that directory, reads the system
 * catalog, builds a Database object for each catalog entry and caches it, and checks permissions
 * before administrative actions such as create, drop, copy, restore, migrate, optimize and
 * bringing a database online or offline. Most public methods require initialize (or
 * setServerOptions) to have run first. Two pieces of state must stay in step: the catalog in
 * mSystemInfo, which holds names, options and the ONLINE flag, and mDbCache, which holds the
 * loaded Database objects; get returns a database only when it is present in both. Connections are
 * returned in layers: KernelDbConnection adds write checks, query monitoring and logout on close,
 * and named-graph filtering and event publishing are added around it when enabled. Quartz jobs
 * shut the process down when the license expires and bring a database back online after a hard
 * offline.
 */
package com.selrobex.drasator;

import com.clarkparsia.license.License;
import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Dates;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Optionals;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.io.MultiOutputStream;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionClosedCallback;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.DelegatingDatabaseConnection;
import com.selrobex.drasator.db.SecuredDatabaseConnection;
import com.selrobex.drasator.db.event.DatabaseOfflineEvent;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.PartitionedMetadata;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DatabaseResourceType;
import com.selrobex.drasator.security.NamedGraphSecurityManager;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.SecurityResourceTypes;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.selrobex.drasator.server.InvalidDatabaseStateException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ForwardingObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import info.aduna.io.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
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
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedOperation;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.clarkparsia.license.VersionValidator.isValidVersionExpression;
import static com.clarkparsia.license.VersionValidator.isValidVersionNumber;
import static com.selrobex.common.protocols.server.ServerOptions.SECURITY_DISABLED;
import static com.selrobex.common.rdf.rio.RDFStreams.estimatedCount;
import static com.selrobex.common.rdf.rio.RDFStreams.forFiles;
import static com.selrobex.common.rdf.rio.RDFStreams.hasContext;
import static com.selrobex.common.rdf.rio.parser.ParserConfigs.getDefaultParserConfig;
import static com.selrobex.drasator.DrasatorConfiguration.BACKUP_DIR;
import static com.selrobex.drasator.DrasatorVersion.VERSION;
import static com.selrobex.drasator.db.DatabaseOptions.CREATION_TIME;
import static com.selrobex.drasator.db.DatabaseOptions.CREATOR;
import static com.selrobex.drasator.db.DatabaseOptions.IGNORE_BULK_LOAD_FILE_ERRORS;
import static com.selrobex.drasator.db.DatabaseOptions.LAST_COMMITTED_TX;
import static com.selrobex.drasator.db.DatabaseOptions.MODIFICATION_TIME;
import static com.selrobex.drasator.db.DatabaseOptions.NAME;
import static com.selrobex.drasator.db.DatabaseOptions.NAMESPACES;
import static com.selrobex.drasator.db.DatabaseOptions.ONLINE;
import static com.selrobex.drasator.db.DatabaseOptions.PRESERVE_BNODE_IDS;
import static com.selrobex.drasator.db.DatabaseOptions.PROGRESS_MONITOR_ENABLED;
import static com.selrobex.drasator.db.DatabaseOptions.QUERY_TIMEOUT;
import static com.selrobex.drasator.db.DatabaseOptions.STRICT_PARSING;
import static com.selrobex.drasator.db.DatabaseOptions.TRANSACTIONS_DURABLE;
import static com.selrobex.drasator.index.IndexOptions.PERSIST;
import static com.selrobex.drasator.index.IndexOptions.PROGRESS_OUTPUT;
import static com.selrobex.drasator.index.DrasatorIndexLoader.loadWithoutExceptions;
import static com.selrobex.drasator.metadata.MetaProperties.CREATABLE;
import static com.selrobex.drasator.metadata.MetaProperties.DB_OPTION;
import static com.selrobex.drasator.metadata.MetaProperties.INDEX_OPTION;
import static com.selrobex.drasator.metadata.MetaProperties.PROP_TO_NAME;
import static com.selrobex.drasator.metadata.MetaProperties.combine;
import static com.selrobex.drasator.metadata.MetaProperties.partition;
import static com.selrobex.drasator.security.ActionType.CREATE;
import static com.selrobex.drasator.security.ActionType.DELETE;
import static com.selrobex.drasator.security.ActionType.EXECUTE;
import static com.selrobex.drasator.security.ActionType.READ;
import static com.selrobex.drasator.security.ActionType.WRITE;
import static com.selrobex.drasator.security.CoreResourceType.DATABASE;
import static com.selrobex.drasator.security.CoreResourceType.DATABASE_ADMIN;
import static com.selrobex.drasator.security.CoreResourceType.DATABASE_METADATA;
import static com.selrobex.drasator.security.CoreResourceType.DBMS_ADMIN;
import static com.selrobex.drasator.security.CoreResourceType.NAMED_GRAPH;
import static com.selrobex.drasator.security.ShiroUtils.createSuperUser;
import static com.selrobex.drasator.security.ShiroUtils.getAuthenticatedUserIP;
import static com.selrobex.drasator.security.ShiroUtils.getAuthenticatedUsername;
import static com.selrobex.drasator.security.shiro.SecurityOptions.NAMED_GRAPH_SECURITY;
import static com.selrobex.drasator.security.shiro.SecurityOptions.NAMED_GRAPH_SECURITY_ENABLED;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Predicates.instanceOf;
import static com.google.common.base.Predicates.not;
import static com.google.common.base.Predicates.or;
import static com.google.common.collect.Iterables.transform;
import static java.lang.String.format;
import static java.util.Collections.singleton;
import static java.util.UUID.randomUUID;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

/**
 * <p>Implementation of the Drasator Kernel</p>
 *
 */
@Singleton
public final class DrasatorKernel implements Kernel, QueryManager {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorKernel.class);

	/**
	 * The license info property for the database count limit
	 */
	private static final InfoProperty<Integer> DATABASE_LIMIT   = DrasatorLicense.property("database.count.limit", Integer.class);
	/**
	 * The license info property for connection count limit
	 */
	private static final InfoProperty<Integer> CONNECTION_LIMIT = DrasatorLicense.property("database.connection.limit", Integer.class);

	/**
	 * Name of the backup entry holding the system catalog options of a database
	 */
	private static final String BACKUP_CATALOG_INFO = "options.bk";

	/**
	 * An implementation of an IndexIO for interacting with the file system
	 */
	private final IndexIO mIndexIO;

	/**
	 * The system catalog that contains information about the databases in this kernel
	 */
	private final SystemInfo mSystemInfo;

	/**
	 * Cache of all the database instances for this kernel
	 */
	private final Map<String,Database> mDbCache = new MapMaker().concurrencyLevel(16).makeMap();

	/**
	 * Dependency factory for constructing databases
	 */
	private final DatabaseFactory<Database> mDatabaseFactory;

	/**
	 * The task scheduler used for executing maintenance tasks
	 */
	private final Scheduler mScheduler;

	/**
	 * A lock for this Drasator Home to ensure that only one instance of Drasator at a time may start using this home directory
	 */
	private final KernelLock mSystemLock;

	/**
	 * Factory for associating types which contain knowledge on how to bulk load data for particular underlying Index implementations
	 */
	private final IndexBulkLoaderFactory mBulkLoaderFactory;

	/**
	 * The global limit for the size of databases
	 */
	private final IndexLimit mIndexLimit;

	/**
	 * The limit of the number of databases that may be created.
	 */
	private final int mDatabaseCountLimit;	
	
	/**
	 * The maximum allowed open connections.
	 */
	private final int mOpenConnectionLimit;	

	/**
	 * The notifier used to notify listeners when events occur
	 */
	private final KernelEventNotifier mEventNotifier;

	/**
	 * The query manager used for monitoring / tracking queries
	 */
	private final KernelQueryManager mQueryManager;

	/**
	 * The installation configuration for the Drasator home this kernel is in
	 */
	private final DrasatorConfiguration mConfiguration;

	/**
	 * The underlying security manager to wrap for user management
	 */
	private final DrasatorSecurityManager mSecuredSecurityManager;
	/**
	 * Base Drasator home directory for this kernel
	 */
	private final File mHome;
	/**
	 * Named Graph security manager
	 */
	private final NamedGraphSecurityManager mNamedGraphSecurity;
	/**
	 * Runtime options for this server, which may or may not be specified by the user
	 */
	private Options mOptions = Options.empty();
	/**
	 * The shiro security manager
	 */
	private final org.apache.shiro.mgt.SecurityManager mSecurityManager;

	/**
	 * Kernel extensions which are currently installed
	 */
	private final Set<KernelExtension> mKernelExtensions;

	/**
	 * The ID of this kernel instance
	 */
	private final String mId;

	/**
	 * The details of the license installed in this system
	 */
	private final License mLicenseInfo;

	/**
	 * Wrapper for the id argument to support optional parameters
	 */
	private static final class KernelIdArg {
		/**
		 * Stays null when no binding named "id" exists, because the injection is optional; or()
		 * then supplies the value.
		 */
		@Inject(optional=true)
		@Named("id")
		private String mId;

		/**
		 * Returns the first non-null of the injected id, theDefault and theOtherDefault. Guava's
		 * firstNonNull throws when both of its arguments are null, so the inner call needs a
		 * non-null last fallback; the constructor passes a random UUID there.
		 */
		public String or(String theDefault, String theOtherDefault) {
			return MoreObjects.firstNonNull(mId, MoreObjects.firstNonNull(theDefault, theOtherDefault));
		}
	}

	/**
	 * Constructor
	 *
	 * @param theDbFactory      the database factory to use for constructing new DB instances
	 * @param theIndexIO        the index io
	 * @param theInfo           the system catalog info
	 * @param theScheduler      the task scheduler
	 * @param theExtensions     any kernel extensions
	 * @param theListeners      any kernel event listeners
	 * @param theHome           the base directory for the system
	 * @param theBulkLoaderFactory the loader factory
	 * @param theBus            the event bus
	 * @param theLicense        the license
	 * @param theIndexLimit     the limit of the size of databases
	 * @param theSecurityManager the global security manager of the installation
	 * @param theSystemSecurityManager the non-realm dependent security manager
	 * @param theNamedGraphSecurityManager the named graph security manager
	 * @param theConfiguration the installation configuration
	 * @param theId the ID of this kernel instance
	 *
	 * @throws com.selrobex.drasator.DrasatorException if Drasator is unable to initialize
	 */
	@Inject
	private DrasatorKernel(final DatabaseFactory theDbFactory,
	                      final IndexIO theIndexIO,
	                      final SystemInfo theInfo,
	                      final Scheduler theScheduler,
	                      OptionalConstructorParam<Set<KernelExtension>> theExtensions,
	                      OptionalConstructorParam<Set<KernelEventListener>> theListeners,
	                      @Named("drasator.home") final File theHome,
	                      final IndexBulkLoaderFactory theBulkLoaderFactory,
	                      final EventBus theBus,
	                      final DrasatorLicense theLicense,
	                      final IndexLimit theIndexLimit,
	                      final org.apache.shiro.mgt.SecurityManager theSecurityManager,
	                      final DrasatorSecurityManager theSystemSecurityManager,
	                      final NamedGraphSecurityManager theNamedGraphSecurityManager,
	                      final DrasatorConfiguration theConfiguration,
	                      final KernelIdArg theId) throws DrasatorException {
		// The home lock is taken before any catalog or license work. A second process on the same
		// home therefore exits inside KernelLock before it touches anything.
		mSystemLock = new KernelLock(theHome);
		mHome = theHome;
		// Example: with no injected id and no "id" configuration property, the id is a new random
		// UUID string on every start. Ids are therefore stable across restarts only when one of
		// the first two sources is set.
		mId = theId.or(theConfiguration.getProperty("id"), UUID.randomUUID().toString());
		Kernels.checkHome(mHome);
		// Runs before any field is assigned. It can end the JVM when the maintenance term has
		// lapsed after an upgrade, and it schedules the license-expiry shutdown job.
		validateMaintenanceWindow(theInfo, theLicense, theScheduler);
		mConfiguration = theConfiguration;
		mIndexLimit = theIndexLimit;
		// The license limits are read once here. assertDbCountLimit and assertOpenConnectionLimit
		// later compare against these fixed values, so a changed license takes effect only after
		// the kernel is rebuilt.
		mDatabaseCountLimit = theLicense.getData(DATABASE_LIMIT);
		mOpenConnectionLimit = theLicense.getData(CONNECTION_LIMIT);
		mKernelExtensions = theExtensions.or(Collections.<KernelExtension>emptySet());
		// The notifier gets both the extensions and the listeners, so later notifyExtensions and
		// notifyListeners calls can reach each group separately.
		mEventNotifier = new KernelEventNotifier(theBus, theExtensions, theListeners);
		mBulkLoaderFactory = theBulkLoaderFactory;
		mIndexIO = theIndexIO;
		mSystemInfo = theInfo;
		mDatabaseFactory = theDbFactory;
		mScheduler = theScheduler;


		// The logging flag decides below whether user, role and permission operations publish
		// events.
		final boolean aLoggingEnabled = mEventNotifier.isLoggingEnabled();
		mQueryManager = KernelQueryManager.builder()
		                                  .scheduler(mScheduler)
		                                  .eventNotifier(mEventNotifier)
		                                  .build();
		// getUserManager, getRoleManager and getPermissionManager each return this field. With
		// logging enabled, every security operation made through those getters fires a success or
		// failure event.
		mSecuredSecurityManager = aLoggingEnabled
				? new NotifyingSecurityManager(theSystemSecurityManager, mEventNotifier)
				: theSystemSecurityManager;
		mSecurityManager = theSecurityManager;
		mNamedGraphSecurity = theNamedGraphSecurityManager;

		mLicenseInfo = theLicense.getInfo();

		// When the DATABASE_TO_REPAIR system property is set, the kernel runs in repair mode. It
		// repairs that one directory (the name system is skipped), prints any repair failure to
		// standard error, releases the home lock and does not register for shutdown.
		final String aDatabaseToRepair = System.getProperty("DATABASE_TO_REPAIR");
		if (aDatabaseToRepair != null) {
			if (!aDatabaseToRepair.equals("system")) {
				try {
					// The directory is resolved against the home, so the property holds a database
					// name, not a path.
					mIndexIO.repair(new File(theHome, aDatabaseToRepair));
				}
				catch (Exception e) {
					System.err.format("Database %s is invalid and the repair failed: %s%n", aDatabaseToRepair, e.getMessage());
				}
			}
			// In repair mode the lock is released at once, which leaves the home unlocked after
			// the repair instead of waiting for a shutdown.
			mSystemLock.unlock();
		}
		else {
			// In normal mode the kernel registers with KernelShutdown. shutdown() unregisters it
			// again before closing anything.
			KernelShutdown.register(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getId() {
		// Built in the constructor from the injected id, the configuration "id" property or a
		// random UUID, in that order.
		return mId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setServerOptions(final Options theOptions) throws DrasatorException {
		// mOptions starts as Options.empty(), so this branch only writes debug logging of the old
		// and new option sets.
		if (mOptions != null) {
			LOGGER.debug("Setting new server options for kernel");
			LOGGER.debug("Existing options are {}", mOptions);
			LOGGER.debug("New options are {}", theOptions);
		}
		// The options are stored before initialize, so start() and every later getConnection call
		// see them. initialize starts the kernel only on its first call, so a later call here only
		// replaces the options.
		mOptions = theOptions;
		initialize();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Options getServerOptions() {
		// Callers get the result of copy(), not the stored field itself.
		if (mOptions == null) {
			return Options.empty();
		}
		return mOptions.copy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getLastCommitId() {
		// Passed straight through to the system catalog.
		return mSystemInfo.getLastCommitId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize() throws DrasatorException {
		// mInitialized is set in finally, so a start() that throws still marks the kernel
		// initialized and a second call will not retry start. The welcome message is printed only
		// when start completes.
		if (!mInitialized) {
			try {
				start();
				Kernels.printWelcomeMessage(mLicenseInfo);
			}
			finally {
				mInitialized = true;
			}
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
	 * Checks the license's maintenance term against the version last run on this home, and
	 * schedules the license-expiry shutdown. Any DrasatorException, including a failure to
	 * schedule, is swallowed here, so a scheduling failure does not stop startup.
	 */
	private static void validateMaintenanceWindow(final SystemInfo theSystemInfo, final DrasatorLicense theLicense, final Scheduler theScheduler) {
		// The license info is read once and used for both the support-end date and the version
		// expression.
		final License aInfo = theLicense.getInfo();
		
		try {
			String aLastVersionRun = theSystemInfo.getLastVersionRun();
			// This is computed before the null default below. A fresh home with no recorded
			// version therefore still gets VERSION recorded when the support window is valid.
			final boolean aSetVersionInfo = !VERSION.equals(aLastVersionRun);
			// A missing last version is treated as the current one, so the expiry check below can
			// never stop a home that has not been run before.
			if (aLastVersionRun == null) {
				aLastVersionRun = VERSION;
			}
	
			// The check applies only when the support end date lies in the past. With no end date,
			// or one in the future, the code falls to the else branch and records the version.
			if (aInfo.getSupportEndDate() != null && aInfo.getSupportEndDate().before(new Date())) {
				// The process exits only when all three hold: the license names a version range,
				// not one fixed version, and the home last ran a different version. Example: a
				// lapsed range key on a home last run by an older version prints the notice and
				// exits with code 1.
				if (isValidVersionExpression(aInfo.getVersion()) && // it's a version-dependent key 
						!isValidVersionNumber(aInfo.getVersion()) && // it's not a fixed, single version key
						!VERSION.equals(aLastVersionRun) // and we just upgraded to a new version
						) {
					System.out.println(Strings.repeat("*", 60));
					System.out.println("The maintenance & support term associated with this license has expired.");
					System.out.println("This key can no longer be used for automatic upgrade to the latest maintenance release.");
					System.out.println("Please visit http://www.vendor.example or contact the support team for information on how to renew M&S.");
					System.out.println(Strings.repeat("*", 60));
					System.exit(1);
				}
			}
			else if (aSetVersionInfo) { // we should only set the version if the support window is valid
				// The version is recorded only inside the support window. After expiry the home
				// keeps its older recorded version, so the same check repeats on every later
				// start.
				theSystemInfo.setLastVersionRun(VERSION);
			}
			
			// Runs on both branches unless the process exited above. A scheduling failure arrives
			// as a DrasatorException and is dropped by the catch below, so startup continues
			// without the expiry job.
			scheduleExpirationJob(theScheduler, theLicense);
		} catch (DrasatorException ignore) {
		}
	}

	/**
	 * Schedule an automatic shutdown job when this license expires.
	 *
	 * @param theScheduler      the Job scheduler
	 * @param theLicense        the license for Drasator
	 */
	private static void scheduleExpirationJob(final Scheduler theScheduler, final DrasatorLicense theLicense) throws DrasatorException {

		// A license without an expiration date gets no shutdown job.
		if (theLicense.getInfo().getExpirationDate() != null) {
			// The grace period is read through SystemUtil under the key expiration.grace.period,
			// with a default of seven days in milliseconds. Example: a license expiring at
			// midnight fires the job seven days after that midnight.
			long aGracePeriod = SystemUtil.getPropertyAsLong("expiration.grace.period", TimeUnit.DAYS.toMillis(7));
			// The job and trigger use fixed keys in the "shutdown" group, so the scheduler holds
			// one job under this identity.
			final JobDetail aJob = JobBuilder.newJob(ShutdownJob.class).withIdentity("job:shutdown", "shutdown").build();
			aJob.getJobDataMap().put("message", "Your Drasator license period has expired.  Please visit http://www.vendor.example for information on obtaining a new license.");
			// The license file is stored with the job so that ShutdownJob can reread it when it
			// fires and schedule the next check from whatever license is then on disk.
			aJob.getJobDataMap().put("file", theLicense.getFile());

			// The trigger starts once, at expiry plus grace, and is bound to the job built above.
			Trigger aJobTrigger = newTrigger().withIdentity("trigger:shutdown", "shutdown")
			                                  .startAt(new Date(theLicense.getInfo().getExpirationDate().getTime() + aGracePeriod))
			                                  .forJob(aJob)
			                                  .build();

			try {
				theScheduler.scheduleJob(aJob, aJobTrigger);
			} catch (SchedulerException theE) {
				// Wrapped so that callers deal with a single checked exception type.
				// validateMaintenanceWindow then drops it.
				throw new DrasatorException(theE);
			}
		}

	}

	/**
	 * Shutdown job to be run upon expiration of the license.
	 *
	 */
	public static final class ShutdownJob implements Job {
		@Override
		public void execute(final JobExecutionContext theJobExecutionContext) throws JobExecutionException {
			// first schedule the expiration job for the new license file

			final File aFile = (File)theJobExecutionContext.getMergedJobDataMap().get("file");
			// The license file is read again before exiting. A failure to read or schedule from it
			// turns into a JobExecutionException, which ends execute before the exit below is
			// reached.
			if (aFile != null) {
				try {
					scheduleExpirationJob(theJobExecutionContext.getScheduler(), new DrasatorLicense(aFile));
				}
				catch (DrasatorException theE) {
					throw new JobExecutionException();
				}
			}

			// The message is optional in the job data. scheduleExpirationJob always sets it, and
			// it is printed to standard output just before the exit.
			if (theJobExecutionContext.getMergedJobDataMap().containsKey("message")) {
				System.out.println(theJobExecutionContext.getMergedJobDataMap().getString("message"));
			}

			// The exit code defaults to 1. A "code" entry that does not parse as an integer is
			// ignored, which keeps 1. Jobs built by scheduleExpirationJob carry no code at all.
			int aExitCode = 1;
			if (theJobExecutionContext.getMergedJobDataMap().containsKey("code")) {
				try {
					aExitCode = Integer.parseInt(theJobExecutionContext.getMergedJobDataMap().getString("code"));
				}
				catch (NumberFormatException e) {
					// ignore
				}
			}

			// Ends the JVM even after a new expiry job was scheduled above.
			System.exit(aExitCode);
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
	public UserManager getUserManager() {
		return mSecuredSecurityManager;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public QueryManager getQueryManager() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void login(String theIP, String theUser, char[] thePassword) throws DrasatorAuthenticationException {
		// Login is refused until initialize has run.
		Preconditions.checkState(mInitialized, "Kernel must be initialized");

		// Binding the Shiro security manager to the thread first lets SecurityUtils.getSubject
		// build a subject from it.
		ThreadContext.bind(mSecurityManager);

		Subject aSubject = SecurityUtils.getSubject();

		// TODO this isn't checking that the password is still correct, so this is currently a security hole.
		final boolean aAuthenticated = aSubject.isAuthenticated();
		// A new login is skipped only when the thread already holds an authenticated subject whose
		// principal equals theUser. In every other case a fresh subject is built with the caller's
		// host and credentials are checked.
		if (!aAuthenticated || aSubject.getPrincipal() == null || !aSubject.getPrincipal().equals(theUser)) {

			// a different authenticated subject may already be associated with this thread, so a new subject is built
			if (aAuthenticated) {
				LOGGER.info("Authenticating user {} to replace {}", theUser, aSubject.getPrincipal());
			}

			// A new subject is built so an earlier subject bound to this thread is not reused for
			// a different user.
			aSubject = new Subject.Builder().host(theIP).buildSubject();

			// A null username or a null or empty password is refused before Shiro sees it. Each
			// case fires a failed Authentication event with a plain reason.
			if (theUser == null) {
				fireAccessFailed(KernelEventType.Authentication, theUser, theIP, null, "No username provided");
				throw new DrasatorAuthenticationException("Username not contained in connection properties");
			}
			else if (thePassword == null || thePassword.length == 0) {
				fireAccessFailed(KernelEventType.Authentication, theUser, theIP, null, "No password provided");
				throw new DrasatorAuthenticationException("Password not contained in connection properties");
			}

			// The token carries the char array as given; the kernel does not copy it.
			UsernamePasswordToken aToken = new UsernamePasswordToken(theUser, thePassword);

			try {
				// The catches below run from the most specific Shiro exception to the most
				// general. Each fires a failed event and rethrows with its own message; unknown
				// accounts pass the exception itself as the event reason.
				aSubject.login(aToken);
			}
			catch (UnknownAccountException e) {
				fireAccessFailed(KernelEventType.Authentication, theUser, theIP, null, e);
				throw new DrasatorAuthenticationException(String.format("Authentication failed because account '%s' is unknown", theUser), e);
			}
			catch (IncorrectCredentialsException e) {
				fireAccessFailed(KernelEventType.Authentication, theUser, theIP, null, "Invalid credentials");
				throw new DrasatorAuthenticationException(String.format("Authentication failed because an incorrect password was provided for account '%s'", theUser), e);
			}
			catch (AuthenticationException e) {
				fireAccessFailed(KernelEventType.Authentication, theUser, theIP, null, e);
				throw new DrasatorAuthenticationException(String.format("Authentication failed for account '%s'", theUser), e);
			}
		}
		
		// Binding the subject makes later permission checks on this thread, in Kernels and
		// ShiroUtils, act for this user.
		ThreadContext.bind(aSubject);

		// Guards against a login that returned normally but left the subject unauthenticated.
		Preconditions.checkState(aSubject.isAuthenticated(), "Subject login completed but still not authenticated");

		// The success event carries user and IP, with no database.
		mEventNotifier.notifyListeners(KernelEventType.Authentication, theUser, theIP, null, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Options authenticate(final String theDb, boolean theReasoningFlag) throws DrasatorException {
		Preconditions.checkState(mInitialized, "Kernel must be initialized");
		Preconditions.checkNotNull(theDb, "Must specify the database name");

		// Filled from the connection properties of a short-lived connection opened with the
		// requested reasoning flag.
		Options aMeta = Options.create();

		try {
			Kernels.assertAuthenticated();
			// The caller needs read or write permission on the database; assertOnline then
			// requires it to be loaded and marked ONLINE in the catalog.
			Kernels.assertReadOrWritePerms(theDb);

			final Database aDatabase = assertOnline(theDb);
			// The connection is opened only to read its properties, and it is closed right after.
			// A throw before close leaves it to the database.
			DatabaseConnection aConn = aDatabase.openConnection(ConnectionContext.builder().put("reasoning", theReasoningFlag).build());
			aMeta.setAll(aConn.getConnectionProperties());
			aConn.close();
		}
		catch (Exception e) {
			// Every failure here fires a failed Authentication event for the database, including
			// permission errors, an offline database and connection errors. DrasatorExceptions are
			// rethrown unchanged; anything else is wrapped.
			fireAccessFailed(KernelEventType.Authentication, getAuthenticatedUsername(), getAuthenticatedUserIP(), theDb, e);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}

		mEventNotifier.notifyListeners(KernelEventType.Authentication, getAuthenticatedUsername(), getAuthenticatedUserIP(), theDb, null);

		return aMeta;
	}

	/**
	 * Notify listeners of a failed access attempt with the given reason.
	 */
	private void fireAccessFailed(final KernelEventType theType, final String theUser, final String theIP, final String theDb, final String theReason) {
		// Failures are marked with the Failure flag so listeners can tell them apart from the
		// success events sent with the same type.
		KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
		mEventNotifier.notifyListeners(theType, theUser, theIP, theDb, theReason, theFlags);
	}

	/**
	 * Notify listeners of a failed access attempt caused by the given throwable.
	 */
	private void fireAccessFailed(final KernelEventType theType,
	                              final String theUser,
	                              final String theIP,
	                              final String theDb,
	                              final Throwable theCause) {
		// The throwable is reduced to a message so that both overloads send listeners a string
		// reason.
		final String aDesc = Kernels.throwableToMessage(theCause);
		fireAccessFailed(theType, theUser, theIP, theDb, aDesc);
	}


	/**
	 * Finish the connection, if necessary, and log out the user.
	 *
	 * @param theTxId id of the transaction, or {@code null} if there isn't a transaction
	 * @param theConn the active, now closing connection
	 * @param theSubject the subject to log out
	 * @throws DrasatorException if there is an error closing the connection or logging out
	 * @throws com.selrobex.drasator.db.DatabaseException
	 * @throws com.selrobex.drasator.db.DatabaseConsistencyException
	 */
	private void finishConnection(final UUID theTxId, final DatabaseConnection theConn, final Subject theSubject) throws DrasatorException, DatabaseException, DatabaseConsistencyException {
		// don't close the connection while we have a transaction pending.
		if (theConn != null && theTxId == null) {
			theConn.close();
		}

		// The logout happens even when the connection stays open for a pending transaction, so the
		// thread never keeps the caller's credentials after this.
		logout(theSubject);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DatabaseConnection getConnection(final String theIndex, final UUID theTxId, boolean theReasoningFlag, boolean theMustHaveReadPerms) throws DrasatorException {
		Preconditions.checkState(mInitialized, "Kernel must be initialized");

		// The subject is captured here so the close callback registered below logs out this
		// subject, not whatever is bound when the close happens.
		final Subject aSubject = Kernels.assertAuthenticated();

		try {
			final Database aDb = get(theIndex);

			// The query timeout is read from the database's catalog options, with mConfiguration
			// supplying the default; every query created on the connection receives it.
			Duration aQueryTimeout = getOptions(theIndex).get(QUERY_TIMEOUT, mConfiguration);

			ConnectionContext.ConnectableContextBuilder aContextBuilder = ConnectionContext.builder();

			final String aAuthUser = getAuthenticatedUsername();
			final boolean aNGSecEnabled;
			// A database's own NAMED_GRAPH_SECURITY_ENABLED setting wins over the
			// installation-wide NAMED_GRAPH_SECURITY. In both cases the server option
			// SECURITY_DISABLED turns filtering off. Example: installation true, database false,
			// security on gives no filter.
			if (aDb.getOptions().contains(NAMED_GRAPH_SECURITY_ENABLED)) {
				aNGSecEnabled = !mOptions.get(SECURITY_DISABLED) && aDb.getOptions().is(NAMED_GRAPH_SECURITY_ENABLED);
			}
			else {
				aNGSecEnabled = !mOptions.get(SECURITY_DISABLED) && mConfiguration.get(NAMED_GRAPH_SECURITY);
			}
			final GraphFilter aGraphFilter;

			if (aNGSecEnabled) {
				// The filter is fixed to this user and database, and it is put into the context so
				// the database can apply it during evaluation.
				aGraphFilter = new NamedGraphSecurityManagerGraphFilter(mNamedGraphSecurity, aAuthUser, theIndex);
				aContextBuilder.put(GraphFilter.class, aGraphFilter);
			}
			else {
				aGraphFilter = null;
			}

			// Without a transaction id this is a new connection. It is checked against the
			// per-database license limit and against read permission (or read-or-write permission
			// when theMustHaveReadPerms is false), and closing it logs the subject out.
			if (theTxId == null) {
				assertOpenConnectionLimit(aDb);			
				if (theMustHaveReadPerms) {
					Kernels.assertReadPerms(theIndex);
				}
				else {
					Kernels.assertReadOrWritePerms(theIndex);
				}
				aContextBuilder.put("reasoning", theReasoningFlag)
				               .put(ConnectionClosedCallback.class, new ConnectionClosedCallback() {
					@Override
					public void connectionClosed(final ConnectableConnection theConn) {
						// Runs when the database reports the connection closed, so a connection
						// opened without a transaction always ends its session.
						logout(aSubject);
					}
				});
			}
			else {
				// Joining an existing transaction always needs write permission, plus read
				// permission when asked for. The connection limit is not checked on this path.
				Kernels.assertWritePerms(theIndex);
				if (theMustHaveReadPerms) {
					Kernels.assertReadPerms(theIndex);
				}

				// With a UUID in the context, the database returns null when it knows no such
				// transaction; that case is handled just below.
				aContextBuilder.put(UUID.class, theTxId);
			}

			DatabaseConnection aConn = aDb.openConnection(aContextBuilder.build());

			if (theTxId != null) {
				if(aConn == null) {
					// A null result for a given id means the transaction is unknown, and the
					// caller gets UnknownTransactionException.
					throw new UnknownTransactionException(theTxId + " is not a known transaction.");
				}

				// don't allow a user to continue the transaction on a database that has been put offline.
				assertOnline(theIndex);
			}

			// The order of wrapping matters. KernelDbConnection sits innermost, so its write
			// checks, query monitoring and logout on close run inside the named-graph and
			// notifying layers added after it.
			aConn = new KernelDbConnection(aConn, theReasoningFlag, aQueryTimeout);

			if (aNGSecEnabled) {
				// The same filter instance placed in the context also wraps the connection.
				aConn = new SecuredDatabaseConnection(aConn, aGraphFilter);
			}

			// With connection-event logging on, the outermost layer publishes data and transaction
			// events.
			if (mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_EVENT_ENABLED)) {
				aConn = new NotifyingDatabaseConnection(aConn);
			}

			return aConn;
		}
		catch (Exception e) {
			// A failed ConnectionOpen event is sent only when connection-event logging is on and
			// the error is a security error.
			if (mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_EVENT_ENABLED)) {
				if (Kernels.isSecurityException(e)) {
					KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
					mEventNotifier.notifyListeners(KernelEventType.ConnectionOpen, theIndex, theTxId, theFlags);
				}
			}

			try {
				// Logging out after a failed open keeps a half-opened session from leaving
				// credentials on the thread.
				logout();
			}
			catch (Exception e1) {
				// ignore here, we just want to *try* to remove any credentials on an error to connecting
			}

			// DrasatorException and UnknownTransactionException leave unchanged; anything else is
			// wrapped in DrasatorException.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			Throwables.propagateIfInstanceOf(e, UnknownTransactionException.class);
			throw new DrasatorException(e);
		}
	}


	/**
	 * Named graph security manager backed graph filter.
	 */
	private static final class NamedGraphSecurityManagerGraphFilter implements GraphFilter {

		/**
		 * The security manager used to determine if a URI should be inspected
		 */
		private final NamedGraphSecurityManager mSecurityManager;

		/**
		 * Current user to check access on
		 */
		private final String mUser;

		/**
		 * Current database name to check access on
		 */
		private final String mDatabase;

		/**
		 * The user and database are fixed when the connection opens. A later change of the
		 * thread's subject therefore does not change what this filter allows.
		 */
		public NamedGraphSecurityManagerGraphFilter(final NamedGraphSecurityManager theSecurityManager, final String theUser, final String theDatabase) {
			mSecurityManager = theSecurityManager;
			mUser = theUser;
			mDatabase = theDatabase;
		}

		@Override
		public boolean canAccess(final ActionType theAction, final org.openrdf.model.URI theURI) {
			// Each check is delegated with the stored user and database; only the action and the
			// graph IRI vary per call.
			return mSecurityManager.canAccess(mUser, mDatabase, theAction, theURI);
		}

		@Override
		public Iterable<org.openrdf.model.URI> hasAccessTo(final ActionType theAction) {
			// Returns the graphs the named-graph manager allows for this user and database under
			// the given action.
			return mSecurityManager.hasAccessTo(mUser, mDatabase, theAction);
		}
	}

	/**
	 * A utility function which will bulk load RDF files and return an appropriate {@link Index}.
	 */
	private Index bulkLoad(final File theDir,
	                       final PrintStream theReporter,
	                       final boolean aMemory,
	                       final boolean theIgnoreFileErrorsFlag,
	                       final Metadata aIndexOptions,
	                       final Map<String, Namespace> theNamespaces,
	                       final Function<File, Resource> theContexts,
	                       final File... theFiles) throws DrasatorException {
		// One stream is built per file. The parser settings follow the database's STRICT_PARSING
		// and PRESERVE_BNODE_IDS options under a fixed base prefix, and theContexts maps each file
		// to the named graph it loads into.
		final List<RDFStream> aStreams = forFiles(theFiles)
				.config(getDefaultParserConfig("tag:drasator:api:",
				                               aIndexOptions.is(STRICT_PARSING),
				                               aIndexOptions.is(PRESERVE_BNODE_IDS)))
				.contexts(theContexts)
				.build();

		// Before loading starts, the loader options are told whether any stream carries named
		// graphs and roughly how many statements to expect, both read from the streams.
		aIndexOptions.set(IndexOptions.BULK_LOADER_NAMED_GRAPHS, hasContext(aStreams));
		aIndexOptions.set(IndexOptions.BULK_LOADER_ESTIMATED_SIZE, estimatedCount(aStreams));

		final IndexBulkLoader aLoader;

		try {
			// Memory databases and disk databases get different loaders from the factory. Any
			// failure to create one is logged and wrapped, so nothing has been loaded at that
			// point.
			aLoader = aMemory
				? mBulkLoaderFactory.createMemIndexBulkLoader(theDir, aIndexOptions)
				: mBulkLoaderFactory.createDiskIndexBulkLoader(theDir, aIndexOptions);
		}
		catch (Exception e) {
			LOGGER.error("Unable to create loader for database.", e);
			throw new DrasatorException("Unable to create loader for database.", e);
		}

		final String aName = aIndexOptions.get(NAME);

		if (!aStreams.isEmpty()) {
			theReporter.printf("Bulk loading data to new database %s.%n", aName);
		}

		// The default namespace set is added to the loader before any data is read.
		for (Namespace aNamespace : NAMESPACES.getDefaultValue()) {
			aLoader.addNamespace(aNamespace.getPrefix(), aNamespace.getName());
		}

		long time = System.currentTimeMillis();
		// With no files, loading is skipped and the error map is empty. Otherwise
		// loadWithoutExceptions collects a failure per stream instead of stopping at the first.
		Map<RDFStream, Exception> aErrors = theFiles.length == 0
		                                    ? Collections.<RDFStream, Exception>emptyMap()
		                                    : loadWithoutExceptions(aLoader, aStreams);

		// Any file error aborts creation unless the ignore flag is set. In that case the same
		// errors are printed after the build instead.
		if (!aErrors.isEmpty() && !theIgnoreFileErrorsFlag) {
			throw new DrasatorException(generateParseErrorMessage(aErrors));
		}

		final Index aIndex;
		final long size;

		try {
			// build() finishes the index. The namespaces the loader gathered are then merged into
			// theNamespaces, which createDatabase stores in the catalog.
			aIndex = aLoader.build();
			size = aIndex.size();
			Kernels.addNamespaces(theNamespaces, aLoader.getNamespaces());
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}

		time = System.currentTimeMillis() - time;
		// The rate is statements per millisecond, which equals thousands per second and matches
		// the K in the report. Example: 50,000 triples in 2,000 ms gives 25.0K triples/sec. Zero
		// elapsed time yields 0 instead of an infinite float.
		final float tps = time == 0 ? 0.0f : (float) size / (float) time;

		if (!aStreams.isEmpty()) {
			theReporter.printf("Loaded %,d triples to %s from %,d file(s) in %s @ %1.1fK triples/sec.%n", size, aName, aStreams.size(), DurationFormat.LONG.format(time), tps);
		}

		if (aErrors.size() > 0) {
			theReporter.println(generateParseErrorMessage(aErrors));
		}

		return aIndex;
	}

	/**
	 * Generate and return a parse error message.
	 *
	 * @param theErrors the errors encountered during load
	 * @return the formatted message
	 */
	private String generateParseErrorMessage(final Map<RDFStream, Exception> theErrors) {
		// The message starts with a header line, followed by one line per failed stream.
		StringBuilder aStrBuilder = new StringBuilder("Errors were encountered during loading:")
				.append(SystemUtils.LINE_SEPARATOR);
		// Each entry becomes "File: <stream> Message: <exception message>", and the entries are
		// joined with the platform line separator.
		Iterator<String> aErrorMessages = Iterators.transform(theErrors.entrySet().iterator(),
				new Function<Map.Entry<RDFStream, Exception>, String>() {
					@Override
					public String apply(final Map.Entry<RDFStream, Exception> theError) {
						return String.format("File: %s Message: %s", theError.getKey(), theError.getValue().getMessage());
					}
				});

		aStrBuilder.append(StringUtils.join(aErrorMessages, SystemUtils.LINE_SEPARATOR));

		return aStrBuilder.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createDatabase(Metadata theOpts) throws DrasatorException {
		// No copied files, a constant null graph for every file and no files to load, so the
		// result is an empty database.
		return createDatabase(theOpts, false, Functions.<File,Resource>constant(null));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createDatabase(Metadata theDbOptions,
	                             boolean theFilesCopied,
	                             Function<File, Resource> theContexts,
	                             final File... toFilesToBulkLoad) throws DrasatorException {
		Preconditions.checkState(mInitialized, "Kernel must be initialized");

		// The subject is kept to record its principal as the database CREATOR.
		Subject aSubject = Kernels.assertAuthenticated();

		File dbDir = null;

		final String aName = theDbOptions.get(NAME);
		final boolean aMemory = IndexOptions.isMemory(theDbOptions);
		// A disk database is always persistent, while a memory database is persistent only when
		// PERSIST asks for it. Example: a memory database without PERSIST gives aPersistent false,
		// so readOrCreate later rebuilds it empty.
		final boolean aPersistent = IndexOptions.isPersist(theDbOptions) || !aMemory;

		// The ignore flag is read before it is removed below, so it steers this load only and is
		// never stored with the database.
		final boolean aIgnoreFileErrors = theDbOptions.is(IGNORE_BULK_LOAD_FILE_ERRORS);

		theDbOptions.remove(IGNORE_BULK_LOAD_FILE_ERRORS);

		// The name is checked before the try block, so an invalid name fails without any cleanup
		// or failure event.
		Kernels.assertValidName(aName);

		try {
 			Kernels.assertCreatePerm();
			// The catalog is checked, not the cache, so a database that failed to load still
			// blocks its name.
			assertDbDoesNotExist(aName);

			// create a new output stream for this method to put it's output into which we can then return
			// to the user
			ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			PrintStream aReporter = new PrintStream(MultiOutputStream.create(System.out, aOut));

			// Options are split into catalog (database) options and index options. Unrecognized
			// options and those invalid at creation time are set aside and only warned about, not
			// rejected.
			PartitionedMetadata aPartitionedOptions = partition(theDbOptions, CREATABLE, IndexOptions.isMemory(theDbOptions));
			Metadata aDbOptions = aPartitionedOptions.mDatabaseOptions;
			Metadata aIndexOptions = aPartitionedOptions.mIndexOptions;

			if (!aPartitionedOptions.mUnrecognizedOptions.isEmpty()) {
				LOGGER.warn("Following options were not recognized: {}", aPartitionedOptions.mUnrecognizedOptions);
			}
			if (!aPartitionedOptions.mInvalidOptions.isEmpty()) {
				LOGGER.warn("Following options cannot be set at creation time and/or contradict with other options: {}", aPartitionedOptions.mInvalidOptions);
			}
			// Durable transactions require strict parsing, and the combination is refused before
			// any file is touched.
			if (aDbOptions.is(TRANSACTIONS_DURABLE) && !aDbOptions.is(STRICT_PARSING)) {
				throw new DrasatorException("STRICT_PARSING cannot be disabled when TRANSACTIONS_DURABLE are enabled");
			}

			// PERSIST is filled in only when the caller left it unset, using the value worked out
			// above.
			if (!aDbOptions.contains(PERSIST)) {
				aDbOptions.set(PERSIST, aPersistent);
			}

			// Defaults sit under the caller's options. The named-graph-security default is
			// removed, so a new database stores no setting of its own and getConnection falls back
			// to the installation-wide one.
			Metadata aDefaults = MetaProperties.defaults(MetaProperties.databaseProperties());
			aDefaults.remove(NAMED_GRAPH_SECURITY_ENABLED);
			aDbOptions = MetaProperties.combine(aDefaults, aDbOptions);
			// The creator is the authenticated principal, and LAST_COMMITTED_TX starts as a random
			// UUID.
			aDbOptions.set(CREATOR, aSubject.getPrincipal().toString());
			aDbOptions.set(LAST_COMMITTED_TX, UUID.randomUUID().toString());

			// A single timestamp is used for both creation and modification time, so the two are
			// equal on a new database.
			DateTime aDateTime = DateTime.now();

			aDbOptions.set(CREATION_TIME, aDateTime);
			aDbOptions.set(MODIFICATION_TIME, aDateTime);

			final boolean aIndexNamedGraphs = aDbOptions.is(IndexOptions.INDEX_NAMED_GRAPHS);
			// Named-graph indexing selects the QUADS strategy; otherwise TRIPLES is used.
			IndexStrategy aStrategy = aIndexNamedGraphs ? IndexStrategy.QUADS : IndexStrategy.TRIPLES;

			aIndexOptions.set(IndexOptions.INDEX_STRATEGY, aStrategy);

			// The database directory is mHome/name. The catch below deletes it if any later step
			// fails.
			dbDir = new File(mHome, aName);

			// The kernel-wide size limit is passed to the loader with the index options.
			aIndexOptions.set(IndexLimit.KEY, mIndexLimit);

			Map<String, Namespace> aNamespaces = Kernels.createDefaultNamespaces(aDbOptions);

			final boolean aProgressMonitorEnabled = theDbOptions.is(PROGRESS_MONITOR_ENABLED);

			// While loading, progress goes to the reporter, which writes to both the console and
			// the returned text. After the build, the index is switched to System.out alone.
			if (aProgressMonitorEnabled) {
				aIndexOptions.set(PROGRESS_OUTPUT, aReporter);
			}

			final Index aIndex;

			aIndex = bulkLoad(dbDir, aReporter, aMemory, aIgnoreFileErrors, aIndexOptions, aNamespaces, theContexts, toFilesToBulkLoad);

			if (aProgressMonitorEnabled) {
				aIndex.updateMetadata(Metadata.of(IndexOptions.PROGRESS_OUTPUT, System.out));
			}

			// Namespaces named in the options are put after the loaded ones, keyed by getName().
			// An entry with the same key therefore replaces what the loader found.
			if (aDbOptions.contains(NAMESPACES)) {
				for (Namespace ns : aDbOptions.get(NAMESPACES)) {
					aNamespaces.put(ns.getName(), ns);
				}
			}

			// The merged namespace set is what the database starts with.
			aDbOptions.set(NAMESPACES, ImmutableSet.copyOf(aNamespaces.values()));

			// A non-persistent database keeps its index options in its catalog options too,
			// because readOrCreate rebuilds such an index from the catalog options alone.
			if (!aPersistent) {
				aDbOptions.setAll(aIndexOptions);
			}

			// Anything that is neither an index option nor a database option is dropped before the
			// catalog entry is built.
			Iterables.removeIf(aDbOptions, not(or(INDEX_OPTION, DB_OPTION)));

			IndexInfo aInfo = IndexInfo.create(aDbOptions);

			// The count limit is checked just before the catalog insert. A failure among these
			// three steps is rewrapped as "Failed to create database".
			try {
				assertDbCountLimit();
				mSystemInfo.add(aInfo);
				// The creator is granted every action on the new database's resources before the
				// Database object exists.
				dbPermissions(aName, true);
			}
			catch (DrasatorException e) {
				throw new DrasatorException("Failed to create database", e);
			}

			// Passing true fires the CreateDatabase event to extensions and listeners once the
			// database is initialized.
			Database aDb = createDatabase(aName, aIndex, true);

			// Caching it makes the database visible to get() and list().
			registerDatabase(aDb);

			aReporter.println(format("Successfully created database '%s'.", aName));
			// The returned text is everything written to the reporter, decoded as UTF-8, including
			// the success line.
			return new String(aOut.toByteArray(), Charsets.UTF_8);
		} catch (Exception e) {
			// Only security errors produce a failed CreateDatabase event; the cleanup below runs
			// for every error.
			if (Kernels.isSecurityException(e)) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.CreateDatabase, aName, null, theFlags);
			}

			// The partly built directory is removed. If that deletion fails, its IOException is
			// thrown in place of the original error.
			if (dbDir != null && dbDir.exists()) {
				try {
					FileUtil.deleteDir(dbDir);
				} catch (IOException e1) {
					throw new DrasatorException(e1);
				}
			}
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Assert that the number of created databases still falls under the license limit, and
	 * throw a dedicated exception if we exceed the limit.
	 *
	 * @throws DrasatorException if the creation of yet another database would exceed the number
	 *                          of allowed databases in
	 */
	private void assertDbCountLimit() throws DrasatorException {
		// Compares the number of catalog entries with the license limit. Example: with a limit of
		// 10 and 10 entries, the next create, copy or restore fails.
		if (mSystemInfo.size() >= mDatabaseCountLimit) {
			throw new DrasatorLicenseException("Number of databases exceeds the limit allowed by the license: " + mDatabaseCountLimit);
		}
	}

	/**
	 * Assert the number of open connections still falls under the license limit. 
	 * Throws DrasatorLicenseException if the creation of yet another connection 
	 * would exceed the number of allowed open connections in
	 * 
	 * @param theDb the database that the connection is to
	 * 
	 * @throws DrasatorLicenseException if opening another connection to the database would exceed the number
	 * 								   of allowed open connections in
	 */
	private void assertOpenConnectionLimit(final Database theDb) throws DrasatorLicenseException {		
		// The count is per database, so the limit applies to each database separately. Example: a
		// limit of 5 allows five open connections on every database at once.
		int aOpenConnectionsCount = theDb.getOpenConnectionCount();
		if (aOpenConnectionsCount >= mOpenConnectionLimit) {
			throw new DrasatorLicenseException("Number of open connections exceeds the limit allowed by the license: " + mOpenConnectionLimit);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean migrate(final String theName) throws DrasatorException {
		try{
		Preconditions.checkState(mInitialized, "Kernel must be initialized");
		Kernels.assertAuthenticated();

		// Migration needs EXECUTE on DATABASE_ADMIN for this database.
		ShiroUtils.require(EXECUTE, DATABASE_ADMIN, theName);

		dbMustExist(theName);
		// The database must be loaded and marked offline in the catalog before its files are
		// migrated.
		assertOffline(theName);

		try {
			// The cache entry is removed only after a real migration. The next online() then fails
			// assertOffline and rebuilds the Database from the migrated files.
			final boolean migrated = mIndexIO.migrate(new File(mHome, theName));
			if (migrated) {
				mDbCache.remove(theName);
			}
			// The Migrate event fires whether or not anything was migrated.
			mEventNotifier.notifyListeners(KernelEventType.Migrate, theName);
			return migrated;
		} catch (IOException e) {
			LOGGER.debug("Migration error", e);
			throw new DrasatorException("Database migration failed", e);
		} catch (IndexException e) {
			LOGGER.debug("Migration error", e);
			throw new DrasatorException("Database migration failed", e);
		}

		}
		catch (DrasatorException e) {
			// Only security failures fire a failed Migrate event; other errors are just rethrown.
			if (Kernels.isSecurityException(e)) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.Migrate, theName, null, theFlags);
			}
			throw e;
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String backup(final String theDb) throws DrasatorException {
		// The backup directory comes from BACKUP_DIR, resolved against the home, and it is created
		// when missing.
		final File aLocation = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(BACKUP_DIR));

		if (!aLocation.exists() && !aLocation.mkdirs()) {
			throw new DrasatorException(String.format("Specified backup directory %s does not exist and could not be created, backup cannot be performed", aLocation));
		}

		// Delegates with an explicit location, so the null-location branch there is not reached
		// from here.
		return backup(theDb, aLocation);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String backup(final String theDb, final File theLocation) throws DrasatorException {
		Preconditions.checkState(mInitialized, "Kernel must be initialized");
		Preconditions.checkNotNull(theDb, "Database must be specified");
		Kernels.assertAuthenticated();

		// A backup needs READ on the database.
		ShiroUtils.require(READ, DATABASE, theDb);

		File aLocation = theLocation;

		//
		// If the backup directory was not specified we'll try to find the backup directory
		// from the configuration.
		//
		if (theLocation == null) {
			aLocation = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(BACKUP_DIR));

			if (!aLocation.exists() && !aLocation.mkdirs()) {
				throw new DrasatorException(String.format("Specified backup directory %s does not exist and could not be created, backup cannot be performed", aLocation));
			}
		}

		if (!aLocation.exists() && !aLocation.mkdirs()) {
			throw new IllegalArgumentException("Backup location does not exist and cannot be created");
		}

		checkArgument(aLocation.isDirectory(), "Backup location must be a directory");

		// Backups are laid out as location/db/date. When the date folder already exists, date.0,
		// date.1 and so on are tried until a name is free.
		final File aRoot = new File(aLocation, theDb);

		final String aDate = Dates.date(new Date());

		File aLogBk = new File(aRoot, aDate);

		int aCount = 0;

		while (aLogBk.exists()) {
			// aCount++ is post-increment, so the first alternative tried is "<date>.0".
			aLogBk = new File(aRoot, aDate + "." + aCount++);
		}

		final File aBackupDir = aLogBk;

		if (!aBackupDir.exists() && !aBackupDir.mkdirs()) {
			throw new DrasatorException(String.format("Specified backup directory %s does not exist and could not be created, backup cannot be performed", aRoot));
		}

		try {
			// The sink writes into the new folder; the database data and its catalog options are
			// added to it by the overload below.
			final Backup.BackupSink aBackupSink = Backups.toDirectory(aBackupDir);

			Stopwatch aStopwatch = Stopwatch.createStarted();

			backup(theDb, aBackupSink);

			aStopwatch.stop();

			// The Backup event carries the folder written to.
			mEventNotifier.notifyListeners(KernelEventType.Backup, theDb, aBackupDir);

			// The elapsed time covers the data write only, not the directory setup.
			return format("Backup of %s saved to %s in %s", theDb, aBackupDir, DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
		}
		catch (FileNotFoundException e) {
			// should not actually reach this
			throw new AssertionError(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Backup backup(final String theDb, final Backup.BackupSink theBackupSink) throws DrasatorException {
		try {
			Preconditions.checkState(mInitialized, "Kernel must be initialized");

			// The name system backs up the catalog itself. Any other name backs up the database
			// data, plus its catalog options under BACKUP_CATALOG_INFO, which restore reads to
			// rebuild the catalog entry.
			if (theDb.equals("system")) {
				mSystemInfo.backup(theBackupSink);
			}
			else {
				get(theDb).backup(theBackupSink);
				IndexInfo aInfo = mSystemInfo.getInfo(theDb);
				Backups.backup(aInfo.getOptions(), theBackupSink.get(BACKUP_CATALOG_INFO));
			}

			// The sink builds the Backup object once all entries are written.
			return theBackupSink.createBackup();
		}
		catch (Exception e) {
			// DrasatorExceptions pass through unchanged; any other exception, including one from
			// get for an unknown name, is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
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
			// CREATE permission is checked here before the backup is opened, and again in the
			// restore overload for non-system names.
			Kernels.assertCreatePerm();

			// The caller stays bound as the subject here, because the creator flag passed on is
			// false.
			return restore(Backups.fromDirectory(theBackupDir), theOverwrite, theName, false);
		}
		catch (FileNotFoundException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Invalidate the security-related caches.
	 */
	private void invalidateSecurityCaches() {
		// clear the caches on all the realms of the security manager
		if (mSecurityManager instanceof RealmSecurityManager) {
			// Only realm-based Shiro managers expose realms whose caches can be cleared.
			for (Realm aRealm : ((RealmSecurityManager) mSecurityManager).getRealms()) {

				// Some realms are not caching realms so nothing is done for them
				if (aRealm instanceof AuthorizingRealm) {
					// AuthorizingRealm extends AuthenticatingRealm, so it is tested first and both
					// of its caches are cleared. The next branch clears the authentication cache
					// of realms that only authenticate.
					Cache aAuthzCache = ((AuthorizingRealm) aRealm).getAuthorizationCache();

					if (aAuthzCache != null) {
						aAuthzCache.clear();
					}

					Cache aAuthcCache = ((AuthorizingRealm) aRealm).getAuthenticationCache();

					if (aAuthcCache != null) {
						aAuthcCache.clear();
					}
				}
				else if (aRealm instanceof AuthenticatingRealm) {
					Cache aAuthcCache = ((AuthenticatingRealm) aRealm).getAuthenticationCache();

					if (aAuthcCache != null) {
						aAuthcCache.clear();
					}
				}
				else if (aRealm instanceof CachingRealm) {
					// For other caching realms, the caches are looked up by name in the realm's
					// cache manager, and each one found is cleared.
					CacheManager aCacheManager = ((CachingRealm) aRealm).getCacheManager();

					Cache aAuthzCache = aCacheManager.getCache(getClass().getName() + ".authorizationCache");
					Cache aAuthcCache = aCacheManager.getCache(getClass().getName() + ".authenticationCache");

					if (aAuthcCache != null) {
						aAuthcCache.clear();
					}

					if (aAuthzCache != null) {
						aAuthzCache.clear();
					}
				}
			}
		}

		// The user and role manager is refreshed as well when it supports refresh. A failure is
		// only logged, so restore still returns.
		if (mSecuredSecurityManager instanceof Refreshable) {
			try {
				((Refreshable) mSecuredSecurityManager).refresh();
			}
			catch (SecurityManagerException e) {
				LOGGER.error("There was an error while refreshing the security information");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String restore(final Backup theBackup, final boolean theOverwrite, final String theName, boolean theKeepOriginalCreator) throws DrasatorException {
		Preconditions.checkState(mInitialized, "Kernel must be initialized");

		Subject aSubject = Kernels.assertAuthenticated();

		// Restoring system replaces the catalog, and it skips the CREATE permission and database
		// count checks that apply to ordinary databases below.
		if ("system".equals(theName)) {
			String aResult = mSystemInfo.restore(theBackup);

			// something in the system catalog, such as the license or users might have changed
			initDatabases();
			invalidateSecurityCaches();

			return aResult;
		}

		Kernels.assertCreatePerm();

		assertDbCountLimit();

		try {
			final Stopwatch aStopwatch = Stopwatch.createStarted();
			// The catalog options saved by backup under BACKUP_CATALOG_INFO supply the original
			// name and creator.
			final Metadata aSysCatData = Backups.restore(theBackup.get(BACKUP_CATALOG_INFO));
			String aDbName = aSysCatData.get(NAME);

			// With the creator flag set, a superuser subject for the original creator is bound.
			// dbPermissions below therefore grants to that user. The caller's subject is bound
			// again in finally.
			if (theKeepOriginalCreator) {
				String aOriginalCreator = aSysCatData.get(CREATOR);
				ThreadContext.bind(ShiroUtils.createSuperUser(mSecurityManager, aOriginalCreator));
			}

			// A new name overrides the saved one and must be free even when overwriting is
			// allowed.
			if (theName != null) {
				aDbName = theName;
				aSysCatData.set(NAME, theName);
				assertDbDoesNotExist(theName);
			}

			final File aDbDir = new File(mHome, aDbName);

			Kernels.assertValidName(aDbName);

			// Without overwrite, the saved or new name must not be in the catalog.
			if (!theOverwrite) {
				assertDbDoesNotExist(aDbName);
			}

			final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			final PrintStream aPrintOut = new PrintStream(MultiOutputStream.create(System.out, aOut));

			// Overwriting removes the old catalog entry, its permissions and its files before
			// anything is restored. Example: restoring an existing db with overwrite clears the
			// old directory first.
			if (theOverwrite && mSystemInfo.list().contains(aDbName)) {
				mSystemInfo.delete(aDbName);
				dbPermissions(aDbName, false);
				FileUtil.deltree(aDbDir);
			}

			// The catalog entry is added before the factory restores, because the factory reads
			// the options through SystemInfoConnectableMetadata. It is deleted again if the
			// factory fails.
			mSystemInfo.add(IndexInfo.create(aSysCatData));

			Database aDb = null;

			try {
				aDb = Optionals.require(mDatabaseFactory.restore(new SystemInfoConnectableMetadata(mSystemInfo, aDbName), mHome, theBackup, aPrintOut));
				// NAME is set on the restored database to the name it now has, which can differ
				// from the one in the backup.
				aDb.setOptions(Metadata.create().set(NAME, aDbName));
			}
			catch (Exception e) {
				mSystemInfo.delete(aDbName);

				// Database exceptions keep their type and are rewrapped by the outer catches;
				// other failures become a DrasatorException here.
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				throw new DrasatorException(e);
			}

			// Permissions are granted to the currently bound user, who is the original creator
			// when that flag is set.
			dbPermissions(aDbName, true);

			registerDatabase(aDb);

			// notify listeners of the create database event
			KernelEvent aEvent = KernelEvent
					.builder(KernelEventType.CreateDatabase)
					.db(aDbName)
					.create();


			// Extensions are notified before listeners, in the same order used by drop and
			// database creation.
			mEventNotifier.notifyExtensions(aEvent);
			mEventNotifier.notifyListeners(aEvent);

			aStopwatch.stop();

			// The message includes the backup and the elapsed time, and it is also written to the
			// console.
			aPrintOut.format("Successfully restored database '%s' from %s in %s.\n", aDbName, theBackup, DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));

			return new String(aOut.toByteArray(), Charsets.UTF_8);
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}
		catch (DatabaseException e) {
			throw new DrasatorException(e);
		}
		catch (DatabaseConsistencyException e) {
			throw new DrasatorException(e);
		}
		finally {
			// The caller's subject is restored only when it was swapped above.
			if (theKeepOriginalCreator) {
				ThreadContext.bind(aSubject);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copy(final String theName, final String theCopyName) throws DrasatorException {
		try {
			Preconditions.checkState(mInitialized, "Kernel must be initialized");
			Kernels.assertAuthenticated();

			// A copy onto the same name is rejected before any permission lookup.
			checkArgument(!theName.equals(theCopyName),
					"Cannot copy a database onto itself.");

			// The caller needs READ on the source and CREATE on the new name.
			ShiroUtils.require(READ, DATABASE, theName);
			ShiroUtils.require(CREATE, DATABASE, theCopyName);

			dbMustExist(theName);
			final IndexInfo aInfo = mSystemInfo.getInfo(theName);
			// The new name must not appear in the catalog.
			if (mSystemInfo.getInfo(theCopyName) != null) {
				throw new DatabaseExistsException("Cannot create copy, new name already in use: " + theCopyName);
			}

			// Only persistent databases have files on disk to copy.
			if (!aInfo.isPersist()) {
				throw new InvalidDatabaseStateException("Cannot copy a non-persistent memory database");
			}

			Kernels.assertValidName(theCopyName);
			// A copy counts against the database limit like a new database.
			assertDbCountLimit();

            // The source must be offline while its files are copied.
            if (getOptions(theName).is(DatabaseOptions.ONLINE)) {
                throw new DrasatorException("Cannot copy an online database");
            }

			mIndexIO.copy(new File(mHome, theName), new File(mHome, theCopyName));
			// The copy takes the source's catalog options with a new name, and it always starts
			// offline.
			Metadata aNewOpts = aInfo.getOptions().copy();
			aNewOpts.set(DatabaseOptions.NAME, theCopyName);
			aNewOpts.set(DatabaseOptions.ONLINE, false);
			IndexInfo aIndexInfo = IndexInfo.create(aNewOpts);
			// The copy is added to the catalog before its Database is built, because
			// createDatabase reads the index from the catalog entry.
			mSystemInfo.add(aIndexInfo);

			// The copying user receives the full default set of permissions on the copy.
			dbPermissions(theCopyName, true);

			// The index is read from the copied files, and the CreateDatabase event fires for the
			// copy.
			final Database newDB = createDatabase(theCopyName, true);
			registerDatabase(newDB);
			// The Copy event carries both the source and the new name.
			mEventNotifier.notifyListeners(KernelEventType.Copy, theName, theCopyName);
		} catch (IOException e) {
			LOGGER.debug("Copy failed", e);
			throw new DrasatorException("Database copy failed", e);
		} catch (IndexException e) {
			LOGGER.debug("Copy failed", e);
			throw new DrasatorException("Database copy failed", e);
		}
		catch (DrasatorException e) {
			if (Kernels.isSecurityException(e)) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.Copy, theName, theCopyName, theFlags);
			}
			throw e;
		}
	}

	/**
	 * Sets default permissions for a database and target user
	 *
	 * @param theDatabaseName the name of the database
	 * @param theGrant        whether to grant permissions or remove them
	 */
	private void dbPermissions(final String theDatabaseName, final boolean theGrant) throws DrasatorException {
		try {
			// The username is read from the caller's subject before switching, because the
			// superuser is bound inside the callable.
			final String aUser = getAuthenticatedUsername();

			// Runs as a superuser, so granting and revoking do not depend on the caller's own
			// rights.
			ShiroUtils.createSuperUser(mSecurityManager).execute(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Revoking scans every user and role, and deletes each permission whose first
					// resource name equals the database name.
					if (!theGrant) {
						for (String u : getUserManager().getAllUsers()) {
							for (Permission aPerm : getPermissionManager().getUserPerms(u)) {
								if (aPerm.getResourceNames().get(0).equals(theDatabaseName)) {
									getPermissionManager().deleteUserPerm(aPerm);
								}
							}
						}
						for (String aRole : getRoleManager().getAllRoles()) {
							for (Permission aPerm : getPermissionManager().getRolePerms(aRole)) {
								if (aPerm.getResourceNames().get(0).equals(theDatabaseName)) {
									getPermissionManager().deleteRolePerm(aPerm);
								}
							}
						}

					}
					else {
						// The resource types granted are DATABASE, NAMED_GRAPH and every
						// registered DatabaseResourceType.
						ImmutableList<SecurityResourceType> aTypes = ImmutableList.<SecurityResourceType>builder()
								.add(DATABASE)
								.add(NAMED_GRAPH)
								.addAll(Iterables.filter(SecurityResourceTypes.types(), instanceOf(DatabaseResourceType.class)))
								.build();

						// ALL is skipped, so one permission is added for each remaining action and
						// resource type pair.
						for (ActionType aAction : ActionType.values()) {
							if (aAction == ActionType.ALL) {
								continue;
							}
							for (SecurityResourceType aType : aTypes) {
								final Permission aPermission = Permissions.create(aUser, aAction, aType, theDatabaseName);

								// Goes through mSecuredSecurityManager, so each grant fires a
								// UserPermissionGrant event when that is the notifying wrapper.
								mSecuredSecurityManager.addUserPerm(aPermission);
							}
						}

					}

					return null;
				}
			});
		}
		catch (ExecutionException e) {
			// A DrasatorException thrown inside the callable is unwrapped. Anything else is
			// wrapped.
			Throwables.propagateIfInstanceOf(e.getCause(), DrasatorException.class);
			// Any other failure inside the superuser call is wrapped in DrasatorException.
			throw new DrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logout() {
		// Only an authenticated subject is logged out; the security manager is unbound either way.
		if (SecurityUtils.getSubject().isAuthenticated()) {
			SecurityUtils.getSubject().logout();
		}

		ThreadContext.unbindSecurityManager();
	}

	/**
	 * Log the specified subject out.
	 */
	public void logout(final Subject theSubject) {
		// Logs out the given subject, not the one bound to the current thread. KernelDbConnection
		// relies on this because it closes with the subject captured when it was opened.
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
		try {
			Preconditions.checkState(mInitialized, "Kernel must be initialized");
			Kernels.assertAuthenticated();
			// The name is validated before existence is checked, and the permission check comes
			// after both.
			Kernels.assertValidName(theName);
			dbMustExist(theName);

			// Dropping needs DELETE on the database.
			ShiroUtils.require(DELETE, DATABASE, theName);

			KernelEvent aEvent = KernelEvent
					.builder(KernelEventType.DropDatabase)
					.db(theName)
					.create();

			// Extensions and listeners are told about the drop before anything is removed.
			mEventNotifier.notifyExtensions(aEvent);
			mEventNotifier.notifyListeners(aEvent);

			// The cache entry is removed first, so concurrent get() calls stop returning the
			// database before its catalog entry and files go.
			final Database aDb = mDbCache.remove(theName);

			// Permissions naming the database are revoked for all users and roles.
			dbPermissions(theName, false);

			// A failed catalog delete stops the drop; the cache entry is already gone at that
			// point.
			if (!mSystemInfo.delete(theName)) {
				throw new DrasatorException(format("There was an unspecified error while attempting to delete database '%s'", theName));
			}

			// Queries on this database are killed as a superuser, because otherwise killQuery lets
			// a user kill only their own queries.
			createSuperUser(mSecurityManager).execute(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (QueryInfo aInfo : Iterables.filter(getAllQueries(), new Predicate<QueryInfo>() {
						@Override
						public boolean apply(final QueryInfo theInfo) {
							return theInfo.getDB().equals(theName);
						}
					})) {
						killQuery(aInfo.getID());
					}

					return null;
				}
			});

			// The database is closed only when it was cached; a catalog-only entry has nothing
			// open.
			if (aDb != null) {
				aDb.close();
			}

			// Invoke a garbage collection to free up file descriptors.
			System.gc();

			// A partial file deletion is reported after the database is already out of the
			// catalog, as the message states.
			if(!FileUtil.deltree(new File(mHome, theName))) {
				throw new DrasatorException("Database successfully dropped from the system, but Drasator was unable to delete some or all database files from the disk.  You may safely remove these files without affecting Drasator.");
			}
		} 
		catch (DrasatorException e) {
			// Security failures fire a failed DropDatabase event; every DrasatorException is
			// rethrown.
			if (Kernels.isSecurityException(e)) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.DropDatabase, theName, null, theFlags);
			}
			throw e;
		}
		catch (Throwable e) {
			// Any other throwable is wrapped with the database name.
			throw new DrasatorException(format("There was an error while deleting '%s'", theName), e);
		}
	}

	@Override
	public void optimize(final String theName) throws DrasatorException {
		try {
			Preconditions.checkState(mInitialized, "Kernel must be initialized");
			Kernels.assertAuthenticated();

			// Optimizing needs EXECUTE on DATABASE_ADMIN.
			ShiroUtils.require(EXECUTE, DATABASE_ADMIN, theName);

			final Database aDb = get(theName);

			ByteArrayOutputStream aOutput = new ByteArrayOutputStream();
			// Progress is written to a buffer and printed to standard output after the optimize.
			// The monitor is stopped even when optimize throws.
			ProgressMonitor aPM = ProgressMonitor.minimal("Optimizing database", aOutput);

			try {
				aDb.optimize();
			}
			finally {
				aPM.stop();
			}

			System.out.println(new String(aOutput.toByteArray(), Charsets.UTF_8));

			// The Optimize event fires only after a successful run.
			mEventNotifier.notifyListeners(KernelEventType.Optimize, theName);
		}
		catch (DrasatorException e) {
			if (Kernels.isSecurityException(e)) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.Optimize, theName, null, theFlags);
			}
			throw e;
		}
	}

	/**
	 * Start the database kernel
	 *
	 * @throws DrasatorException if unable to start kernel
	 */
	private void start() throws DrasatorException {
		// The catalog is read before any database is built from it.
		mSystemInfo.read();

		ThreadContext.bind(mSecurityManager);

		// init as super - this might be a remote kernel which we aren't authenticated to so we'll bind a superuser
		// to access the security stuff
		ThreadContext.bind(createSuperUser(mSecurityManager));

		try {
			// Startup reaches both extensions and listeners through notifyAll, after every listed
			// database has been attempted.
			initDatabases();
			mEventNotifier.notifyAll(KernelEventType.Startup);
		}
		finally {
			// remove it immediately so we don't have any stale state lying around
			ThreadContext.unbindSubject();
			ThreadContext.unbindSecurityManager();
		}
	}

	/**
	 * Initialize all of the databases in the system
	 *
	 * @throws DrasatorException
	 */
	private void initDatabases() throws DrasatorException {
		// Each listed database is built and cached. A failure only logs, so the other databases
		// still start; license refusals are logged at info level, other errors at error level.
		for (String dbName : mSystemInfo.list()) {
			try {
				// No create event is fired for databases that already existed.
				Database db = createDatabase(dbName, false);
				registerDatabase(db);
			}
			catch (Exception e) {
				if (e instanceof DrasatorLicenseException) {
					LOGGER.info("Database {} will not be available due to license restrictions: {}", dbName, e.getMessage());
				}

				else {
					LOGGER.error("Database {} will not be available because there was an error initializing the database: {}", dbName, e.getMessage());
					LOGGER.debug("Error initializing database " + dbName, e);
				}
			}
		}
	}

	/**
	 * An optional extra subscriber that registerDatabase attaches to each database. Only databases
	 * registered after setOfflineListener receive it.
	 */
	private Object mOfflineListener = null;

	/**
	 * Sets the listener for offline request events.
	 *
	 * @param theOfflineListener Object The listener to set to.
	 */
	public void setOfflineListener(final Object theOfflineListener) {
		mOfflineListener = theOfflineListener;
	}


	private void registerDatabase(final Database theDb) {
		if (mOfflineListener != null) {
			theDb.register(mOfflineListener);
		}

		theDb.register(this);

		// Caching by name replaces any earlier entry for that name.
		mDbCache.put(theDb.getName(), theDb);
	}

	/**
	 * Shutdown the database kernel
	 *
	 * @throws DrasatorException
	 */
	@Override
	public synchronized void shutdown() throws DrasatorException {
		try {
			// Should have no effect if we waited for the kernel to finish shutting down
			// from a shutdown hook, but might have an impact if called explicitly or
			// if the kernel and shutdown hook shutdown concurrently, so this is needed
			// regardless.
			if (mIsShutdown) {
				return;
			}

			// Shutting down needs EXECUTE on the DBMS_ADMIN resource "shutdown".
			ShiroUtils.require(EXECUTE, DBMS_ADMIN, "shutdown");

			// The flag is set before the work, so a later call returns at once even if this one
			// fails partway.
			mIsShutdown = true;

			// We want to make sure that we close all the open databases even if some of them
			// throw exceptions for whatever reason so that we minimize any potential transactional
			// or stale locking issues.
			//
			KernelShutdown.unregister(this);

			String authUsername;
			// The username lookup fails when nobody is authenticated; the event and log then carry
			// null.
			try {
				authUsername = ShiroUtils.getAuthenticatedUsername();
			}
			catch (DrasatorAuthorizationException e) {
				authUsername = null;
			}

			LOGGER.debug("Shutting down Kernel...");

			LOGGER.debug("Kernel shutdown requested by {}", authUsername);

			// Listeners hear of the shutdown before any database is closed.
			mEventNotifier.notifyListeners(KernelEventType.Shutdown, authUsername, getAuthenticatedUserIP(), null, null);

			DrasatorException failed = null;

			try {
				// Make a copy of the database list so we don't trigger any concurrent modification exceptions
				for (String aDb : Lists.newArrayList(mSystemInfo.list())) {
					IndexInfo aInfo = mSystemInfo.getInfo(aDb);

					// Only non-persistent memory databases are dropped, since their data would be
					// lost anyway.
					if (!aInfo.isPersist() && IndexOptions.isMemory(aInfo.getOptions())) {
						try {
							drop(aDb);
						}
						catch (DrasatorException e) {
							// fall back to removing it from the system catalog directly
							try {
								mSystemInfo.delete(aDb);
								dbPermissions(aDb, false);
								failed = null;
							}
							catch (Exception e1) {
								// ignore
							}
							failed = e;
						}
					}
				}
			}
			catch (Exception e) {
				// A catalog failure while scanning is only logged, so the remaining steps still
				// run.
				LOGGER.warn("Failed to cleanly close the system catalog");
			}

			if (failed != null) {
				LOGGER.warn("Failed to clean up in memory databases from system catalog.", failed);
			}

			try {
				// The catalog is closed before the databases; a failure is only logged.
				mSystemInfo.close();
			}
			catch (DrasatorException e) {
				LOGGER.warn("Failed to close system catalog.", e);
			}

			// Each database close failure is logged, so the rest still close.
			for (Database aContainer : mDbCache.values()) {
				try {
					aContainer.close();
				} catch (DatabaseException e) {
					LOGGER.warn(format("Failed to close %s", aContainer.getName()), e);
				}
			}


			try {
				if (mScheduler.isStarted()) {

					LOGGER.debug("Shutting down scheduler...");

					// shutdown(false) stops the scheduler without waiting for running jobs.
					mScheduler.shutdown(false);
				}
			}
			catch (SchedulerException e) {
				LOGGER.warn("Failed to shutdown scheduler");
			}

			// close the security manager if we need to
			if (mSecurityManager instanceof RealmSecurityManager) {
				// Only realm-based managers are closed here.
				ShiroUtils.close(mSecurityManager);
			}
		} finally {
			// Extensions are disposed, the thread is cleared and the home lock is released in
			// finally, whatever happened earlier.
			Disposables.dispose(mKernelExtensions);

			ThreadContext.unbindSubject();
			ThreadContext.unbindSecurityManager();

			// no matter what, release the lock upon which this kernel depends
			mSystemLock.unlock();
		}
	}

	/**
	 * Set once by initialize. Most public methods check it with checkState before doing anything.
	 */
	private boolean mInitialized = false;

	/**
	 * Read and written only inside the synchronized shutdown, which makes a second shutdown a
	 * no-op.
	 */
	private boolean mIsShutdown;

	/**
	 * Assert that no database with the given name exists.
	 *
	 * @param theName the name of the database to test
	 * @throws DrasatorException
	 */
	private void assertDbDoesNotExist(final String theName) throws DrasatorException {
		// Checks the catalog, not the cache, so a database that failed to load still counts as
		// existing.
		if (mSystemInfo.getInfo(theName) != null) {
			throw new DatabaseExistsException(("Database already exists: " + theName));
		}
	}

	/**
	 * Assert that the database exists.
	 *
	 * @param theName the name of the database to test
	 * @throws DrasatorException
	 */
	private Database dbMustExist(final String theName) throws DrasatorException {
		// Uses get, so the database must be both in the catalog and loaded in the cache; an entry
		// that failed to load counts as missing.
		return get(theName);
	}

	/**
	 * Read in the index information from the specified catalog data.
	 *
	 * @param theInfo   the catalog data
	 * @return the index instance
	 * @throws DrasatorException
	 */
	@VisibleForTesting
	protected Index readOrCreate(final IndexInfo theInfo) throws DrasatorException {
		Index aIndex = null;

		// Persistent indexes are read from mHome/name. Non-persistent ones are rebuilt from the
		// catalog options through a memory loader.
		if (theInfo.isPersist()) {
			final File aIndexDir = new File(mHome, theInfo.getName());

			try {
				aIndex = mIndexIO.read(aIndexDir);
			} catch (Exception e) {
				// TODO this is changing the type of many exceptions into Drasator exceptions, which is bad
				Throwables.propagateIfInstanceOf(e, DrasatorLicenseException.class);
				// License exceptions, whether thrown directly or as the cause, pass through with
				// no repair attempt.
				Throwables.propagateIfInstanceOf(e.getCause(), DrasatorLicenseException.class);
				// try repair
				try {
					// Any other read failure triggers one repair, followed by one more read. When
					// no index results, the original read error is thrown, not the repair error.
					if (mIndexIO.repair(aIndexDir)) {
						aIndex = mIndexIO.read(aIndexDir);
					}
				} catch (Exception repairException) {
					LOGGER.warn("Database {} is invalid and the repair failed: {}", theInfo.getName(), e.getMessage());
				}

				if (aIndex == null) {
					throw new DrasatorException(e);
				}
			}
		} else {
			try {
				final Metadata aOptions = theInfo.getOptions().copy();
				aOptions.set(IndexLimit.KEY, mIndexLimit);
				// A null directory builds the memory index with no disk location, and the
				// kernel-wide IndexLimit is added to the options.
				aIndex = mBulkLoaderFactory.createMemIndexBulkLoader(null, aOptions).build();
			}
			catch (IndexException e) {
				throw new DrasatorException(e);
			}
		}
		return aIndex;
	}

	/**
	 * Overloaded method to create the database.
	 *
	 * @param theKb    the name of the database
	 */
	private Database createDatabase(String theKb, boolean theFireCreateEvent) throws DrasatorException {
		// No index is supplied, so the three-argument version reads or rebuilds it from the
		// catalog.
		return createDatabase(theKb, null, theFireCreateEvent);
	}

	/**
	 * Create and initialize the database.
	 *
	 * @param theKb    the name of the database
	 * @param theIndex index for the data
	 */
	private Database createDatabase(String theKb, Index theIndex, boolean theFireCreateEvent) throws DrasatorException {
		long s = System.currentTimeMillis();
		final IndexInfo aIndexInfo = mSystemInfo.getInfo(theKb);
		// A supplied index is used as is. Otherwise it is read or rebuilt from the catalog entry;
		// a name with no entry yields null and UnknownDatabaseException.
		Index aIndex = theIndex == null ? aIndexInfo == null ? null : readOrCreate(aIndexInfo) : theIndex;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Index initialized from system information in {} ms", System.currentTimeMillis() - s);
		}

		if (aIndex == null) {
			throw UnknownDatabaseException.create(theKb);
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Creating database");
			}

			s = System.currentTimeMillis();

			// The database's options are reached through the catalog entry for this name.
			ConnectableMetadata theOptions = new SystemInfoConnectableMetadata(mSystemInfo, theKb);

			// Progress output is switched on only when the option is true, and a failure to switch
			// it on only warns.
			if (theOptions.get(PROGRESS_MONITOR_ENABLED) == Boolean.TRUE) {
				try {
					aIndex.updateMetadata(Metadata.of(IndexOptions.PROGRESS_OUTPUT, System.out));
				}
				catch (IndexException e) {
					LOGGER.warn("Progress monitor output cannot be enabled", e);
				}
			}

			// Optionals.require turns an empty factory result into a failure instead of a null
			// database.
			Database aDb = Optionals.require(mDatabaseFactory.create(theOptions, aIndex));

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Database created in {} ms", System.currentTimeMillis() - s);
			}
			
			try {	
				// Any initialization failure is wrapped in DrasatorException.
				aDb.initialize();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Database '{}' initialized.", theKb);
				}

				// Create events fire only for new databases, not when existing ones are loaded at
				// startup or by online().
				if (theFireCreateEvent) {
					KernelEvent aEvent = KernelEvent
							.builder(KernelEventType.CreateDatabase)
							.db(theKb)
							.create();


					mEventNotifier.notifyExtensions(aEvent);
					mEventNotifier.notifyListeners(aEvent);
				}

				return aDb;
			} catch (Exception e) {
				// The Database object built above is not cached when initialize or an event fails
				// here.
				throw new DrasatorException(e);
			}
		}
	}

	/**
	 * Utility to retrieve a loaded database.  If the database is not loaded or no longer exists
	 * in the system catalog, an exception is thrown.
	 *
	 * @param theKb the name of the database to return
	 * @return initialized database
	 */
	Database get(final String theKb) throws DrasatorException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Retrieving database '{}' from system.", theKb);
		}

		// A cached database is returned only while its catalog entry exists; a stale cache entry
		// is removed and reported as unknown. A catalog entry with no cached database is also
		// reported as unknown.
		if (mDbCache.containsKey(theKb)) {
			if (mSystemInfo.getInfo(theKb) != null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("'{}' already loaded", theKb);
				}

				return mDbCache.get(theKb);
			} else {
				mDbCache.remove(theKb);
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Database '{}' doesn't exist.", theKb);
		}

		throw UnknownDatabaseException.create(theKb);
	}

	/**
	 * Utility to retrieve a definitely online database. If the
	 * database is not found or it is offline then an exception
	 * will be thrown and a null value will never be returned.
	 *
	 * @param theKb the name of the database to return
	 * @return database instance
	 * @throws DrasatorException if a database instance cannot be found or is offline
	 */
	private Database assertOnline(final String theKb) throws DrasatorException {
		// Both must hold: the database is loaded, and the catalog marks it ONLINE.
		final Database aDb = get(theKb);

		if (!getOptions(theKb).is(ONLINE)) {
			throw new DrasatorException(format("Database '%s' is not online.", theKb));
		}

		return aDb;
	}

	/**
	 * Get the options of the database.
	 *
	 * @param theKb   the name of the database to get
	 * @return database options
	 */
	private Metadata getOptions(final String theKb) throws DrasatorException {
		// Precondition: the name has a catalog entry. Callers establish this with get or
		// dbMustExist first.
		return mSystemInfo.getInfo(theKb).getOptions();
	}
	
	/**
	 * Utility to retrieve a definitely offline database. If the
	 * database is not found or it is online then an exception
	 * will be thrown and a null value will never be returned.
	 *
	 * @param theKb the name of the database to return
	 * @return database instance
	 * @throws DrasatorException if a database instance cannot be found or is online
	 */
	private Database assertOffline(final String theKb) throws DrasatorException {
		// The database must be loaded, and the catalog must mark it not ONLINE.
		final Database aDb = get(theKb);

		if (getOptions(theKb).is(ONLINE)) {
			throw new DrasatorException(format("Database '%s' is not offline.", theKb));
		}

		return aDb;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String online(final String theDbName) throws DrasatorException {

		Preconditions.checkState(mInitialized, "Kernel must be initialized");

		Database aDb;

		dbMustExist(theDbName);

		// Only authorization failures are caught here, so that a failed Online event can be fired.
		try {
			ShiroUtils.require(EXECUTE, DATABASE_ADMIN, theDbName);
		}
		catch (DrasatorAuthorizationException e) {
			if (Kernels.isSecurityException(e)) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.Online, theDbName, null, theFlags);
			}

			throw e;
		}

		// A database the catalog already marks online is rejected before anything is built.
		if (mSystemInfo.getInfo(theDbName).isOnline()) {
			LOGGER.debug("The database {} is already online", theDbName);
			throw new InvalidDatabaseStateException("The database " + theDbName + " is already online.");
		}

		// assertOffline fails when the database is missing from the cache, for example after
		// migrate removed it. The database is then rebuilt from the catalog and cached.
		try {
			aDb = assertOffline(theDbName);
		}
		catch (DrasatorException e) {
			try {
				aDb = createDatabase(theDbName, false);
				registerDatabase(aDb);
			}
			catch (DrasatorException e1) {
				LOGGER.error("There was a fatal transaction error that occurred while initializing the database to be brought online, could not complete successfully.", e1);
				throw e1;
			}
		}

		try {
			final Stopwatch sw = Stopwatch.createStarted();
			// The database goes online before the catalog flag is set, so a failure leaves the
			// catalog showing offline.
			aDb.online();
			sw.stop();
			mSystemInfo.set(theDbName, ONLINE, true);

			mEventNotifier.notifyListeners(KernelEventType.Online, theDbName);

			// The Stopwatch's toString supplies the elapsed time in the message.
			return format("The database '%s' was brought online in %s", theDbName, sw);
		}
		catch (Exception e) {
			LOGGER.error("There was a database error while onlining, could not complete successfully", e); 
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String offline(final String theDbName, final long theTime, final TimeUnit theTimeUnit)
			throws DrasatorException {

		// A soft offline gives the database theTime to finish before going down.
		return _offline(theDbName, theTime, theTimeUnit, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void hardOffline(final String theDbName) throws DrasatorException {
		// A hard offline uses zero grace time.
		_offline(theDbName, 0, TimeUnit.SECONDS, true);
	}

	/**
	 * Overloaded method to set the database offline.
	 *
	 * @param theDbName         the name of the database
	 * @param theTime           an amount of time to give to finish storing the cache and
	 *                          shutdown the kernel
	 * @param theTimeUnit       the units for the time
	 * @param theIsHardOffline  whether to actually set the database to hard offline
	 * @return the kernel message
	 * @throws DrasatorException
	 */
	private String _offline(final String theDbName, long theTime, final TimeUnit theTimeUnit, final boolean theIsHardOffline) throws DrasatorException {
		try {
			Preconditions.checkState(mInitialized, "Kernel must be initialized");
			Preconditions.checkNotNull(theDbName);
			Preconditions.checkNotNull(theTimeUnit);

			Database aDb;

			dbMustExist(theDbName);

			// Taking a database offline needs EXECUTE on DATABASE_ADMIN.
			ShiroUtils.require(EXECUTE, DATABASE_ADMIN, theDbName);

			// If the db is already offline.
			if (!mSystemInfo.getInfo(theDbName).getOptions().is(ONLINE)) {
				LOGGER.debug("The database {} is already offline", theDbName);
				throw new InvalidDatabaseStateException("The database " + theDbName + " is already offline");
			}

			// Fails unless the database is loaded and marked online.
			aDb = assertOnline(theDbName);

			aDb.offline(theTime, theTimeUnit, theIsHardOffline);

			// The catalog is updated only after the database itself went offline.
			mSystemInfo.set(theDbName, ONLINE, false);

			mEventNotifier.notifyListeners(KernelEventType.Offline, theDbName);

			return format("The database %s was successfully set offline.", theDbName);

		}
		catch (DatabaseException e) {
			// Database errors are logged with their cause and reported to the caller with a
			// message only.
			LOGGER.error(format("Setting the database %s offline failed", theDbName), e);
			throw new DrasatorException(format("Setting the database %s offline failed", theDbName));
		}
		catch (DrasatorException e) {
			// Security failures fire a failed Offline event; every DrasatorException is rethrown.
			if (Kernels.isSecurityException(e)) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.Offline, theDbName, null, theFlags);
			}
			throw e;
		}
	}

	@Subscribe
	public void respondToHardOffline(final DatabaseOfflineEvent theEvent) {
		// Ignores soft offline events; those are handled by the caller that requested them.
		if (! theEvent.isHardOffline()) {
			return;
		}

		// The security manager is bound for this handler's thread and unbound in finally; no
		// subject is bound.
		ThreadContext.bind(mSecurityManager);
		try{
			// The event source is the database name.
			final String theDatabase = (String) theEvent.getSource();
	
			try {
				mSystemInfo.set(theDatabase, ONLINE, false);
			}
			catch (DrasatorException e) {
				LOGGER.error("Failed to mark database {} as offline during a hard offline after a fatal transaction failure.", theDatabase, e);
				// A catalog failure stops the handler with an unchecked exception, and no online
				// retry is scheduled.
				throw new RuntimeException(e);
			}
	
			mEventNotifier.notifyListeners(KernelEventType.Offline, theDatabase);
	
			try {
				// Schedules an automatic online. A lookup failure only logs, and the database
				// stays offline until brought online by hand.
				asyncOnline(get(theDatabase));
			}
			catch (DrasatorException e) {
				LOGGER.error("There was an unexpected error retrieving the database {} which set offlined, could not be brought online.", theDatabase, e);
			}
		} finally {
			ThreadContext.unbindSecurityManager();
		}
	}

	private void asyncOnline(final Database theDb) {

		// A random UUID in the job and trigger keys keeps repeated hard offlines of one database
		// from clashing in the scheduler.
		final UUID aUUID = randomUUID();
		final JobDetail aJob = newJob(Online.class).withIdentity("job:kernel:"+aUUID+":online:"+theDb.getName(), "kernel").build();

		aJob.getJobDataMap().put("db", theDb.getName());
		// The job data carries the kernel and a superuser subject, so Online.execute can act with
		// no authenticated caller.
		aJob.getJobDataMap().put("kernel", this);
		aJob.getJobDataMap().put("user", ShiroUtils.createSuperUser(mSecurityManager));

		// The trigger fires once, ten seconds from now.
		final Trigger aJobTrigger = newTrigger().withIdentity("trigger:kernel:"+aUUID+":online:"+theDb.getName(), "kernel")
		                                  .startAt(new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10)))
		                                  .forJob(aJob)
		                                  .build();

		try {
			mScheduler.scheduleJob(aJob, aJobTrigger);
		}
		catch (SchedulerException e) {
			// A scheduling failure is only logged, and the database then needs a manual online.
			LOGGER.error(format("Scheduling of automatic online of the database %s after recovery failed, requires manual online", theDb.getName()), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<String> list() throws DrasatorException {
		Preconditions.checkState(mInitialized, "Kernel must be initialized");
		Kernels.assertAuthenticated();
		// Lists cached databases only, filtered to those the caller may read or write. A catalog
		// entry that failed to load is not shown.
		return Lists.newArrayList(Iterables.filter(mDbCache.keySet(), new Predicate<String>() {
			@Override
			public boolean apply(final String theDb) {
				return Kernels.hasReadOrWritePerms(theDb);
			}
		}));
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> void setOption(final String theDb, final MetaProperty<T> theProperty, final T theValue) throws DrasatorException {
		try {
			Preconditions.checkState(mInitialized, "Kernel must be initialized");
			Kernels.assertAuthenticated();

			// Non-writable properties are refused before any permission or state check.
			if (!MetaProperties.WRITABLE.apply(theProperty)) {
				throw new DrasatorException("Not allowed to change configuration option: " + theProperty.getName());
			}

			set(theDb, theProperty, theValue);

			// The event carries the database, the property name and the value, with a null value
			// sent as the string "null".
			mEventNotifier.notifyListeners(KernelEventType.SetOption, theDb, Lists.newArrayList(theDb, theProperty.getName(), theValue == null ? "null" : theValue.toString()));
		} 
		catch (DrasatorException e) {
			if (Kernels.isSecurityException(e)) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				// Only security errors fire the failed SetOption event.
				mEventNotifier.notifyListeners(KernelEventType.SetOption, theDb, Lists.newArrayList(theDb, theProperty.getName(), theValue == null ? "null" : theValue.toString()), theFlags);
			}
			throw e;
		}
	}

	/**
	 * Set the configuration property for this database.  Throws an exception if the property cannot be changed.
	 *
	 * @param theDb    database name
	 * @param theProperty the property
	 * @param theValue the new value of the property
	 * @return indicating if the property change succeeded
	 * @throws DrasatorException
	 * @throws com.selrobex.drasator.db.DatabaseException
	 */
	private synchronized <T> boolean set(final String theDb, final MetaProperty<T> theProperty, final T theValue) throws DrasatorException, DatabaseException {
		// The method is synchronized, so option changes on this kernel run one at a time. Secure
		// properties also need WRITE on the database metadata.
		if (theProperty.isSecure()) {
			ShiroUtils.require(WRITE, DATABASE_METADATA, theDb);
		}
		
		// The value is validated before the catalog lookup, so an invalid value fails even for an
		// unknown database.
		if (!theProperty.isValid(theValue)) {
			throw new DrasatorException("Invalid configuration option: " + theProperty + "=" + theValue);
		}

		IndexInfo theInfo = mSystemInfo.getInfo(theDb);

		if (theInfo == null) {
			throw UnknownDatabaseException.create(theDb);
		}

		// Changing ONLINE to its current value returns false with no change. Other properties on
		// an online database need a ConfigProperty that is writable while online. Example: setting
		// a plain option on an online database throws.
		Boolean isOnline = theInfo.getOptions().is(ONLINE);
		boolean isChangingOnline = theProperty.equals(ONLINE);

		boolean canChangeOnline = theProperty instanceof ConfigProperty && ((ConfigProperty) theProperty).isWritableOnline();

		if (isChangingOnline) {
			if (theValue.equals(isOnline)) { // skip it
				return false;
			}
		}
		else if (isOnline && !canChangeOnline) {
			throw new DrasatorException(format("Cannot change configuration option while the database %s is online: %s=%s", theDb, theProperty, theValue));
		}

		boolean aOptionChanged = false;

		// Database (catalog) properties are written to the catalog and saved only when the value
		// differs. Other properties go to the loaded Database, which reports whether anything
		// changed.
		if (theProperty.isDatabase()) {
			Metadata aOptions = theInfo.getOptions().copy();
			if (!theValue.equals(aOptions.get(theProperty))) {
				mSystemInfo.set(theDb, theProperty, theValue);
				mSystemInfo.save();
				aOptionChanged = true;
			}
		}
		else {
			// db specific setter for non-systemcat options
			Database aDb = get(theDb);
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
	public Metadata getOptions(final String theDb, Set<MetaProperty<?>> theOptions) throws DrasatorException {
		try{
			Preconditions.checkState(mInitialized, "Kernel must be initialized");

			// All options are gathered unchecked here; the permission checks apply only to the
			// requested properties below.
			final Metadata aAllOptions = getAllOptions(theDb, false);

			final Metadata result = filterMetaProperties(theDb, aAllOptions, theOptions);

			// The event names the database first, followed by each requested property name.
			final List<String> aList = Lists.newArrayList(Iterables.concat(singleton(theDb), transform(theOptions, PROP_TO_NAME)));

			mEventNotifier.notifyListeners(KernelEventType.GetOption, theDb, aList);

			return result;
		}
		catch (DrasatorException e) {
			if (Kernels.isSecurityException(e)) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				// The same name list is built for the failure event, which is sent only for
				// security errors.
				final List<String> aNames = Lists.newArrayList(Iterables.concat(singleton(theDb), transform(theOptions, PROP_TO_NAME)));
				mEventNotifier.notifyListeners(KernelEventType.GetOption, theDb, aNames, theFlags);
			}
			throw e;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Metadata getAllOptions(final String theDb) throws DrasatorException {
		// The public form always checks the secure properties.
		return getAllOptions(theDb, true);
	}

	/**
	 * Return the combined catalog and database options, optionally restricted to the readable ones
	 * with the secure ones checked against the current user's permissions.
	 */
	private Metadata getAllOptions(final String theDb, final boolean theAssertSecure) throws DrasatorException {
		Preconditions.checkState(mInitialized, "Kernel must be initialized");
		Kernels.assertAuthenticated();

		IndexInfo theInfo = mSystemInfo.getInfo(theDb);
		if (theInfo == null) {
			throw new DrasatorException(format("%s does not exist", theDb));
		}
		// Catalog options are combined with the loaded database's own options; get fails if the
		// database is not loaded.
		Metadata aDbOptions = theInfo.getOptions();
		Metadata aIndexOptions = get(theDb).getOptions();

		Metadata aAllOptions = combine(aDbOptions, aIndexOptions);
		// getOptions(String, Set) takes this unchecked path because it checks only the requested
		// properties.
		if (!theAssertSecure) {
			return aAllOptions;
		}

		Metadata aNewOptions = Metadata.create();
		// Unreadable properties are dropped. Any readable secure property makes the whole call
		// require READ on the database metadata.
		for (MetaProperty<Object> aOption : aAllOptions) {
			if (aOption.isReadable()) {
				if (aOption.isSecure()) {
					ShiroUtils.require(READ, DATABASE_METADATA, theDb);
				}
				aNewOptions.set(aOption, aAllOptions.get(aOption));
			}
		}
		return aNewOptions;

	}

	/**
	 * Select the requested readable properties from the given options, checking permissions for secure ones.
	 */
	private Metadata filterMetaProperties(final String theDb, final Metadata aAllOptions, final Set<MetaProperty<?>> theOptions) throws DrasatorAuthorizationException {
		Metadata aNewOptions = Metadata.create();
		// Unreadable requested properties are dropped silently; secure ones require READ on the
		// database metadata.
		for (MetaProperty aProperty : theOptions) {
			if (aProperty.isReadable()) {
				if (aProperty.isSecure()) {
					ShiroUtils.require(READ, DATABASE_METADATA, theDb);
				}
				// use the kernel configuration to get default values if it currently has unset
				// properties.  We also want the real default value instead of null to be displayed
				// for any properties we do not have a default for.
				aNewOptions.set(aProperty, aAllOptions.get(aProperty, mConfiguration));
			}
		}
		return aNewOptions;
	}





	/**
	 * Wrapper to ensure that when we call close the subject is logged out and that write operations
	 * require write permissions.
	 */
	private final class KernelDbConnection extends DelegatingDatabaseConnection {

		/**
		 * Subject associated with opening the database connection
		 */
		private final Subject mSubject = SecurityUtils.getSubject();

		/**
		 * Timeout for queries created from this connection if any
		 */
		private final Duration mQueryTimeout;

		/**
		 * Flag indicating if the connection has reasoning enabled
		 */
		private final boolean mReasoningEnabled;

		/**
		 * The subject field is captured when this wrapper is built. close therefore logs out the
		 * subject that opened the connection, not whichever one is bound when close runs.
		 */
		private KernelDbConnection(final DatabaseConnection theConnection, final boolean theReasoningFlag, final Duration theTimeout) {
			super(theConnection);
			mReasoningEnabled = theReasoningFlag;
			mQueryTimeout = theTimeout;
		}

		@Override
		public void close() throws DatabaseException, DatabaseConsistencyException {
			try {
				// For a connection tied to a transaction, the delegate stays open and only the
				// subject is logged out.
				finishConnection(getTxId(), super.delegate(), mSubject);
			}
			catch (UnknownTransactionException e) {
				// Close errors are logged, not thrown, so closing never fails from the caller's
				// side.
				LOGGER.error("Transaction was active, but not current", e);
			} catch (DrasatorException e) {
				LOGGER.error("There was an error closing a connection", e);
			}
		}

		@Override
		public void rollback() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			// Each write-type call rechecks write permission, because a connection opened without
			// a transaction needs only read-or-write permission.
			Kernels.assertWritePerms(getName());
			super.rollback();
		}

		@Override
		public void commit() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			// The same write check guards commit, so read-only users cannot commit through this
			// connection.
			Kernels.assertWritePerms(getName());
			super.commit();
		}

		@Override
		public void begin() throws DatabaseException, DrasatorSecurityException {
			// Starting a transaction needs write permission too.
			Kernels.assertWritePerms(getName());
			super.begin();
		}

		@Override
		public void begin(final UUID theTxId) throws DatabaseException, DrasatorSecurityException {
			// Both begin forms need write permission before the delegate sees them.
			Kernels.assertWritePerms(getName());
			super.begin(theTxId);
		}

		@Override
		public void remove(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			// Removing statements needs write permission.
			Kernels.assertWritePerms(getName());
			super.remove(theSource);
		}

		@Override
		public void clearContext(final Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			// Clearing a named graph needs write permission.
			Kernels.assertWritePerms(getName());
			super.clearContext(theRes);
		}

		@Override
		public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			// Clearing all data needs write permission.
			Kernels.assertWritePerms(getName());
			super.clearAll();
		}

		@Override
		public void add(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			// Adding statements needs write permission.
			Kernels.assertWritePerms(getName());
			super.add(theSource);
		}

		@Override
		public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) throws MalformedQueryException {
			try {
				Query<T> aQuery = super.createQuery(theQuery, theBaseURI);

				// Update queries are wrapped so that execute checks write permission at run time.
				if (aQuery instanceof UpdateQuery) {
					aQuery = (Query<T>) new SecuredUpdateQuery((UpdateQuery) aQuery, getName());
				}

				final String aUser = getAuthenticatedUsername();
				// Every query gets an execution monitor from the query manager, keyed by this
				// kernel's id, database, user, reasoning flag and timeout. getAllQueries and
				// killQuery later find the query through it.
				final ExecutionMonitor aMonitor = mQueryManager.newExecutionMonitor(DrasatorKernel.this.getId(), aQuery, getName(), aUser, mReasoningEnabled, mQueryTimeout);
				aQuery.setMonitor(aMonitor);

				return aQuery;
			}
			catch (DrasatorAuthorizationException e) {
				// Wrapped as unchecked because this signature allows only MalformedQueryException.
				throw new RuntimeException(e);
			}
		}

		@Override
		public UpdateQuery update(final String theQuery, final String theBaseURI) throws MalformedQueryException {
			// The update is wrapped for the write check; it does not pass through createQuery, so
			// it gets no execution monitor here.
			return new SecuredUpdateQuery(super.update(theQuery, theBaseURI), getName());
		}

		@Override
		public IndexQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQueryException {
			// Built through createQuery, so it is monitored; a query string that is not an ASK
			// throws MalformedQueryException.
			Query<?> aQuery = createQuery(theQuery, theBaseURI);
			if (aQuery instanceof IndexQuery && ((IndexQuery) aQuery).isAsk()) {
				return (IndexQuery<BooleanQueryResult>) aQuery;
			}
			else {
				throw new MalformedQueryException("Attempting to create an Ask query, but one was not provided");
			}
		}

		@Override
		public IndexQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQueryException {
			// The same rule applies for graph queries: it must be an IndexQuery that reports
			// isGraph.
			final Query<?> aQuery = createQuery(theQuery, theBaseURI);
			if (aQuery instanceof IndexQuery && ((IndexQuery) aQuery).isGraph()) {
				return (IndexQuery<GraphQueryResult>) aQuery;
			}
			else {
				throw new MalformedQueryException("Attempting to create a graph query, but one was not provided");
			}
		}

		@Override
		public IndexQuery<TupleQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQueryException {
			// The same rule applies for select queries: it must be an IndexQuery that reports
			// isSelect.
			final Query<?> aQuery = createQuery(theQuery, theBaseURI);
			if (aQuery instanceof IndexQuery && ((IndexQuery) aQuery).isSelect()) {
				return (IndexQuery<TupleQueryResult>) aQuery;
			}
			else {
				throw new MalformedQueryException("Attempting to create a select query, but one was not provided");
			}
		}
	}

	/**
	 * Simple notifying database connection
	 */
	private class NotifyingDatabaseConnection extends DelegatingDatabaseConnection {

		/**
		 * The open event fires only when start and end events are enabled, in addition to
		 * connection-event logging.
		 */
		protected NotifyingDatabaseConnection(final DatabaseConnection theConnection) {
			super(theConnection);

			if (mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_START_END_EVENTS_ENABLED)) {
				mEventNotifier.notifyListeners(KernelEventType.ConnectionOpen, theConnection.getName());
			}
		}

		@Override
		public void add(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			try {
				// The event fires only after the delegate call succeeds, with the database name
				// and transaction id.
				super.add(theSource);

				mEventNotifier.notifyListeners(KernelEventType.DataAdd, delegate().getName(), delegate().getTxId().toString());
			}
			catch (Exception e) {
				// A failure fires a failure event only for security errors. Declared exception
				// types are then rethrown, and anything else is wrapped in DatabaseException.
				if (Kernels.isSecurityException(e)) {
					KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
					mEventNotifier.notifyListeners(KernelEventType.DataAdd, delegate().getName(), delegate().getTxId(), theFlags);
				}
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
				throw new DatabaseException(e);
			}
		}

		@Override
		public void remove(final StatementSource theSource)  throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			try {
				super.remove(theSource);
				mEventNotifier.notifyListeners(KernelEventType.DataRemove, delegate().getName(), delegate().getTxId().toString());
			}
			catch (Exception e) {
				if (Kernels.isSecurityException(e)) {
					KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
					mEventNotifier.notifyListeners(KernelEventType.DataRemove, delegate().getName(), delegate().getTxId(), theFlags);
				}
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
				throw new DatabaseException(e);
			}
		}

		@Override
		public void begin() throws DatabaseException, DrasatorSecurityException {
			try {
				// The TxBegin event is sent after begin, so the transaction id it carries is the
				// one just created.
				super.begin();
				mEventNotifier.notifyListeners(KernelEvent
						                               .builder(KernelEventType.TxBegin)
						                               .db(delegate().getName())
						                               .value(delegate().getTxId().toString())
						                               .create());
			}
			catch (Exception e) {
				if (Kernels.isSecurityException(e)) {
					KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
					mEventNotifier.notifyListeners(KernelEventType.TxBegin, delegate().getName(), null, theFlags);
				}
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
				throw new DatabaseException(e);
			}
		}

		@Override
		public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			try {
				super.clearAll();
				// Clearing all data reports DataRemoveAll, with the same pattern of success and
				// failure events.
				mEventNotifier.notifyListeners(KernelEventType.DataRemoveAll, delegate().getName(), delegate().getTxId().toString());
			}
			catch (Exception e) {
				if (Kernels.isSecurityException(e)) {
					KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
					mEventNotifier.notifyListeners(KernelEventType.DataRemoveAll, delegate().getName(), delegate().getTxId(), theFlags);
				}
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
				throw new DatabaseException(e);
			}
		}

		@Override
		public void clearContext(final Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			try {
				super.clearContext(theRes);
				// Clearing one graph reports DataRemoveContext; the graph itself is not in the
				// event.
				mEventNotifier.notifyListeners(KernelEventType.DataRemoveContext, delegate().getName(), delegate().getTxId().toString());
			}
			catch (Exception e) {
				if (Kernels.isSecurityException(e)) {
					KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
					mEventNotifier.notifyListeners(KernelEventType.DataRemoveContext, delegate().getName(), delegate().getTxId(), theFlags);
				}
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
				throw new DatabaseException(e);
			}
		}

		@Override
		public void close() throws DatabaseException, DatabaseConsistencyException {
			// User and IP are read before close, because closing an inner KernelDbConnection can
			// log the subject out.
			final String aIP = getAuthenticatedUserIP();
			String aUser;
			try {
				aUser = getAuthenticatedUsername();
			}
			catch (DrasatorAuthorizationException e) {
				aUser = null;
			}

			// The close event fires only when the connection was open beforehand, so closing twice
			// reports once.
			final boolean isOpen = isOpen();

			try {
				super.close();
			}
			finally {
				if (isOpen && mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_START_END_EVENTS_ENABLED)) {
					mEventNotifier.notifyListeners(KernelEventType.ConnectionClose, aUser, aIP, delegate().getName(), null);
				}
			}
		}

		@Override
		public void commit() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			// The transaction id is read before commit, so the event can still name the
			// transaction after it ends.
			UUID aId = delegate().getTxId();
			try {
				super.commit();
				mEventNotifier.notifyListeners(KernelEvent.builder(KernelEventType.TxCommit).db(delegate().getName()).value(aId.toString()).create());
			}
			catch (Exception e) {
				if (Kernels.isSecurityException(e)) {
					KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
					mEventNotifier.notifyListeners(KernelEventType.TxCommit, delegate().getName(), aId, theFlags);
				}
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
				throw new DatabaseException(e);
			}
		}

		@Override
		public void rollback() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			// The id is read before rollback, as in commit.
			UUID aId = delegate().getTxId();

			try {
				super.rollback();
				mEventNotifier.notifyListeners(KernelEvent.builder(KernelEventType.TxRollback).db(delegate().getName()).value(aId.toString()).create());
			}
			catch (Exception e) {
				if (Kernels.isSecurityException(e)) {
					KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
					mEventNotifier.notifyListeners(KernelEventType.TxRollback, delegate().getName(), aId, theFlags);
				}

				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);

				throw new DatabaseException(e);
			}
		}

		@Override
		public UUID getTxId() {
			// Answered by the innermost connection, so the outer layers agree on the id.
			return delegate().getTxId();
		}
	}

	/**
	 * A wrapper around another SecurityManager which publishes any events.
	 */
	private static final class NotifyingSecurityManager extends ForwardingObject implements DrasatorSecurityManager, Refreshable {

		private final DrasatorSecurityManager mSSM;

		private final KernelEventNotifier mEventNotifier;

		public NotifyingSecurityManager(final DrasatorSecurityManager theSystemSecurityManager, final KernelEventNotifier theEventNotifier) {
			mSSM = theSystemSecurityManager;
			mEventNotifier = theEventNotifier;
		}

		@Override
		protected DrasatorSecurityManager delegate() {
			// Guava's ForwardingObject uses this delegate for toString.
			return mSSM;
		}

		@Override
		public void refresh() throws SecurityManagerException {
			// Refresh is forwarded only when the wrapped manager supports it.
			if (mSSM instanceof Refreshable) {
				((Refreshable) mSSM).refresh();
			}
		}

		@Override
		public void changePassword(final String theUsername, final char[] theNewPassword) throws DrasatorSecurityException, IllegalArgumentException {
			// Each method forwards the call, then fires a success event. A
			// DrasatorSecurityException fires a failure event and is rethrown. The password itself
			// never goes into an event.
			try {
				mSSM.changePassword(theUsername, theNewPassword);

				mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername);
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername, theFlags);
				throw e;
			}
		}

		@Override
		public void deleteUser(final String theUsername) throws DrasatorSecurityException {
			try {
				mSSM.deleteUser(theUsername);

				mEventNotifier.notifyListeners(KernelEventType.DeleteUser, null, theUsername);
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.DeleteUser, null, theUsername, theFlags);
				throw e;
			}
		}

		@Override
		public Collection<String> getAllUsers() throws DrasatorSecurityException {
			try {
				final Collection<String> aResult = mSSM.getAllUsers();

				// ListUsers events carry no user name; the result itself is not sent.
				mEventNotifier.notifyListeners(KernelEventType.ListUsers, null);
				return aResult;
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.ListUsers, null, theFlags);
				throw e;
			}
		}

		@Override
		public Collection<String> getUserRoles(final String theUsername) throws DrasatorSecurityException {
			try {
				final Collection<String> aRoles = mSSM.getUserRoles(theUsername);

				// The event names the user whose roles were read, not the roles.
				mEventNotifier.notifyListeners(KernelEventType.GetUserRoles, null, theUsername);

				return aRoles;
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.GetUserRoles, null, theUsername, theFlags);
				throw e;
			}
		}

		@Override
		public boolean isSuperUser(final String theUsername) throws DrasatorSecurityException {
			try {
				final boolean aResult = mSSM.isSuperUser(theUsername);

				// The event names the user checked, not the answer.
				mEventNotifier.notifyListeners(KernelEventType.GetSuperStatus, null, theUsername);

				return aResult;
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.GetSuperStatus, null, theUsername, theFlags);
				throw e;
			}
		}

		@Override
		public boolean isUserEnabled(final String theUsername) throws DrasatorSecurityException {
			try {
				final boolean aResult = mSSM.isUserEnabled(theUsername);

				mEventNotifier.notifyListeners(KernelEventType.GetEnabledStatus, null, theUsername);

				return aResult;
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.GetEnabledStatus, null, theUsername, theFlags);
				throw e;
			}
		}

		@Override
		public void setUserEnabled(final String theUsername, final boolean theEnabled) throws DrasatorSecurityException {
			try {
				mSSM.setUserEnabled(theUsername, theEnabled);

				// The event value is the username followed by the new enabled flag as a string.
				mEventNotifier.notifyListeners(KernelEventType.SetEnabledStatus, null, Lists.newArrayList(theUsername, Boolean.toString(theEnabled)));
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.SetEnabledStatus, null, Lists.newArrayList(theUsername, Boolean.toString(theEnabled)), theFlags);
				throw e;
			}
		}

		@Override
		public void setUserRoles(final String theUserName, final Collection<String> theRoles) throws DrasatorSecurityException {
			try {
				mSSM.setUserRoles(theUserName, theRoles);

				// The event value is the username followed by each role in the order given.
				mEventNotifier.notifyListeners(KernelEventType.SetUserRoles, null, Lists.newArrayList(Iterables.concat(Collections.singleton(theUserName), theRoles)));
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.SetUserRoles, null, Lists.newArrayList(Iterables.concat(Collections.singleton(theUserName), theRoles)), theFlags);
				throw e;
			}
		}

		@Override
		public void addRole(final String theRole) throws DrasatorSecurityException {
			try {
				mSSM.addRole(theRole);

				mEventNotifier.notifyListeners(KernelEventType.AddRole, null, theRole);
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.AddRole, null, theRole, theFlags);
				throw e;
			}
		}

		@Override
		public void deleteRole(final String theRole, final boolean isForce) throws DrasatorSecurityException {
			try {
				mSSM.deleteRole(theRole, isForce);

				// The force flag is not included in the event.
				mEventNotifier.notifyListeners(KernelEventType.DeleteRole, null, theRole);
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.DeleteRole, null, theRole, theFlags);
				throw e;
			}
		}

		@Override
		public Collection<String> getAllRoles() throws DrasatorSecurityException {
			try {
				final Collection<String> aRoles = mSSM.getAllRoles();

				mEventNotifier.notifyListeners(KernelEventType.ListRoles, null);

				return aRoles;
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				// The failure event passes an explicit null value where the success event passes
				// none.
				mEventNotifier.notifyListeners(KernelEventType.ListRoles, null, null, theFlags);
				throw e;
			}
		}

		@Override
		public Collection<String> getUsersWithRole(final String theRole) throws DrasatorSecurityException {
			try {
				final Collection<String> aUsers = mSSM.getUsersWithRole(theRole);

				mEventNotifier.notifyListeners(KernelEventType.GetUsersWithRole, null, theRole);

				return aUsers;
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.GetUsersWithRole, null, theRole, theFlags);
				throw e;
			}
		}

		@Override
		public void addRolePerm(final Permission thePermission) throws DrasatorSecurityException {
			try {
				mSSM.addRolePerm(thePermission);

				// Permission events carry the Permission object itself.
				mEventNotifier.notifyListeners(KernelEventType.RolePermissionGrant, null, thePermission);
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.RolePermissionGrant, null, thePermission, theFlags);
				throw e;
			}
		}

		@Override
		public void addUserPerm(final Permission thePermission) throws DrasatorSecurityException {
			try {
				mSSM.addUserPerm(thePermission);

				mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, thePermission);
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, thePermission, theFlags);
				throw e;
			}
		}

		@Override
		public void deleteRolePerm(final Permission thePermission) throws DrasatorSecurityException {
			try {
				mSSM.deleteRolePerm(thePermission);

				mEventNotifier.notifyListeners(KernelEventType.RolePermissionRevoke, null, thePermission);
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.RolePermissionRevoke, null, thePermission, theFlags);
				throw e;
			}
		}

		@Override
		public void deleteUserPerm(final Permission thePermission) throws DrasatorSecurityException {
			try {
				mSSM.deleteUserPerm(thePermission);

				mEventNotifier.notifyListeners(KernelEventType.UserPermissionRevoke, null, thePermission);
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.UserPermissionRevoke, null, thePermission, theFlags);
				throw e;
			}
		}

		@Override
		public Collection<Permission> getEffectiveUserPerms(final String theUsername) throws DrasatorSecurityException {
			try {
				final Collection<Permission> aResult = mSSM.getEffectiveUserPerms(theUsername);

				mEventNotifier.notifyListeners(KernelEventType.GetEffectiveUserPermissions, null, theUsername);

				return aResult;
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.GetEffectiveUserPermissions, null, theUsername, theFlags);
				throw e;
			}
		}

		@Override
		public Collection<Permission> getRolePerms(final String theRole) throws DrasatorSecurityException {
			try {
				final Collection<Permission> aResult = mSSM.getRolePerms(theRole);

				mEventNotifier.notifyListeners(KernelEventType.GetRolePermissions, null, theRole);

				return aResult;
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.GetRolePermissions, null, theRole, theFlags);
				throw e;
			}
		}

		@Override
		public Collection<Permission> getUserPerms(final String theUsername) throws DrasatorSecurityException {
			try {
				final Collection<Permission> aResult = mSSM.getUserPerms(theUsername);

				mEventNotifier.notifyListeners(KernelEventType.GetUserPermissions, null, theUsername);
				return aResult;
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.GetUserPermissions, null, theUsername, theFlags);
				throw e;
			}
		}

		@Override
		public void addUser(final String theUsername, final boolean theSuperuser, final char[] thePassword) throws DrasatorSecurityException {
			try{
				mSSM.addUser(theUsername, theSuperuser, thePassword);
				// The event names only the new user; the password and the superuser flag are not
				// sent.
				mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername);
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername, theFlags);
				throw e;
			}
		}

		@Override
		public void addUserRole(final String theUsername, final String theRole) throws DrasatorSecurityException {
			try{
				mSSM.addUserRole(theUsername, theRole);
				// The event value is the username followed by the role.
				mEventNotifier.notifyListeners(KernelEventType.AddUserRole, null, Lists.newArrayList(theUsername, theRole));
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.AddUserRole, null, Lists.newArrayList(theUsername, theRole), theFlags);
				throw e;
			}
		}

		@Override
		public void deleteUserRole(final String theUsername, final String theRole) throws DrasatorSecurityException {
			try{
				mSSM.deleteUserRole(theUsername, theRole);
				mEventNotifier.notifyListeners(KernelEventType.DeleteUserRole, null, Lists.newArrayList(theUsername, theRole));
			}
			catch (DrasatorSecurityException e) {
				KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.DeleteUserRole, null, Lists.newArrayList(theUsername, theRole), theFlags);
				throw e;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<QueryInfo> getAllQueries() throws DrasatorException {
		// Starts from every monitored query.
		List<QueryInfo> aList = mQueryManager.getAllQueries();

		final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

		// filter list down to just those they should have access to since admin is not required if it's their query
		if (!isSuperUser(aAuthenticatedUser)) {
			// Non-superusers see only queries whose recorded user equals their name.
			aList = Lists.newArrayList(Iterators.filter(aList.iterator(), new Predicate<QueryInfo>() {
				@Override
				public boolean apply(final QueryInfo theInfo) {
					return aAuthenticatedUser.equals(theInfo.getUser());
				}
			}));
		}

		return aList;
	}

	/**
	 * {@inheritDoc}
	 */
	public QueryInfo getQuery(String theID) throws DrasatorException {
		// The query is fetched before the permission check, so an unknown id fails according to
		// the query manager.
		QueryInfo aInfo = mQueryManager.getQuery(theID);

		// they don't have permission
		final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
		// Only the query's owner or a superuser may see it; anyone else gets
		// DrasatorAuthenticationException.
		if (!aAuthenticatedUser.equals(aInfo.getUser()) && !isSuperUser(aAuthenticatedUser)) {
			throw new DrasatorAuthenticationException("Permission Denied.");
		}

		return aInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	public void killQuery(final String theID) throws DrasatorException {
		// Called only for its permission check; the result is discarded.
		getQuery(theID);

		// they have permission or an exception would have been thrown.
		mQueryManager.killQuery(theID);
	}

	/**
	 * Whether the given user is a super user; {@code false} if that cannot be determined.
	 */
	private boolean isSuperUser(final String theUser) {
		try {
			// Any failure counts as not a superuser, so callers fall back to owner-only access.
			return mSecuredSecurityManager.isSuperUser(theUser);
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Job to set database online
	 * @see DrasatorKernel#online(String)
	 */
	public static class Online implements Job {

		@Override
		public void execute(final JobExecutionContext theContext) throws JobExecutionException {
			// Reads the job detail's data map, which asyncOnline fills in.
			JobDataMap theMap = theContext.getJobDetail().getJobDataMap();

			String aDb = theMap.getString("db");
			DrasatorKernel kernel = (DrasatorKernel) theMap.get("kernel");

			// A missing database name fails the job before anything is bound.
			if (aDb == null) {
				throw new JobExecutionException("Cannot execute a job without a db name");
			}

			// The security manager and then the stored superuser subject are bound, so kernel
			// calls pass permission checks on the scheduler thread.
			ThreadContext.bind(kernel.getSecurityManager());
			Subject aSubject = (Subject)theMap.get("user");

			try {
				if (aSubject != null) {
					ThreadContext.bind(aSubject);
				}

				// Calls the database directly, which skips the permission and state checks of
				// online(String).
				kernel.get(aDb).online();

				// The catalog is marked online only after the database came up.
				kernel.mSystemInfo.set(aDb, ONLINE, true);

				kernel.mEventNotifier.notifyListeners(KernelEventType.Online, aDb);
			}
			catch (Exception e) {
				// Failures are only logged, and no retry is scheduled.
				LOGGER.error(format("Setting the database %s online failed", aDb), e);
			}
			finally {
				if (aSubject != null) {
					ThreadContext.unbindSubject();
				}

				ThreadContext.unbindSecurityManager();
			}
		}
	}


	/**
	 * Job to set database offline
	 * @see DrasatorKernel#offline(String, long, java.util.concurrent.TimeUnit)
	 */
	public static class Offline implements Job {

		@Override
		public void execute(final JobExecutionContext theContext) throws JobExecutionException {
			JobDataMap theMap = theContext.getJobDetail().getJobDataMap();

			String aDb = theMap.getString("db");
			DrasatorKernel kernel = (DrasatorKernel) theMap.get("kernel");
			// The future, user, time and unit come from the job data. With no future, nobody waits
			// for the result.
			SettableFuture<String> aFuture = (SettableFuture<String>) theMap.get("future");
			Subject aSubject = (Subject)theMap.get("user");

			// Bound before the try block, and unbound in finally.
			ThreadContext.bind(kernel.getSecurityManager());

			if (aSubject != null) {
				ThreadContext.bind(aSubject);
			}

			try {
				long theTime;
				TimeUnit theTimeUnit;
				try {
					// The time must be a long and the unit the name of a TimeUnit constant. A
					// value of the wrong type turns into a JobExecutionException.
					theTime = theMap.getLong("time");
					theTimeUnit = TimeUnit.valueOf(theMap.getString("unit"));
				}
				catch (ClassCastException e) {
					throw new JobExecutionException("Time or unit was not specified, or was malformed", e);
				}

				if (aDb == null) {
					throw new JobExecutionException("Cannot execute a job without a db name");
				}

				try {
					// A soft offline using the stored grace time.
					kernel.get(aDb).offline(theTime, theTimeUnit, false);

					kernel.mSystemInfo.set(aDb, ONLINE, false);

					kernel.mEventNotifier.notifyListeners(KernelEventType.Offline, aDb);

					if (aFuture != null) {
						// The future completes with the same message that _offline returns.
						aFuture.set(format("The database %s was successfully set offline.", aDb));
					}
				}
				catch (DatabaseException e) {
					LOGGER.error(format("Setting the database %s offline failed", aDb), e);
					if (aFuture != null) {
						// Both failure types reach the future as a DatabaseException carrying a
						// message only.
						aFuture.setException(new DatabaseException(format("Setting the database %s offline failed", aDb)));
					}
				}
				catch (DrasatorException e) {
					LOGGER.error(format("Setting the database %s offline failed", aDb), e);
					if (aFuture != null) {
						aFuture.setException(new DatabaseException(format("Setting the database %s offline failed", aDb)));
					}
				}
			}
			finally {
				if (aSubject != null) {
					ThreadContext.unbindSubject();
				}

				ThreadContext.unbindSecurityManager();
			}
		}
	}

	/**
	 * A class which makes a lock file in the Drasator home directory, to keep Drasator from using that home directory
	 * concurrently with multiple server instances.  We use Lucene's SimpleFSLockFactory to lock the Drasator home
	 * directory.
	 */
	private static class KernelLock {

		/**
		 * The lock file is named system.lock inside the home directory.
		 */
		private static final String LOCK_NAME = "system.lock";

		private final SimpleFSLockFactory mSystemLockFactory;

		private final Lock mSystemLock;

		private KernelLock(final File theSystemDir) {

			File aLockFile = new File(theSystemDir, LOCK_NAME);

			try {
				// Lucene's SimpleFSLockFactory creates the lock file in the home. obtain returns
				// false when the lock is already held, and the process then exits with code 1.
				mSystemLockFactory = new SimpleFSLockFactory(theSystemDir);
				mSystemLock = mSystemLockFactory.makeLock(LOCK_NAME);
				if(!mSystemLock.obtain()) {
					LOGGER.error(String.format("Drasator home is currently locked, cannot start kernel.  Multiple instances of Drasator cannot use the same home directory, \n" +
							"shutdown the current Drasator server before starting another.  If no other server is running and the Drasator home directory \n" +
							"appears to be locked, you may remove the file '%s' from your Drasator home directory to remove the lock.", aLockFile.getAbsolutePath()));
					System.exit(1);
				}
			}

			catch (IOException e) {
				LOGGER.error(String.format("There was a fatal error locking the system directory.  The system directory may already be locked. If you have another server running, you may not start a new one. If\n" +
						"there is no other server running, the lock file '%s' may not have been correctly cleaned up.  You can safely\n" +
						"delete the lock file from your Drasator home directory and try again.  If no other server is running and the lock file is not present, there\n" +
						"was an indeterminate IO problem when creating the lock.", aLockFile.getAbsolutePath()), e);
				// An IO failure while locking is fatal, and it leaves the kernel constructor as an
				// unchecked exception.
				throw new RuntimeException(e);
			}
		}

		private void unlock() {
			try {
				// Only a held lock is closed. If closing fails, the factory clears the lock file,
				// and a second failure only warns.
				if (mSystemLock.isLocked()) {
					mSystemLock.close();
				}
			}
			catch (IOException theE) {
				try {
					mSystemLockFactory.clearLock(LOCK_NAME);
				}
				catch (IOException theE1) {
					LOGGER.warn(String.format("Unable to remove system lock '%s' for the Drasator home directory during shutdown.  You may delete this file by hand to unlock your home directory.", LOCK_NAME));
				}
			}
		}
	}

	/**
	 * Update query which requires write permissions on the database before executing.
	 */
	private static class SecuredUpdateQuery extends DelegatingUpdateQuery {

		/**
		 * The database name
		 */
		private final String mDb;

		/**
		 * Keeps the database name so that execute can check write permission against it.
		 */
		private SecuredUpdateQuery(final UpdateQuery theQuery, final String theDb) {
			super(theQuery);
			mDb = theDb;
		}

		@Override
		public Boolean execute() throws QueryEvaluationException {
			try {
				// Write permission is checked when execute runs, against the user bound at that
				// moment, not when the query was created.
				Kernels.assertWritePerms(mDb);

				return super.execute();
			}
			catch (DrasatorAuthenticationException e) {
				// Both security exception types become QueryEvaluationException to fit the execute
				// signature.
				throw new QueryEvaluationException(e);
			}
			catch (DrasatorAuthorizationException e) {
				throw new QueryEvaluationException(e);
			}
		}
	}

	/**
	 * Update query which forwards all calls to another update query.
	 */
	private static class DelegatingUpdateQuery extends ForwardingObject implements UpdateQuery {

		private final UpdateQuery mQuery;

		/**
		 * The forwarding base lets SecuredUpdateQuery override execute alone.
		 */
		private DelegatingUpdateQuery(final UpdateQuery theQuery) {
			mQuery = theQuery;
		}

		@Override
		protected UpdateQuery delegate() {
			return mQuery;
		}

		@Override
		public UpdateQuery parameter(final String theName, final Object theObj) {
			return mQuery.parameter(theName, theObj);
		}

		@Override
		public UpdateQuery parameter(final String theName, final Value theValue) {
			return mQuery.parameter(theName, theValue);
		}

		@Override
		public UpdateQuery parameter(final String theName, final int theValue) {
			return mQuery.parameter(theName, theValue);
		}

		@Override
		public UpdateQuery parameter(final String theName, final long theValue) {
			return mQuery.parameter(theName, theValue);
		}

		@Override
		public UpdateQuery parameter(final String theName, final float theValue) {
			return mQuery.parameter(theName, theValue);
		}

		@Override
		public UpdateQuery parameter(final String theName, final double theValue) {
			return mQuery.parameter(theName, theValue);
		}

		@Override
		public UpdateQuery parameter(final String theName, final short theValue) {
			return mQuery.parameter(theName, theValue);
		}

		@Override
		public UpdateQuery parameter(final String theName, final boolean theValue) {
			return mQuery.parameter(theName, theValue);
		}

		@Override
		public UpdateQuery parameter(final String theName, final byte theValue) {
			return mQuery.parameter(theName, theValue);
		}

		@Override
		public UpdateQuery parameter(final String theName, final String theValue) {
			return mQuery.parameter(theName, theValue);
		}

		@Override
		public UpdateQuery parameter(final String theName, final Date theValue) {
			return mQuery.parameter(theName, theValue);
		}

		@Override
		public UpdateQuery parameter(final String theName, final GregorianCalendar theValue) {
			return mQuery.parameter(theName, theValue);
		}

		@Override
		public UpdateQuery parameter(final String theName, final URI theURI) {
			return mQuery.parameter(theName, theURI);
		}

		@Override
		public UpdateQuery dataset(final Dataset theDataset) {
			return mQuery.dataset(theDataset);
		}

		@Override
		public Dataset getDataset() {
			return mQuery.getDataset();
		}

		@Override
		public String explain() throws QueryEvaluationException {
			return mQuery.explain();
		}

		@Override
		public Boolean execute() throws QueryEvaluationException {
			// Forwards plainly; SecuredUpdateQuery overrides this to check permission first.
			return mQuery.execute();
		}

		@Override
		public void setMonitor(final ExecutionMonitor theMonitor) {
			// KernelDbConnection.createQuery sets the execution monitor through this method on
			// wrapped updates.
			mQuery.setMonitor(theMonitor);
		}

		@Override
		public ExecutionMonitor getMonitor() {
			return mQuery.getMonitor();
		}

		@Override
		public ParsedOperation getParsedOperation() {
			return mQuery.getParsedOperation();
		}

		@Override
		public String getQueryString() {
			return mQuery.getQueryString();
		}
	}


}
