/*
 * Coordinates every database in one server home directory. It keeps the persistent catalog
 * (mSystemInfo) and a concurrent cache of loaded Database objects (mDbCache) in step. Each public
 * operation first checks the caller through the Shiro subject bound to the current thread, then
 * changes the catalog and the cache, and finally reports to event listeners. Connections are
 * returned wrapped: KernelDbConnection checks write permission and records open transactions by id
 * so a later call can resume them, and NotifyingDatabaseConnection adds events. The constructor
 * locks the home directory and checks the license. initialize() must then run once to read the
 * catalog and load each database as a superuser. Quartz jobs handle the shutdown after license
 * expiry and the automatic return online after a hard offline.
 */
package com.selrobex.drasator;

import com.clarkparsia.license.LicenseInfo;
import com.clarkparsia.license.Licenses;
import com.clarkparsia.license.VersionValidator;
import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Dates;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Optionals;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.io.MultiOutputStream;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.DelegatingDatabaseConnection;
import com.selrobex.drasator.db.event.DatabaseOfflineEvent;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.PartitionedMetadata;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.GenericSecurityResource;
import com.selrobex.drasator.security.GenericSecurityResourceType;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.PersistenceManagerException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorGenericSecurityResourceType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.selrobex.drasator.server.InvalidDatabaseStateException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backup.BackupSink;
import com.selrobex.drasator.util.backup.Backups;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;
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
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.store.Lock;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.TupleQueryResult;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The default Kernel implementation.</p>
 */
@Singleton
public final class DrasatorKernel implements Kernel, QueryManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorKernel.class);

	/**
	 * License-provided caps, read once in the constructor into mDatabaseCountLimit and
	 * mOpenConnectionLimit and checked by assertDbCountLimit and assertOpenConnectionLimit.
	 */
	private static final InfoProperty<Integer> DATABASE_LIMIT = DrasatorLicense.property("database.count.limit", Integer.class);
	private static final InfoProperty<Integer> CONNECTION_LIMIT = DrasatorLicense.property("database.connection.limit", Integer.class);

	private final IndexIO mIndexIO;
	private final SystemInfo mSystemInfo;

	/**
	 * Loaded databases keyed by name. The catalog is the authority on what exists: get() returns
	 * an entry only while the catalog still has it, and evicts a cached entry whose catalog record
	 * is gone. Written by registerDatabase and cleared by drop and migrate.
	 */
	private final Map<String, Database> mDbCache = new MapMaker().concurrencyLevel(16).makeMap();

	private final DatabaseFactory<Database> mDatabaseFactory;
	private final Scheduler mScheduler;
	private final KernelLock mSystemLock;
	private final IndexBulkLoaderFactory mBulkLoaderFactory;
	private final IndexLimit mIndexLimit;
	private final int mDatabaseCountLimit;
	private final int mOpenConnectionLimit;
	private final KernelEventNotifier mEventNotifier;
	private final KernelQueryManager mQueryManager;
	private final DrasatorConfiguration mConfiguration;
	private final DrasatorSecurityManager mSecuredSecurityManager;
	private final File mHome;

	/**
	 * Maps a transaction id to the KernelDbConnection that began it, so getConnection can hand the
	 * same connection back to a later request carrying that id. An entry lives for one hour after
	 * its last access. The listener closes the connection only for implicit removals (expiry,
	 * replacement by a put with the same id, collection). Commit and rollback invalidate
	 * explicitly, and that leaves the connection open because the caller still holds it.
	 */
	private final Cache<UUID, DatabaseConnection> mTxConnectionCache = CacheBuilder.newBuilder()
	                                                                               .concurrencyLevel(16)
	                                                                               .expireAfterAccess(1, TimeUnit.HOURS)
	                                                                               .removalListener(new RemovalListener<UUID, DatabaseConnection>() {
		                                                                               @Override
		                                                                               public void onRemoval(RemovalNotification<UUID, DatabaseConnection> theNotification) {
			                                                                               // EXPLICIT covers invalidate() calls. Skipping those
			                                                                               // keeps a connection that finished its transaction
			                                                                               // open and usable for further reads by its owner.
			                                                                               if (theNotification.getCause() != RemovalCause.EXPLICIT) {
				                                                                               try {
					                                                                               theNotification.getValue().close();
				                                                                               }
				                                                                               catch (Exception e) {
					                                                                               // A failing close is logged, not thrown, because the
					                                                                               // cache invokes the listener during its own
					                                                                               // maintenance where no caller could handle it.
					                                                                               LOGGER.error("There was an unexpected error while closing the database connection", e);
				                                                                               }
			                                                                               }
		                                                                               }
	                                                                               })
	                                                                               .build();

	/**
	 * Used to write raw resource and permission objects for the extra per-database resource types,
	 * and to refresh state after a system restore. The database resource itself goes through
	 * mSecuredSecurityManager.
	 */
	private final SystemSecurityManager<URI> mInsecureSecurityManager;
	private final SecurityResourceFactory<URI> mSecurityResourceFactory;
	/**
	 * Extra resource types created alongside each database; empty when no "db.resources" binding
	 * exists, in which case only the DATABASE resource is registered.
	 */
	private final Set<GenericSecurityResourceType> mDbSecurityResources;
	private final org.apache.shiro.mgt.SecurityManager mSecurityManager;
	private final Set<KernelExtension> mKernelExtensions;
	private final String mId;
	private final LicenseInfo mLicenseInfo;

	/**
	 * Holder for an optional Guice binding. Field injection with optional = true leaves the field
	 * null when nothing is bound, and or() then returns the supplied default.
	 */
	private static final class GenericSecurityResourceTypeConstructorArg {

		@Inject(optional = true)
		@Named("db.resources")
		private Set<GenericSecurityResourceType> mResources;

		public Set<GenericSecurityResourceType> or(Set<GenericSecurityResourceType> theDefault) {
			return  mResources == null ? theDefault : mResources;
		}
	}

	/**
	 * Same optional-injection holder as above, for the "id" binding. A bound value takes
	 * precedence over the configuration property in the constructor.
	 */
	private static final class KernelIdArg {

		@Inject(optional = true)
		@Named("id")
		private String mId;

		public String or(String theDefault) {
			return  mId == null ? theDefault : mId;
		}
	}



	/**
	 * True once the kernel has been initialized.
	 */
	private boolean mInitialized = false;

	/**
	 * File name used to store a backup related to a database catalog.
	 */
	private static final String BACKUP_CATALOG_INFO = "options.bk";

	/**
	 * True if the kernel has been shutdown, false otherwise
	 */
	private boolean mIsShutdown;

	/**
	 * Decorates a connection so each successful mutation or transaction step emits a kernel event.
	 * On failure, an event with the Failure flag is emitted only when Kernels.isSecurityException
	 * says so. The three declared checked exception types are rethrown unchanged, and anything
	 * else, including runtime exceptions, is wrapped in DatabaseException.
	 */
	private class NotifyingDatabaseConnection extends DelegatingDatabaseConnection {

		protected NotifyingDatabaseConnection(final DatabaseConnection theConnection) {
			super(theConnection);
			// The ConnectionOpen event is paired with the ConnectionClose event in close(), and
			// both depend on the same start/end logging switch.
			if (mConfiguration.LOGGING_CONNECTION_START_END_EVENTS_ENABLED) {
				mEventNotifier.notifyListeners(KernelEventType.ConnectionOpen, theConnection.getName());
			}
		}


		@Override
		public void add(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			try {
				super.add(theSource);
				// The event is emitted only after super.add returns, so listeners never see an add
				// that did not happen.
				mEventNotifier.notifyListeners(KernelEventType.DataAdd, getConnection().getName(), getConnection().getTxId().toString());
			}
			catch (Exception e) {
				if (Kernels.isSecurityException(e)) {
					mEventNotifier.notifyListeners(KernelEventType.DataAdd, getConnection().getName(), getConnection().getTxId(), KernelEvent.Flags.Failure);
				}
				// propagateIfInstanceOf rethrows only on a type match, so order does not matter
				// here. Falling through all three means the exception was none of the declared
				// types.
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
				throw new DatabaseException(e);
			}
		}

		@Override
		public void remove(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			try {
				super.remove(theSource);
				mEventNotifier.notifyListeners(KernelEventType.DataRemove, getConnection().getName(), getConnection().getTxId().toString());
			}
			catch (Exception e) {
				if (Kernels.isSecurityException(e)) {
					mEventNotifier.notifyListeners(KernelEventType.DataRemove, getConnection().getName(), getConnection().getTxId(), KernelEvent.Flags.Failure);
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
				super.begin();
				mEventNotifier.notifyListeners(KernelEvent.builder(KernelEventType.TxBegin)
				                                          .db(getConnection().getName())
				                                          .value(getConnection().getTxId().toString())
				                                          .create());
			}
			catch (Exception e) {
				if (Kernels.isSecurityException(e)) {
					// No transaction id exists when begin itself fails, so the failure event
					// carries null as its value.
					mEventNotifier.notifyListeners(KernelEventType.TxBegin, getConnection().getName(), null, KernelEvent.Flags.Failure);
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
				// The event type distinguishes a full clear (DataRemoveAll) from a single-context
				// clear (DataRemoveContext below); both carry the transaction id as value.
				mEventNotifier.notifyListeners(KernelEventType.DataRemoveAll, getConnection().getName(), getConnection().getTxId().toString());
			}
			catch (Exception e) {
				if (Kernels.isSecurityException(e)) {
					mEventNotifier.notifyListeners(KernelEventType.DataRemoveAll, getConnection().getName(), getConnection().getTxId(), KernelEvent.Flags.Failure);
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
				mEventNotifier.notifyListeners(KernelEventType.DataRemoveContext, getConnection().getName(), getConnection().getTxId().toString());
			}
			catch (Exception e) {
				if (Kernels.isSecurityException(e)) {
					mEventNotifier.notifyListeners(KernelEventType.DataRemoveContext, getConnection().getName(), getConnection().getTxId(), KernelEvent.Flags.Failure);
				}
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
				throw new DatabaseException(e);
			}
		}

		@Override
		public void close() throws DatabaseException, DatabaseConsistencyException {
			// User and IP are read before super.close() so the close event names the caller. A
			// missing authenticated user becomes null instead of making close fail.
			String aIP = DrasatorSecurityUtils.getAuthenticatedUserIP();
			String aUser;
			try {
				aUser = DrasatorSecurityUtils.getAuthenticatedUsername();
			}
			catch (DrasatorAuthorizationException e) {
				aUser = null;
			}
			// Sampled before closing, so a second close() on an already closed connection emits no
			// duplicate ConnectionClose event.
			final boolean isOpen = isOpen();
			try {
				super.close();
			}
			finally {
				// only report the close event if the connection was open before closing
				if (isOpen && mConfiguration.LOGGING_CONNECTION_START_END_EVENTS_ENABLED) {
					// Runs in finally, so the close event is reported even when super.close()
					// throws.
					mEventNotifier.notifyListeners(KernelEventType.ConnectionClose, aUser, aIP, getConnection().getName(), null);
				}
			}
		}

		@Override
		public void commit() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			// Captured before super.commit() so the event reports the id of the transaction being
			// committed, whatever the connection reports afterwards.
			UUID aId = getConnection().getTxId();
			try {
				super.commit();
				mEventNotifier.notifyListeners(KernelEvent.builder(KernelEventType.TxCommit)
				                                          .db(getConnection().getName())
				                                          .value(aId.toString())
				                                          .create());
			}
			catch (Exception e) {
				if (Kernels.isSecurityException(e)) {
					mEventNotifier.notifyListeners(KernelEventType.TxCommit, getConnection().getName(), aId, KernelEvent.Flags.Failure);
				}
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
				throw new DatabaseException(e);
			}
		}

		@Override
		public void rollback() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			// Same capture-before-call pattern as commit, so the rollback event names the
			// transaction that was rolled back.
			UUID aId = getConnection().getTxId();
			try {
				super.rollback();
				mEventNotifier.notifyListeners(KernelEvent.builder(KernelEventType.TxRollback)
				                                          .db(getConnection().getName())
				                                          .value(aId.toString())
				                                          .create());
			}
			catch (Exception e) {
				if (Kernels.isSecurityException(e)) {
					mEventNotifier.notifyListeners(KernelEventType.TxRollback, getConnection().getName(), aId, KernelEvent.Flags.Failure);
				}
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
				throw new DatabaseException(e);
			}
		}

		@Override
		public UUID getTxId() {
			return getConnection().getTxId();
		}
	}

	/**
	 * The connection handed out for a new getConnection call. It remembers the creating thread's
	 * Shiro subject, checks write permission before every mutating call, registers itself in
	 * mTxConnectionCache on begin and removes itself on commit or rollback. Every query it creates
	 * gets an execution monitor, so the query manager can list and kill it.
	 */
	private final class KernelDbConnection extends DelegatingDatabaseConnection {

		private final Subject mSubject;
		private final Duration mTimeout;
		private final ReasoningType mReasoningType;

		private KernelDbConnection(final DatabaseConnection theConnection, final ReasoningType theReasoningType, final Duration theTimeout) {
			super(theConnection);
			// The subject is captured at construction so close() logs out the subject that opened
			// the connection, even when close runs on another thread.
			mSubject = SecurityUtils.getSubject();
			mReasoningType = theReasoningType;
			mTimeout = theTimeout;
		}

		@Override
		public void close() throws DatabaseException, DatabaseConsistencyException {
			try {
				// finishConnection closes the underlying connection only when no transaction is
				// active. A connection inside a transaction stays open and reachable through the
				// cache by its id. Errors are logged, not thrown, so close() never fails for these
				// causes.
				finishConnection(getTxId(), getConnection(), mSubject);
			}
			catch (UnknownTransactionException e) {
				LOGGER.error("Transaction was active, but not current", e);
			}
			catch (DrasatorException e) {
				LOGGER.error("There was an error closing a connection", e);
			}
		}

		@Override
		public void rollback() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			// The id is taken before rolling back. The finally block invalidates the cache entry
			// even when the permission check or the rollback throws, so a failed transaction id
			// cannot be resumed. Explicit invalidation does not trigger the listener's close.
			final UUID aId = getTxId();
			try {
				Kernels.assertWritePerms(getName());
				super.rollback();
			}
			finally {
				if (aId != null) {
					mTxConnectionCache.invalidate(aId);
				}
			}
		}

		@Override
		public void commit() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			// Mirrors rollback: the cache entry is removed whether or not the commit succeeds, and
			// the connection itself remains open for the caller.
			final UUID aId = getTxId();
			try {
				Kernels.assertWritePerms(getName());
				super.commit();
			}
			finally {
				if (aId != null) {
					mTxConnectionCache.invalidate(aId);
				}
			}
		}

		@Override
		public void begin() throws DatabaseException, DrasatorSecurityException {
			// Permission is checked before the transaction starts, and the put happens after
			// super.begin(), so getTxId() returns the new id. If begin throws, nothing is cached.
			Kernels.assertWritePerms(getName());
			super.begin();
			mTxConnectionCache.put(getTxId(), this);
		}

		@Override
		public void begin(UUID theTxId) throws DatabaseException, DrasatorSecurityException {
			// Caller-chosen id variant; the cache key is the supplied id, not read back from the
			// connection.
			Kernels.assertWritePerms(getName());
			super.begin(theTxId);
			mTxConnectionCache.put(theTxId, this);
		}

		@Override
		public void remove(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			// Write permission is checked before delegating, so an unauthorized caller never
			// reaches the wrapped connection.
			Kernels.assertWritePerms(getName());
			super.remove(theSource);
		}

		@Override
		public void clearContext(final Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			Kernels.assertWritePerms(getName());
			super.clearContext(theRes);
		}

		@Override
		public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			Kernels.assertWritePerms(getName());
			super.clearAll();
		}

		@Override
		public void add(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
			Kernels.assertWritePerms(getName());
			super.add(theSource);
		}

		@Override
		public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) throws MalformedQueryException {
			// Builds the query through the wrapped connection, then registers an execution monitor
			// with the kernel id, database name, user, reasoning type and timeout given at
			// construction. DrasatorAuthorizationException from the username lookup is wrapped in
			// RuntimeException because MalformedQueryException is the only checked exception this
			// method declares.
			try {
				final Query<T> aQuery = super.createQuery(theQuery, theBaseURI);

				final String aUser = DrasatorSecurityUtils.getAuthenticatedUsername();

				ExecutionMonitor aMonitor = mQueryManager.newExecutionMonitor(DrasatorKernel.this.getId(), aQuery, getName(), aUser, mReasoningType, mTimeout);

				aQuery.setMonitor(aMonitor);

				return aQuery;
			}
			catch (DrasatorAuthorizationException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public IndexQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQueryException {
			// Goes through createQuery so the monitor is attached, then checks the query form. For
			// example, passing a SELECT string to ask() parses successfully but fails the isAsk()
			// test and throws MalformedQueryException. graph() and select() follow the same
			// pattern.
			final Query<?> aQuery = createQuery(theQuery, theBaseURI);

			if (aQuery instanceof IndexQuery && ((IndexQuery<?>) aQuery).isAsk()) {
				return (IndexQuery<BooleanQueryResult>) aQuery;
			}

			throw new MalformedQueryException("Attempting to create an Ask query, but one was not provided");
		}

		@Override
		public IndexQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQueryException {
			final Query<?> aQuery = createQuery(theQuery, theBaseURI);

			if (aQuery instanceof IndexQuery && ((IndexQuery<?>) aQuery).isGraph()) {
				return (IndexQuery<GraphQueryResult>) aQuery;
			}

			throw new MalformedQueryException("Attempting to create a graph query, but one was not provided");
		}

		@Override
		public IndexQuery<TupleQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQueryException {
			final Query<?> aQuery = createQuery(theQuery, theBaseURI);

			if (aQuery instanceof IndexQuery && ((IndexQuery<?>) aQuery).isSelect()) {
				return (IndexQuery<TupleQueryResult>) aQuery;
			}

			throw new MalformedQueryException("Attempting to create a select query, but one was not provided");
		}
	}

	/**
	 * Decorator over the security manager that emits one kernel event per call, with the Failure
	 * flag when a DrasatorSecurityException escapes. Results and exceptions pass through
	 * unchanged. Exceptions of other types propagate without any event. The constructor installs
	 * it only when event logging is enabled.
	 */
	private class NotifyingSecurityManager implements DrasatorSecurityManager {

		private final DrasatorSecurityManager mSSM;

		public NotifyingSecurityManager(final DrasatorSecurityManager theSystemSecurityManager) {
			mSSM = theSystemSecurityManager;
		}

		@Override
		public void changePassword(final String theUsername, final char[] theNewPassword) throws IllegalPasswordException, DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException, IllegalArgumentException {
			try {
			mSSM.changePassword(theUsername, theNewPassword);
			// A null db and the username as value. The new password is never placed in the event.
			mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername);
		}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void deleteUser(final String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, OperationNotSupportedException, DrasatorAuthorizationException {
			try {
				mSSM.deleteUser(theUsername);
				mEventNotifier.notifyListeners(KernelEventType.DeleteUser, null, theUsername);
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.DeleteUser, null, theUsername, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public Collection<String> getAllUsers() throws DrasatorSecurityException, DrasatorAuthorizationException {
			try {
				final Collection<String> aResult = mSSM.getAllUsers();
				mEventNotifier.notifyListeners(KernelEventType.ListUsers, null);
				return aResult;
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.ListUsers, null, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public Collection<String> getUserRoles(final String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
			try {
				final Collection<String> aRoles = mSSM.getUserRoles(theUsername);
				mEventNotifier.notifyListeners(KernelEventType.GetUserRoles, null, theUsername);
				return aRoles;
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.GetUserRoles, null, theUsername, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public boolean isSuperUser(final String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
			try {
				final boolean aResult = mSSM.isSuperUser(theUsername);
				mEventNotifier.notifyListeners(KernelEventType.GetSuperStatus, null, theUsername);
				return aResult;
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.GetSuperStatus, null, theUsername, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public boolean isUserEnabled(final String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
			try {
				final boolean aResult = mSSM.isUserEnabled(theUsername);
				mEventNotifier.notifyListeners(KernelEventType.GetEnabledStatus, null, theUsername);
				return aResult;
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.GetEnabledStatus, null, theUsername, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void setUserEnabled(final String theUsername, final boolean theEnabled) throws DrasatorSecurityException, ResourceNotFoundException, OperationNotSupportedException, DrasatorAuthorizationException {
			try {
				mSSM.setUserEnabled(theUsername, theEnabled);
				// The value is a two-element list of the username and the flag as text, for
				// example [user1, false].
				mEventNotifier.notifyListeners(KernelEventType.SetEnabledStatus, null, Lists.newArrayList(theUsername, Boolean.toString(theEnabled)));
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.SetEnabledStatus, null, Lists.newArrayList(theUsername, Boolean.toString(theEnabled)), KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void setUserRoles(final String theUserName, final Collection<String> theRoles) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
			try {
				mSSM.setUserRoles(theUserName, theRoles);
				// The username comes first, followed by the roles. For example, user1 with roles
				// [reader, writer] becomes [user1, reader, writer].
				mEventNotifier.notifyListeners(KernelEventType.SetUserRoles, null, Lists.newArrayList(Iterables.concat(Collections.singleton(theUserName), theRoles)));
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.SetUserRoles, null, Lists.newArrayList(Iterables.concat(Collections.singleton(theUserName), theRoles)), KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void addRole(final String theRole) throws DrasatorSecurityException, DrasatorAuthorizationException, ResourceExistsException {
			try {
				mSSM.addRole(theRole);
				mEventNotifier.notifyListeners(KernelEventType.AddRole, null, theRole);
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.AddRole, null, theRole, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void deleteRole(final String theRole, final boolean isForce) throws DrasatorSecurityException, ResourceNotFoundException, ResourceInUseException, DrasatorAuthorizationException {
			try {
				mSSM.deleteRole(theRole, isForce);
				mEventNotifier.notifyListeners(KernelEventType.DeleteRole, null, theRole);
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.DeleteRole, null, theRole, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public Collection<String> getAllRoles() throws DrasatorSecurityException, DrasatorAuthorizationException {
			try {
				final Collection<String> aRoles = mSSM.getAllRoles();
				mEventNotifier.notifyListeners(KernelEventType.ListRoles, null);
				return aRoles;
			}
			catch (DrasatorSecurityException e) {
				// Unlike the success event, the failure event passes an explicit null value before
				// the flag.
				mEventNotifier.notifyListeners(KernelEventType.ListRoles, null, null, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public Collection<String> getUsersWithRole(final String theRole) throws DrasatorSecurityException, DrasatorAuthorizationException, ResourceNotFoundException {
			try {
				final Collection<String> aUsers = mSSM.getUsersWithRole(theRole);
				mEventNotifier.notifyListeners(KernelEventType.GetUsersWithRole, null, theRole);
				return aUsers;
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.GetUsersWithRole, null, theRole, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void addRolePerm(final String theRolename, final ActionType theActionType, final SecurityResourceType theResourceType, final String theResourceName) throws DrasatorSecurityException, ResourceNotFoundException, ResourceExistsException, DrasatorAuthorizationException {
			try {
				mSSM.addRolePerm(theRolename, theActionType, theResourceType, theResourceName);
				// Permission events carry four strings in order: role or user name, action name,
				// resource type id, resource name.
				mEventNotifier.notifyListeners(KernelEventType.RolePermissionGrant, null, Lists.newArrayList(theRolename, theActionType.name(), theResourceType.id(), theResourceName));
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.RolePermissionGrant, null, Lists.newArrayList(theRolename, theActionType.name(), theResourceType.id(), theResourceName), KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void addUserPerm(final String theUsername, final ActionType theActionType, final SecurityResourceType theResourceType, final String theResourceName) throws DrasatorSecurityException, ResourceNotFoundException, ResourceExistsException, DrasatorAuthorizationException {
			try {
				mSSM.addUserPerm(theUsername, theActionType, theResourceType, theResourceName);
				mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, Lists.newArrayList(theUsername, theActionType.name(), theResourceType.id(), theResourceName));
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, Lists.newArrayList(theUsername, theActionType.name(), theResourceType.id(), theResourceName), KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void deleteRolePerm(final String theRolename, final ActionType theActionType, final SecurityResourceType theResourceType, final String theResourceName) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
			try {
				mSSM.deleteRolePerm(theRolename, theActionType, theResourceType, theResourceName);
				mEventNotifier.notifyListeners(KernelEventType.RolePermissionRevoke, null, Lists.newArrayList(theRolename, theActionType.name(), theResourceType.id(), theResourceName));
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.RolePermissionRevoke, null, Lists.newArrayList(theRolename, theActionType.name(), theResourceType.id(), theResourceName), KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void deleteUserPerm(final String theUsername, final ActionType theActionType, final SecurityResourceType theResourceType, final String theResourceName) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
			try {
				mSSM.deleteUserPerm(theUsername, theActionType, theResourceType, theResourceName);
				mEventNotifier.notifyListeners(KernelEventType.UserPermissionRevoke, null, Lists.newArrayList(theUsername, theActionType.name(), theResourceType.id(), theResourceName));
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.UserPermissionRevoke, null, Lists.newArrayList(theUsername, theActionType.name(), theResourceType.id(), theResourceName), KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public Collection<String> getEffectiveUserPerms(final String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
			try {
				final Collection<String> aResult = mSSM.getEffectiveUserPerms(theUsername);
				mEventNotifier.notifyListeners(KernelEventType.GetEffectiveUserPermissions, null, theUsername);
				return aResult;
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.GetEffectiveUserPermissions, null, theUsername, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public Collection<String> getRolePerms(final String theRole) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
			try {
				final Collection<String> aResult = mSSM.getRolePerms(theRole);
				mEventNotifier.notifyListeners(KernelEventType.GetRolePermissions, null, theRole);
				return aResult;
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.GetRolePermissions, null, theRole, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public Collection<String> getUserPerms(final String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
			try {
				final Collection<String> aResult = mSSM.getUserPerms(theUsername);
				mEventNotifier.notifyListeners(KernelEventType.GetUserPermissions, null, theUsername);
				return aResult;
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.GetUserPermissions, null, theUsername, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void addGenericSecurityResource(final GenericSecurityResourceType theResourceType, final String theResourceName) throws DrasatorSecurityException {
			try {
				mSSM.addGenericSecurityResource(theResourceType, theResourceName);
				// The list is typed as Object because it mixes the resource type object with its
				// name string.
				mEventNotifier.notifyListeners(KernelEventType.AddGenericSecurityResource, null, Lists.<Object>newArrayList(theResourceType, theResourceName));
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.AddGenericSecurityResource, null, Lists.<Object>newArrayList(theResourceType, theResourceName), KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void deleteGenericSecurityResource(final GenericSecurityResourceType theResourceType, final String theResourceName) throws DrasatorSecurityException {
			try {
				mSSM.deleteGenericSecurityResource(theResourceType, theResourceName);
				mEventNotifier.notifyListeners(KernelEventType.DeleteGenericSecurityResource, null, Lists.<Object>newArrayList(theResourceType, theResourceName));
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.DeleteGenericSecurityResource, null, Lists.<Object>newArrayList(theResourceType, theResourceName), KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void addUser(final String theUsername, final boolean theSuperuser, final char[] thePassword) throws IllegalPasswordException, DrasatorSecurityException, ResourceExistsException, DrasatorAuthorizationException {
			try {
				mSSM.addUser(theUsername, theSuperuser, thePassword);
				mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername);
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername, KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void addUserRole(final String theUsername, final String theRole) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
			try {
				mSSM.addUserRole(theUsername, theRole);
				mEventNotifier.notifyListeners(KernelEventType.AddUserRole, null, Lists.newArrayList(theUsername, theRole));
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.AddUserRole, null, Lists.newArrayList(theUsername, theRole), KernelEvent.Flags.Failure);
				throw e;
			}
		}

		@Override
		public void deleteUserRole(final String theUsername, final String theRole) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
			try {
				mSSM.deleteUserRole(theUsername, theRole);
				mEventNotifier.notifyListeners(KernelEventType.DeleteUserRole, null, Lists.newArrayList(theUsername, theRole));
			}
			catch (DrasatorSecurityException e) {
				mEventNotifier.notifyListeners(KernelEventType.DeleteUserRole, null, Lists.newArrayList(theUsername, theRole), KernelEvent.Flags.Failure);
				throw e;
			}
		}
	}

	/**
	 * Create a new Kernel with the provided SystemInfo, IndexIO, Scheduler, and KernelEventListeners.
	 *
	 * @param theSystemInfo       the system info
	 * @param theIndexIO          the IndexIO
	 * @param theScheduler        the Scheduler used for kernel jobs
	 * @throws DrasatorException if there is any error creating the kernel
	 */
	@Inject
	private DrasatorKernel(final DatabaseFactory theDbFactory,
	                      final IndexIO theIndexIO,
	                      final SystemInfo theSystemInfo,
	                      final Scheduler theScheduler,
	                      final DrasatorSecurityManager theSystemSecurityManager,
	                      final OptionalConstructorParam<Set<KernelExtension>> theExtensions,
	                      final OptionalConstructorParam<Set<KernelEventListener>> theEventListeners,
	                      final @Named("drasator.home") File theSystemDir,
	                      final IndexBulkLoaderFactory theBulkLoaderFactory,
	                      final EventBus theBus,
	                      final DrasatorLicense theLicense,
	                      final IndexLimit theIndexLimit,
	                      final org.apache.shiro.mgt.SecurityManager theSecurityManager,
	                      final GenericSecurityResourceTypeConstructorArg theResources,
	                      final SystemSecurityManager<URI> theInsecureSecurityManager,
	                      final SecurityResourceFactory<URI> theSecurityResourceFactory,
	                      final DrasatorConfiguration theConfiguration,
	                      final KernelIdArg theId) throws DrasatorException {
		// The home lock is taken first. KernelLock exits the process when the directory is already
		// locked, so a second kernel on the same home never gets past this line.
		mSystemLock = new KernelLock(theSystemDir);
		mHome = theSystemDir;

		// Id precedence: the injected "id" binding, then the configuration "id" property, then a
		// random UUID that differs on each construction.
		mId = theId.or(theConfiguration.getProperty("id", UUID.randomUUID().toString()));


		Kernels.checkHome(mHome);


		// May terminate the process for an expired maintenance term. It also schedules the
		// license-expiry shutdown job.
		validateMaintenanceWindow(theSystemInfo, theLicense.getInfo(), theScheduler);

		mConfiguration = theConfiguration;

		mIndexLimit = theIndexLimit;
		mDatabaseCountLimit = theLicense.getData(DATABASE_LIMIT);
		mOpenConnectionLimit = theLicense.getData(CONNECTION_LIMIT);

		// A missing extension binding yields an empty set, so the disposal during shutdown always
		// has a set to iterate.
		mKernelExtensions = theExtensions.or(Collections.emptySet());

		mEventNotifier = new KernelEventNotifier(theBus, theExtensions, theEventListeners);
		mBulkLoaderFactory = theBulkLoaderFactory;
		mIndexIO = theIndexIO;
		mSystemInfo = theSystemInfo;
		mDatabaseFactory = theDbFactory;
		mScheduler = theScheduler;

		// This one flag decides whether the security manager returned by getUserManager and the
		// related getters is the event-emitting decorator or the plain one.
		final boolean aLoggingEnabled = mEventNotifier.isLoggingEnabled();

		mQueryManager = KernelQueryManager.builder()
		                                  .scheduler(mScheduler)
		                                  .eventNotifier(mEventNotifier)
		                                  .build();

		mSecuredSecurityManager = aLoggingEnabled
		                          ? new NotifyingSecurityManager(theSystemSecurityManager)
		                          : theSystemSecurityManager;

		mInsecureSecurityManager = theInsecureSecurityManager;
		mSecurityResourceFactory = theSecurityResourceFactory;
		mDbSecurityResources = theResources.or(Collections.emptySet());
		mSecurityManager = theSecurityManager;
		mLicenseInfo = theLicense.getInfo();

		// Repair mode. When the DATABASE_TO_REPAIR system property is set, the named database is
		// repaired (except for "system"). Failures are only printed to stderr. The home lock is
		// then released and the constructor returns early without registering the shutdown hook.
		final String aDatabaseToRepair = System.getProperty("DATABASE_TO_REPAIR");

		if (aDatabaseToRepair != null) {
			if (!aDatabaseToRepair.equals("system")) {
				try {
					mIndexIO.repair(new File(theSystemDir, aDatabaseToRepair));
				}
				catch (Exception e) {
					System.err.format("Database %s is invalid and the repair failed: %s%n", aDatabaseToRepair, e.getMessage());
				}
			}

			mSystemLock.unlock();
			return;
		}

		// Registered only on the normal path. shutdown() unregisters it first, so a shutdown is
		// not run a second time.
		KernelShutdown.register(this);
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public long getLastCommitId() {
		return mSystemInfo.getLastCommitId();
	}

	/**
	 * Runs start() at most once. The flag is set in finally, so a start that throws still marks
	 * the kernel initialized, and a later call does nothing.
	 */
	@Override
	public void initialize() throws DrasatorException {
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

	@Override
	public org.apache.shiro.mgt.SecurityManager getSecurityManager() {
		return mSecurityManager;
	}

	@Override
	public File getHome() {
		return mHome;
	}

	/**
	 * Static because it runs before the fields are set. The current version is recorded as the
	 * last run when the license is not eligible for maintenance or still has maintenance left.
	 * Otherwise the process exits with code 1 if the license version is an expression rather than
	 * a concrete number and the last run version differs. A null last run version is treated as
	 * the current one, so a first run never exits here. A DrasatorException is ignored.
	 */
	private static void validateMaintenanceWindow(final SystemInfo theSystemInfo, final LicenseInfo theInfo, final Scheduler theScheduler) {
		try {
			String aLastVersionRun = theSystemInfo.getLastVersionRun();
			boolean aSetVersionInfo = !DrasatorVersion.VERSION.equals(aLastVersionRun);

			if (aLastVersionRun == null) {
				aLastVersionRun = DrasatorVersion.VERSION;
			}

			if (!Licenses.isEligibleForMaintenance(theInfo) || Licenses.hasMaintenanceLeft(theInfo)) {
				if (aSetVersionInfo) {
					theSystemInfo.setLastVersionRun(DrasatorVersion.VERSION);
				}
			}
			else if (VersionValidator.isValidVersionExpression(theInfo.getVersion())
			         && !VersionValidator.isValidVersionNumber(theInfo.getVersion())
			         && !DrasatorVersion.VERSION.equals(aLastVersionRun)) {

				System.out.println(Strings.repeat("*", 60));
				System.out.println("The maintenance & support term associated with this license has expired.");
				System.out.println("This key can no longer be used for automatic upgrade to the latest maintenance release.");
				System.out.println("Please visit http://vendor.example or contact the support team for information on how to renew M&S.");
				System.out.println(Strings.repeat("*", 60));

				System.exit(1);
			}

			// Reached on every path that does not exit, so an expiring license always gets its
			// shutdown job scheduled.
			scheduleExpirationJob(theScheduler, theInfo);
		}
		catch (DrasatorException e) {
		}
	}

	/**
	 * Does nothing for non-expiring licenses. The trigger fires seven days after the expiration
	 * date. For example, an expiration at time T schedules the trigger at T plus 604,800,000 ms.
	 * Job and trigger names use the current millisecond in the "shutdown" group.
	 */
	private static void scheduleExpirationJob(final Scheduler theScheduler, final LicenseInfo aInfo) throws DrasatorException {
		if (Licenses.expires(aInfo)) {
			JobDetail aJob = JobBuilder.newJob(DrasatorKernel.ShutdownJob.class)
			                             .withIdentity("job:" + System.currentTimeMillis(), "shutdown")
			                             .build();

			aJob.getJobDataMap().put("message", "Your Drasator evaluation period has expired.  Please visit http://vendor.example for information on obtaining a new license.");

			Trigger aJobTrigger = TriggerBuilder.newTrigger()
			                                      .withIdentity("trigger:" + System.currentTimeMillis(), "shutdown")
			                                      .startAt(new Date(Licenses.getExpirationDate(aInfo).getTime() + TimeUnit.DAYS.toMillis(7)))
			                                      .forJob(aJob)
			                                      .build();

			try {
				theScheduler.scheduleJob(aJob, aJobTrigger);
			}
			catch (SchedulerException e) {
				throw new DrasatorException(e);
			}
		}
	}


	/**
	 * Used to shut down the process after the evaluation period has expired.
	 */
	public static final class ShutdownJob implements Job {

		/**
		 * Prints the optional "message" entry, then exits with the "code" entry parsed as an int.
		 * When the code is missing or not numeric, the exit code stays 1.
		 */
		@Override
		public void execute(final JobExecutionContext theJobExecutionContext) throws JobExecutionException {
			if (theJobExecutionContext.getMergedJobDataMap().containsKey("message")) {
				System.out.println(theJobExecutionContext.getMergedJobDataMap().getString("message"));
			}

			int aExitCode = 1;

			if (theJobExecutionContext.getMergedJobDataMap().containsKey("code")) {
				try {
					aExitCode = Integer.parseInt(theJobExecutionContext.getMergedJobDataMap().getString("code"));
				}
				catch (NumberFormatException e) {
				}
			}

			System.exit(aExitCode);
		}
	}

	@Override
	public DrasatorConfiguration getConfiguration() {
		return mConfiguration;
	}

	@Override
	public PermissionManager getPermissionManager() {
		return mSecuredSecurityManager;
	}

	@Override
	public RoleManager getRoleManager() {
		return mSecuredSecurityManager;
	}

	@Override
	public UserManager getUserManager() {
		return mSecuredSecurityManager;
	}

	@Override
	public QueryManager getQueryManager() {
		return this;
	}

	/**
	 * True if the name is either cached or listed in the catalog. A database whose load failed at
	 * startup is still found through the catalog.
	 */
	private boolean exists(final String theDb) throws DrasatorException {
		return mDbCache.containsKey(theDb) || mSystemInfo.list().contains(theDb);
	}

	/**
	 * Login the user for the current thread
	 *
	 * @param theUser the user to login
	 * @param thePassword the password for the user
	 * @throws DrasatorAuthenticationException if there is an error authenticating the user
	 */
	@Override
	public void login(final String theIP, final String theUser, final char[] thePassword) throws DrasatorAuthenticationException {
		// The security manager must be bound first so SecurityUtils.getSubject() works on this
		// thread. When the thread's subject is already authenticated as the same principal, it is
		// reused without checking the password again. Otherwise a fresh subject tagged with the
		// client IP is built and logged in. Each failure fires an Authentication failure event
		// before throwing.
		ThreadContext.bind(mSecurityManager);

		// if we've already authenticated the user, we don't need to do it again
		Subject aSubject = SecurityUtils.getSubject();
		boolean aAuthenticated = aSubject.isAuthenticated();
		if (!aAuthenticated || aSubject.getPrincipal() == null || !aSubject.getPrincipal().equals(theUser)) {
			if (aAuthenticated) {
				LOGGER.info("Authenticating user {} to replace {}", aSubject.getPrincipal(), theUser);
			}
			aSubject = new Subject.Builder().host(theIP).buildSubject();

			if (theUser == null) {
				fireAccessFailed(KernelEventType.Authentication, theUser, theIP, null, "No username provided");
				throw new DrasatorAuthenticationException("Username not contained in connection properties");
			}

			// An empty password array is rejected the same way as null, before Shiro is consulted.
			if (thePassword == null || thePassword.length == 0) {
				fireAccessFailed(KernelEventType.Authentication, theUser, theIP, null, "No password provided");
				throw new DrasatorAuthenticationException("Password not contained in connection properties");
			}


			UsernamePasswordToken aToken = new UsernamePasswordToken(theUser, thePassword);

			// The specific Shiro exceptions are caught before their superclass
			// AuthenticationException. Reordering the catches would send every failure to the
			// generic message.
			try {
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

		// Bound on both paths, so later calls on this thread see the authenticated subject. The
		// success event fires even when an existing login was reused.
		ThreadContext.bind(aSubject);

		Preconditions.checkState(aSubject.isAuthenticated(), "Subject login completed but still not authenticated");

		mEventNotifier.notifyListeners(KernelEventType.Authentication, theUser, theIP, null, null);
	}

	/**
	 * Checks authentication and read or write permission, requires the database to be online, then
	 * opens a short-lived connection only to copy its connection properties into the returned
	 * Options. Any failure fires an Authentication failure event with the current user, IP and
	 * database, then surfaces as DrasatorException.
	 */
	@Override
	public Options authenticate(final String theDb, final ReasoningType theReasoningType) throws DrasatorException {
		Preconditions.checkNotNull(theDb, "Must specify the database name");

		Options aMeta = Options.create();

		try {
			Kernels.assertAuthenticated();
			Kernels.assertReadOrWritePerms(theDb);

			final Database aDatabase = assertOnline(theDb);
			final DatabaseConnection aConn = aDatabase.openConnection(ConnectionContext.of(ReasoningType.class, theReasoningType));
			aMeta.setAll(aConn.getConnectionProperties());
			aConn.close();
		}
		catch (Exception e) {
			fireAccessFailed(KernelEventType.Authentication, DrasatorSecurityUtils.getAuthenticatedUsername(), DrasatorSecurityUtils.getAuthenticatedUserIP(), theDb, e);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}

		mEventNotifier.notifyListeners(KernelEventType.Authentication, DrasatorSecurityUtils.getAuthenticatedUsername(), DrasatorSecurityUtils.getAuthenticatedUserIP(), theDb, null);
		return aMeta;
	}

	private void fireAccessFailed(KernelEventType theType, String theUser, String theIP, String theDb, String theReason) {
		mEventNotifier.notifyListeners(theType, theUser, theIP, theDb, theReason, KernelEvent.Flags.Failure);
	}

	/**
	 * Converts the cause into a message with Kernels.throwableToMessage and delegates to the
	 * String overload, so both paths produce the same event shape.
	 */
	private void fireAccessFailed(final KernelEventType theType, final String theUser, final String theIP, final String theDb, final Throwable theCause) {
		final String aDesc = Kernels.throwableToMessage(theCause);
		fireAccessFailed(theType, theUser, theIP, theDb, aDesc);
	}

	/*
	 * Closes the connection when no transaction is active and logs out the subject.
	 */
	private void finishConnection(final UUID theTxId, final DatabaseConnection theConn, final Subject theSubject) throws DrasatorException, DatabaseException, DatabaseConsistencyException {
		// A connection with an active transaction is left open so it can be resumed through
		// mTxConnectionCache. The subject is logged out in either case.
		if (theConn != null && theTxId == null) {
			theConn.close();
		}

		logout(theSubject); // logout will either do nothing or will log us out
	}

	/**
	 * Handles two paths. With no transaction id, the connection cap and permissions are checked
	 * and a new KernelDbConnection is opened. With an id, write permission (plus read if
	 * requested) is required, the cached connection for that transaction is looked up, and the
	 * database must still be online. The query timeout is the database's QUERY_TIMEOUT option, or
	 * the kernel configuration default when that option is unset.
	 */
	@Override
	public DatabaseConnection getConnection(final String theIndex, final UUID theTxId, final ReasoningType theReasoningType, final boolean theMustHaveReadPerms) throws DrasatorException {
		Kernels.assertAuthenticated();

		try {
			// get() only returns cached databases. A catalog entry whose load failed is reported
			// as unknown rather than loaded on demand.
			Database aDb = get(theIndex);

			Duration aTimeout = getOptions(theIndex).get(DatabaseOptions.QUERY_TIMEOUT);

			if (aTimeout == null) {
				aTimeout = mConfiguration.QUERY_TIMEOUT;
			}

			DatabaseConnection aConn;

			if (theTxId == null) {
				// Checked before permissions, so a database at its connection limit fails with a
				// license error whatever the caller's rights. Resumed transactions skip this check
				// because their connection already exists.
				assertOpenConnectionLimit(aDb);

				if (theMustHaveReadPerms) {
					Kernels.assertReadPerms(theIndex);
				}
				else {
					Kernels.assertReadOrWritePerms(theIndex);
				}

				aConn = new KernelDbConnection(aDb.openConnection(ConnectionContext.of(ReasoningType.class, theReasoningType)), theReasoningType, aTimeout);

			}
			else {
				Kernels.assertWritePerms(theIndex);

				// if we are trying to continue a transaction and we don't want to have read permissions at least, we will throw an exception
				if (theMustHaveReadPerms) {
					Kernels.assertReadPerms(theIndex);
				}

				// getIfPresent counts as an access and restarts the one-hour expiry for that
				// transaction.
				DatabaseConnection aConnection = mTxConnectionCache.getIfPresent(theTxId);

				if (aConnection == null) {
					throw new UnknownTransactionException(theTxId + " is not a known transaction.");
				}

			    assertOnline(theIndex);
				aConn = aConnection;
			}

			if (mConfiguration.LOGGING_CONNECTION_EVENT_ENABLED) {
				// A new notifying wrapper is created on each call, even around a resumed cached
				// connection. Each wrapper fires its own ConnectionOpen event when start/end
				// logging is enabled.
				aConn = new NotifyingDatabaseConnection(aConn);
			}

			return aConn;
		}
		catch (Exception e) {

			if (mConfiguration.LOGGING_CONNECTION_EVENT_ENABLED && Kernels.isSecurityException(e)) {
				mEventNotifier.notifyListeners(KernelEventType.ConnectionOpen, theIndex, theTxId , KernelEvent.Flags.Failure);
			}

			// The calling thread is logged out on any failure. Errors from the logout are
			// swallowed so the original exception is the one reported.
			try {
				logout();
			}
			catch (Exception e1) {
			}

			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			Throwables.propagateIfInstanceOf(e, UnknownTransactionException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Parses the given files with a parser config built from the STRICT_PARSING and
	 * PRESERVE_BNODE_IDS options. It mutates aIndexOptions to carry the reporter and whether any
	 * stream has contexts. Data goes into a memory or disk loader seeded with the default
	 * namespaces. Per-file errors are collected instead of aborting the load. Namespaces found by
	 * the loader are merged into theNamespaces, which acts as an output parameter.
	 */
	private Index bulkLoad(final PrintStream theReporter, final boolean aMemory, final Metadata aIndexOptions, final Map<String, Namespace> theNamespaces, final Function<File, Resource> theContexts, final File... theFiles) throws DrasatorException {
		List<RDFStream> aStreams = RDFStreams.forFiles(theFiles)
		                                     .config(ParserConfigs.getDefaultParserConfig("tag:drasator:api:", aIndexOptions.is(DatabaseOptions.STRICT_PARSING), aIndexOptions.is(DatabaseOptions.PRESERVE_BNODE_IDS)))
		                                     .contexts(theContexts)
		                                     .build();

		aIndexOptions.set(IndexOptions.BULK_LOADER_OUTPUT, theReporter);
		aIndexOptions.set(IndexOptions.BULK_LOADER_NAMED_GRAPHS, RDFStreams.hasContext(aStreams));
		IndexBulkLoader aLoader;

		try {
			aLoader = aMemory
						? mBulkLoaderFactory.createMemIndexBulkLoader(aIndexOptions)
						: mBulkLoaderFactory.createDiskIndexBulkLoader(aIndexOptions);
		}
		catch (Exception e) {
			throw new DrasatorException("Unable to create loader for database.", e);
		}

		if (theFiles.length > 0) {
			theReporter.println("Bulk loading data to new database.");
		}

		for (Namespace aNamespace : DatabaseOptions.NAMESPACES.getDefaultValue()) {
			aLoader.addNamespace(aNamespace.getPrefix(), aNamespace.getName());
		}

		long time = System.currentTimeMillis();

		// With no files, no loading happens and the loader builds an empty index.
		final Map<RDFStream, Throwable> aErrors = theFiles.length == 0
		                                          ? Collections.<RDFStream, Throwable>emptyMap()
		                                          : DrasatorIndexLoader.loadWithoutExceptions(aLoader, aStreams);

		final Index aIndex;
		final long size;
		try {
			aIndex = aLoader.build();
			size = aIndex.size();
			Kernels.addNamespaces(theNamespaces, aLoader.getNamespaces());
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}

		time = System.currentTimeMillis() - time;


		// Size divided by milliseconds is triples per millisecond, which equals thousands of
		// triples per second, as the message's "K triples/sec" says. For example, 2,000,000
		// triples in 4,000 ms gives 500, reported as 500K triples/sec. A zero duration reports 0
		// instead of an infinite rate.
		float tps = time == 0 ? 0 : (size / (float) time);

		if (theFiles.length > 0) {
			theReporter.println(MessageFormat.format("Bulk load complete.  Loaded {0,number,integer} triples from {1} file(s) in {2} @ {3,number,#.#}K triples/sec.\n", size, theFiles.length, DurationFormat.MEDIUM.format(time), tps));

			if (!aErrors.isEmpty()) {
				theReporter.println("Errors were encountered during loading:");
				for (Map.Entry<RDFStream, Throwable> aError : aErrors.entrySet()) {
					theReporter.println(String.format("File: %s Message: %s", aError.getKey(), aError.getValue().getMessage()));
				}
			}
		}

		return aIndex;
	}

	@Override
	public String createDatabase(Metadata theDbOptions) throws DrasatorException {
		// No files to load, and every context function result is null.
		return createDatabase(theDbOptions, Functions.constant((Resource) null));
	}

	@Override
	public String createDatabase(Metadata theDbOptions, Function<File, Resource> theContexts, File... toFilesToBulkLoad) throws DrasatorException {
		// Validates the name and the creator's permission, splits the options into database and
		// index parts, bulk loads any files into a new index, writes the catalog entry, registers
		// security resources, then creates, initializes and caches the Database. The reporter
		// output is returned as text and is also echoed to stdout. On failure, the directory is
		// deleted if it was created.
		final Subject aSubject = Kernels.assertAuthenticated();

		File dbDir = null;
		final String aName = IndexOptions.name(theDbOptions);
		final boolean aMemory = IndexOptions.isMemory(theDbOptions);
		// A disk database is always persistent. For example, memory=true with persist=false gives
		// a non-persistent database: no HOME is set and its index options are stored in the
		// catalog entry.
		final boolean aPersistent = IndexOptions.isPersist(theDbOptions) || !aMemory;

		// Validated before the try, so an invalid name fires no failure event and triggers no
		// directory cleanup.
		Kernels.assertValidName(aName);

		try {
			Kernels.assertCreatePerm();

			assertDbDoesNotExist(aName);

			ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			PrintStream aReporter = new PrintStream(MultiOutputStream.create(System.out, aOut));

			// Unrecognized and invalid options are only logged. Creation continues with the
			// recognized, creatable ones.
			final PartitionedMetadata aPartitionedOptions = MetaProperties.partition(theDbOptions, MetaProperties.CREATABLE, IndexOptions.isMemory(theDbOptions));

			Metadata aDbOptions = aPartitionedOptions.mDatabaseOptions;
			Metadata aIndexOptions = aPartitionedOptions.mIndexOptions;

			if (!aPartitionedOptions.mUnrecognizedOptions.isEmpty()) {
				LOGGER.warn("Following options were not recognized: {}", aPartitionedOptions.mUnrecognizedOptions);
			}

			if (!aPartitionedOptions.mInvalidOptions.isEmpty()) {
				LOGGER.warn("Following options cannot be set at creation time and/or contradict with other options: {}", aPartitionedOptions.mInvalidOptions);
			}

			if (aDbOptions.is(DatabaseOptions.TRANSACTIONS_DURABLE) && !aDbOptions.is(DatabaseOptions.STRICT_PARSING)) {
				throw new DrasatorException("STRICT_PARSING cannot be disabled when TRANSACTIONS_DURABLE are enabled");
			}

			if (!aDbOptions.contains(IndexOptions.PERSIST)) {
				aDbOptions.set(IndexOptions.PERSIST, aPersistent);
			}

			aDbOptions = MetaProperties.combine(MetaProperties.defaults(MetaProperties.databaseProperties()), aDbOptions);

			// The creator is the authenticated principal. LAST_COMMITTED_TX starts as a fresh
			// random UUID, and creation and modification time share one timestamp.
			aDbOptions.set(DatabaseOptions.CREATOR, aSubject.getPrincipal().toString());
			aDbOptions.set(DatabaseOptions.LAST_COMMITTED_TX, UUID.randomUUID().toString());

			DateTime aDateTime = DateTime.now();
			aDbOptions.set(DatabaseOptions.CREATION_TIME, aDateTime);
			aDbOptions.set(DatabaseOptions.MODIFICATION_TIME, aDateTime);


			boolean aIndexNamedGraphs = aDbOptions.is(IndexOptions.INDEX_NAMED_GRAPHS);
			// Named-graph indexing selects the quad strategy; otherwise triples.
			IndexStrategy aStrategy = aIndexNamedGraphs ? IndexStrategy.QUADS : IndexStrategy.TRIPLES;
			aIndexOptions.set(IndexOptions.INDEX_STRATEGY, aStrategy);

			// Computed even for memory databases so the catch block can delete any partial files.
			dbDir = new File(mHome, aName);

			if (aPersistent) {
				aIndexOptions.set(IndexOptions.HOME, dbDir);
			}

			aIndexOptions.set(IndexLimit.KEY, mIndexLimit);

			// Namespaces are layered. The defaults come from the options, the loader's namespaces
			// are merged in by bulkLoad, and explicit NAMESPACES entries are put last.
			final Map<String, Namespace> aNamespaces =  Kernels.createDefaultNamespaces(aDbOptions);
			final Index aIndex = bulkLoad(aReporter, aMemory, aIndexOptions, aNamespaces, theContexts, toFilesToBulkLoad);

			if (aDbOptions.contains(DatabaseOptions.NAMESPACES)) {
				for (Namespace ns : aDbOptions.get(DatabaseOptions.NAMESPACES)) {
					aNamespaces.put(ns.getName(), ns);
				}
			}

			aDbOptions.set(DatabaseOptions.NAMESPACES, ImmutableSet.copyOf(aNamespaces.values()));

			if (!aPersistent) {
				// Add all the index specific options
				aDbOptions.setAll(aIndexOptions);
			}


			// now, the options should only contain those options that are stored for the database and no others
			// we also remove the temporary options here
			Iterables.removeIf(aDbOptions, Predicates.or(Predicates.not(Predicates.<MetaProperty<?>>or(MetaProperties.INDEX_OPTION, MetaProperties.DB_OPTION)),
			                                             MetaProperties.TEMPORARY));

			IndexInfo aInfo = IndexInfo.create(aDbOptions);

			try {
				// The count limit is checked only after the bulk load, so loading work is done
				// before a license rejection. Any DrasatorException here is replaced by one
				// carrying only the original message text.
				assertDbCountLimit();

				mSystemInfo.add(aInfo); // add to catalog and backend

				addDBToSecurityManager(aName);

			}
			catch (DrasatorException e) {
				throw new DrasatorException(String.format("Failed to create database, error message: %s.", e.getMessage()));
			}

			// Passing the freshly built index avoids reading it back from disk. The true flag
			// fires the CreateDatabase event.
			Database aDb = createDatabase(aName, aIndex, true);

			registerDatabase(aDb);

			aReporter.println(String.format("Successfully created database '%s'.", aName));

			return new String(aOut.toByteArray(), Charsets.UTF_8);
		}
		catch (Exception e) {
			if (Kernels.isSecurityException(e)) {
				mEventNotifier.notifyListeners(KernelEventType.CreateDatabase, aName, null, KernelEvent.Flags.Failure);
			}


			// best effort to clean up if something goes wrong during the creation process
			if (dbDir != null && dbDir.exists()) {
				try {
					FileUtil.deleteDir(dbDir);
				}
				catch (IOException e1) {
					throw new DrasatorException(e1);
				}
			}

			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Verify set limit of a number of databases created in this instance of a kernel. <br/> Throws {@link DrasatorLicenseException}
	 * if a limit on a number of databases was exceeded.
	 *
	 * @throws DrasatorLicenseException
	 */
	private void assertDbCountLimit() throws DrasatorException {
		// Fails once the catalog is full. For example, with a limit of 3 and three catalog
		// entries, a fourth create, restore or copy is rejected.
		if (mSystemInfo.size() >= mDatabaseCountLimit) {
			throw new DrasatorLicenseException("Number of databases exceeds the limit allowed by the license: " + mDatabaseCountLimit);
		}
	}

	/**
	 * Verify set limit of a number of open connections for the provided database. <br/> Throws {@link DrasatorLicenseException} if a
	 * limit on a number of open connections was exceeded.
	 *
	 * @throws DrasatorLicenseException
	 */
	private void assertOpenConnectionLimit(final Database theDb) throws DrasatorLicenseException {
		// Counts open connections on this database only. For example, with a limit of 10 and ten
		// connections open, the eleventh new connection is rejected.
		final int aOpenConnectionsCount = theDb.getOpenConnectionCount();

		if (aOpenConnectionsCount >= mOpenConnectionLimit) {
			throw new DrasatorLicenseException("Number of open connections exceeds the limit allowed by the license: " + mOpenConnectionLimit);
		}
	}


	/**
	 * Migrate a repository to be compatible with the current server version
	 * @param theName The database for which to migrate
	 * @return {@code true} if migration was performed, {@code false} otherwise.
	 */
	@Override
	public boolean migrate(final String theName) throws DrasatorException {
		// Requires EXECUTE on the database admin resource, an existing database, and that it is
		// offline. Migration works on the files directly.
		try {
			Kernels.assertAuthenticated();
			DrasatorSecurityUtils.checkPermission(ActionType.EXECUTE, DrasatorGenericSecurityResourceType.DATABASE_ADMIN, theName);
			assertDbExists(theName);
			assertOffline(theName);

			final boolean migrated = mIndexIO.migrate(new File(mHome, theName));
			// After a migration, the cached Database is dropped. online() later rebuilds it
			// through createDatabase, because its offline lookup fails on a missing cache entry.
			if (migrated) {
				// its already offline, so closing isn't possible
				mDbCache.remove(theName);
			}
			mEventNotifier.notifyListeners(KernelEventType.Migrate, theName);
			return migrated;
		}
		catch (IOException e) {
			LOGGER.debug("Migration error", e);
			throw new DrasatorException("Database migration failed", e);
		}
		catch (IndexException e) {
			LOGGER.debug("Migration error", e);
			throw new DrasatorException("Database migration failed", e);
		}
		catch (DrasatorException e) {
			if (Kernels.isSecurityException(e)) {
				mEventNotifier.notifyListeners(KernelEventType.Migrate, theName, null, KernelEvent.Flags.Failure);
			}
			throw e;
		}
	}

	@Override
	public String backup(final String theDb) throws DrasatorException {
		// The default location is the configured BACKUP_DIR resolved against the home directory
		// and created if missing.
		File aLocation = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(DrasatorConfiguration.BACKUP_DIR));

		if (!aLocation.exists() && !aLocation.mkdirs()) {
			throw new DrasatorException(String.format("Specified backup directory %s does not exist and could not be created, backup cannot be performed", aLocation));
		}

		return backup(theDb, aLocation);
	}


	@Override
	public String backup(final String theDb, final File theLocation) throws DrasatorException {
		// Requires READ permission on the database. Backups go to <location>/<db>/<date>. When
		// that directory exists, numeric suffixes are tried: the second backup of a day goes to
		// date.0 and the third to date.1.
		Preconditions.checkNotNull(theDb, "Database must be specified");

		Kernels.assertAuthenticated();

		DrasatorSecurityUtils.checkPermission(ActionType.READ, DrasatorGenericSecurityResourceType.DATABASE, theDb);

		File aLocation = theLocation;

		if (theLocation == null) {
			aLocation = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(DrasatorConfiguration.BACKUP_DIR));

			if (!aLocation.exists() && !aLocation.mkdirs()) {
				throw new DrasatorException(String.format("Specified backup directory %s does not exist and could not be created, backup cannot be performed", aLocation));
			}
		}

		if (!aLocation.exists() && !aLocation.mkdirs()) {
			throw new IllegalArgumentException("Backup location does not exist and cannot be created");
		}

		Preconditions.checkArgument(aLocation.isDirectory(), "Backup location must be a directory");

		final File aRoot = new File(aLocation, theDb);

		final String aDate = Dates.date(new Date());

		File aLogBk = new File(aRoot, aDate);

		int aCount = 0;
		while (aLogBk.exists()) {
			aLogBk = new File(aRoot, aDate + "." + aCount++);
		}

		File aBackupDir = aLogBk;

		if (!aBackupDir.exists() && !aBackupDir.mkdirs()) {
			throw new DrasatorException(String.format("Specified backup directory %s does not exist and could not be created, backup cannot be performed", aRoot));
		}

		try {
			final BackupSink aBackupSink = Backups.toDirectory(aBackupDir);

			final Stopwatch aStopwatch = Stopwatch.createStarted();

			backup(theDb, aBackupSink);

			aStopwatch.stop();

			mEventNotifier.notifyListeners(KernelEventType.Backup, theDb, aBackupDir);

			return String.format("Backup of %s saved to %s in %s", theDb, aBackupDir, DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
		}
		catch (FileNotFoundException e) {
			// The directory was created just above, so a missing directory here is treated as
			// impossible.
			throw new AssertionError(e); // should never happen
		}
	}

	@Override
	public Backup backup(final String theDb, final BackupSink theBackupSink) throws DrasatorException {
		try {
			// The "system" name backs up the catalog itself. Any other database writes its data
			// plus its catalog options into the options.bk entry, which restore reads back. The
			// File overload checks authentication and READ permission before calling this one.
			if (theDb.equals("system")) {
				mSystemInfo.backup(theBackupSink);
			}
			else {
				final Database aDb = get(theDb);
				aDb.backup(theBackupSink);

				final IndexInfo aInfo = mSystemInfo.getInfo(theDb);
				Backups.backup(aInfo.getOptions(), theBackupSink.get(BACKUP_CATALOG_INFO));
			}

			return theBackupSink.createBackup();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public String restore(final File theBackupDir, final boolean theOverwrite, final String theName) throws DrasatorException {
		// Requires authentication and create permission, then restores the backup read from the
		// directory, with the restoring user as creator.
		Preconditions.checkNotNull(theBackupDir, "Backup location must be specified");

		try {
			Kernels.assertAuthenticated();

			Kernels.assertCreatePerm();

			return restore(Backups.fromDirectory(theBackupDir), theOverwrite, theName, false);
		}
		catch (FileNotFoundException e) {
			throw new DrasatorException(e);
		}
	}


	@Override
	public String restore(final Backup theBackup, final boolean theOverwrite, final String theName, final boolean theKeepOriginalCreator) throws DrasatorException {
		// The name "system" restores the catalog, reloads every database from it and refreshes
		// security state. Any other name needs create permission and room under the license count.
		// The database's catalog metadata is read from the backup, an optional new name is
		// applied, any existing database is replaced when overwriting, and the database factory
		// rebuilds it.
		Subject aSubject = Kernels.assertAuthenticated();

		if ("system".equals(theName)) {
			try {
				final String aResult = mSystemInfo.restore(theBackup);
				initDatabases();
				mInsecureSecurityManager.refresh();
				return aResult;
			}
			catch (PersistenceManagerException e) {
				throw new DrasatorException(e);
			}
		}

		Kernels.assertCreatePerm();

		assertDbCountLimit();

		try {
			final Stopwatch aStopwatch = Stopwatch.createStarted();

			final Metadata aSysCatData = Backups.restore(theBackup.get(BACKUP_CATALOG_INFO));

			String aDbName = aSysCatData.get(DatabaseOptions.NAME);

			// Rebinds the thread to a superuser subject for the original creator. The later
			// addDBToSecurityManager then grants the per-database permissions to that user. The
			// caller's subject is rebound in finally.
			if (theKeepOriginalCreator) {
				String aOriginalCreator = aSysCatData.get(DatabaseOptions.CREATOR);
				ThreadContext.bind(DrasatorSecurityUtils.createSuperUser(mSecurityManager, aOriginalCreator));
			}

			// A new name always has to be unused, even with overwrite set, so overwrite only ever
			// replaces a database under the backup's own name.
			if (theName != null) {
				aDbName = theName;
				aSysCatData.set(DatabaseOptions.NAME, theName);

				assertDbDoesNotExist(theName);
			}

			final File aDbDir = new File(mHome, aDbName);


			Kernels.assertValidName(aDbName);

			if (!theOverwrite) {
				assertDbDoesNotExist(aDbName);
			}

			final ByteArrayOutputStream aOut = new java.io.ByteArrayOutputStream();

			final PrintStream aPrintOut = new PrintStream(MultiOutputStream.create(System.out, aOut));

			// The old catalog entry, security resources and files are removed before the restore
			// begins. A failure later leaves the database absent.
			if (theOverwrite && exists(aDbName)) {
				mSystemInfo.delete(aDbName); // delete catalog entry
				deleteDBFromSecurityManager(aDbName); // delete security
				FileUtil.deltree(aDbDir);
			}


			// The catalog entry must exist before the factory runs, because
			// SystemInfoConnectableMetadata reads the options from the catalog by name. The entry
			// is removed again if the factory fails.
			mSystemInfo.add(IndexInfo.create(aSysCatData)); // info about DB

			Database aDb = null;
			try {
				aDb = Optionals.require(mDatabaseFactory.restore(new SystemInfoConnectableMetadata(mSystemInfo, aDbName), mHome, theBackup, aPrintOut));
			}
			catch (Exception e) {
				mSystemInfo.delete(aDbName);
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				throw new DrasatorException(e);
			}

			addDBToSecurityManager(aDbName);

			registerDatabase(aDb);

			// Fired here because the restore path does not go through createDatabase(String,
			// Index, boolean), which normally sends this event.
			KernelEvent aEvent = KernelEvent.builder(KernelEventType.CreateDatabase).db(aDbName).create();
			mEventNotifier.notifyExtensions(aEvent);
			mEventNotifier.notifyListeners(aEvent);

			aStopwatch.stop();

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
			if (theKeepOriginalCreator) {
				ThreadContext.bind(aSubject);
			}
		}
	}

	@Override
	public void copy(final String theName, final String theCopyName) throws DrasatorException {
		// Copies an offline, persistent database's files under a new name. The new catalog entry
		// has the same options, the new name and ONLINE set to false. It is then registered with
		// security, loaded and cached, and a CreateDatabase event and then a Copy event are fired.
		try {
			Kernels.assertAuthenticated();

			// checkArgument throws IllegalArgumentException, which none of the catch blocks
			// handle, so copying onto itself fires no failure event.
			Preconditions.checkArgument(!theName.equals(theCopyName), "Cannot copy a database onto itself.");

			DrasatorSecurityUtils.checkPermission(ActionType.READ, DrasatorGenericSecurityResourceType.DATABASE, theName);
			DrasatorSecurityUtils.checkPermission(ActionType.CREATE, DrasatorGenericSecurityResourceType.DATABASE, theCopyName);

			if (!exists(theName)) {
				throw UnknownDatabaseException.create(theName);
			}

			final IndexInfo aInfo = mSystemInfo.getInfo(theName);
			if (mSystemInfo.getInfo(theCopyName) != null) {
				throw new DatabaseExistsException("Cannot create copy, new name already in use: " + theCopyName);
			}

			if (!aInfo.isPersist()) {
				throw new InvalidDatabaseStateException("Cannot copy a non-persistent memory database");
			}

			Kernels.assertValidName(theCopyName);

			assertDbCountLimit();

			// Checks the catalog flag, so the source need not be loaded in the cache to be copied.
			assertOffline(theName, "Cannot copy an online database");

			mIndexIO.copy(new File(mHome, theName), new File(mHome, theCopyName));

			final Metadata aNewOpts = aInfo.getOptions().copy();
			aNewOpts.set(DatabaseOptions.NAME, theCopyName);
			aNewOpts.set(DatabaseOptions.ONLINE, false);
			IndexInfo aIndexInfo = IndexInfo.create(aNewOpts);

			mSystemInfo.add(aIndexInfo);

			addDBToSecurityManager(theCopyName);

			Database newDB = createDatabase(theCopyName, true);

			registerDatabase(newDB);

			mEventNotifier.notifyListeners(KernelEventType.Copy, theName, theCopyName);
		}
		catch (IOException e) {
			LOGGER.debug("Copy failed", e);
			throw new DrasatorException("Database copy failed", e);
		}
		catch (IndexException e) {
			LOGGER.debug("Copy failed", e);
			throw new DrasatorException("Database copy failed", e);
		}
		catch (DrasatorException e) {
			if (Kernels.isSecurityException(e)) {
				mEventNotifier.notifyListeners(KernelEventType.Copy, theName, theCopyName, KernelEvent.Flags.Failure);
			}
			throw e;
		}
	}

	/**
	 * The database resource goes through the caller-facing security manager. Each extra resource
	 * type then gets a resource object, plus GRANT, REVOKE, READ and WRITE permissions for the
	 * current authenticated user. With no extra types, only the first step runs.
	 */
	private void addDBToSecurityManager(final String theDatabaseName) throws DrasatorException {
		mSecuredSecurityManager.addGenericSecurityResource(DrasatorGenericSecurityResourceType.DATABASE, theDatabaseName);
		try {
			for (GenericSecurityResourceType aType : mDbSecurityResources) {
				GenericSecurityResource<URI> aObj = mSecurityResourceFactory.createGenericSecurityResource(aType, theDatabaseName);
				User<URI> aUser = mSecurityResourceFactory.createUser(DrasatorSecurityUtils.getAuthenticatedUsername());
				mInsecureSecurityManager.add(aObj);
				mInsecureSecurityManager.add(mSecurityResourceFactory.createPermission(aUser, ActionType.GRANT, aObj));
				mInsecureSecurityManager.add(mSecurityResourceFactory.createPermission(aUser, ActionType.REVOKE, aObj));
				mInsecureSecurityManager.add(mSecurityResourceFactory.createPermission(aUser, ActionType.READ, aObj));
				mInsecureSecurityManager.add(mSecurityResourceFactory.createPermission(aUser, ActionType.WRITE, aObj));
			}
		}
		catch (PersistenceManagerException e) {
			throw new DrasatorException(e);
		}

    }

	/**
	 * Mirror of addDBToSecurityManager. It deletes the database resource and each extra resource
	 * object.
	 */
	private void deleteDBFromSecurityManager(final String theDatabaseName) throws DrasatorException {
		mSecuredSecurityManager.deleteGenericSecurityResource(DrasatorGenericSecurityResourceType.DATABASE, theDatabaseName);
		try {
			for (GenericSecurityResourceType aType : mDbSecurityResources) {
				GenericSecurityResource<URI> aObj = mSecurityResourceFactory.createGenericSecurityResource(aType, theDatabaseName);
				mInsecureSecurityManager.delete(aObj);
			}
		}
		catch (PersistenceManagerException e) {
			throw new DrasatorException(e);
		}

    }

	/**
	 * Reads the catalog flag only and does not need a cached Database. A null message falls back
	 * to a generic one.
	 */
	private void assertOffline(final String theDb, final String theMessage) throws DrasatorException {
		IndexInfo aInfo = assertDbExists(theDb);
		if (aInfo.isOnline()) {
			throw new InvalidDatabaseStateException(theMessage == null ? "Database is not offline" : theMessage);
		}
	}

	@Override
	public void logout() {
		// Unbinds only the security manager. A subject bound to the thread stays bound.
		if (SecurityUtils.getSubject().isAuthenticated()) {
			SecurityUtils.getSubject().logout();
		}
		ThreadContext.unbindSecurityManager();
	}

	public void logout(Subject theSubject) {
		if (theSubject.isAuthenticated()) {
			theSubject.logout();
		}
		ThreadContext.unbindSecurityManager();
	}

	@Override
	public void drop(final String theName) throws DrasatorException {
		// Steps run in this order: validate, check existence and DELETE permission, announce the
		// drop to extensions and listeners, uncache, delete the catalog entry, remove security
		// resources, kill the database's running queries, close the database, and delete its
		// files. Throwables other than DrasatorException are wrapped with the database name.
		try {
			Kernels.assertAuthenticated();
			Kernels.assertValidName(theName);

			if (!exists(theName)) {
				throw UnknownDatabaseException.create(theName);
			}

			DrasatorSecurityUtils.checkPermission(ActionType.DELETE, DrasatorGenericSecurityResourceType.DATABASE, theName);

			// Extensions and listeners hear of the drop before anything is removed, while the
			// database is still fully present.
			KernelEvent aEvent = KernelEvent.builder(KernelEventType.DropDatabase).db(theName).create();
			mEventNotifier.notifyExtensions(aEvent);
			mEventNotifier.notifyListeners(aEvent);

			Database aDb = mDbCache.remove(theName);

			if (!mSystemInfo.delete(theName)) {
				throw new DrasatorException(String.format("There was an unspecified error while attempting to delete database '%s'", theName));
			}

			deleteDBFromSecurityManager(theName);

			// Runs as a superuser so getAllQueries and killQuery see and stop every user's queries
			// on this database, not only the caller's.
			DrasatorSecurityUtils.createSuperUser(mSecurityManager).execute(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (QueryInfo aInfo : Iterables.filter(getAllQueries(), new Predicate<QueryInfo>() {
						@Override
						public boolean apply(final QueryInfo theInfo) {
							// Matches queries by database name. Queries on other databases keep
							// running.
							return theInfo.getDB().equals(theName);
						}
					})) {
						killQuery(aInfo.getID());
					}
					return null;
				}
			});

			if (aDb != null) {
				aDb.close();
			}

			System.gc();

			// By this point the catalog entry is gone, so a failed file deletion leaves the
			// database dropped. The message tells the operator that the leftover files can be
			// removed by hand.
			if (!FileUtil.deltree(new File(mHome, theName))) {
				throw new DrasatorException("Database successfully dropped from the system, but Drasator was unable to delete some or all database files from the disk.  You may safely remove these files without affecting Drasator.");
			}
		}
		catch (DrasatorException e) {
			if (Kernels.isSecurityException(e)) {
				mEventNotifier.notifyListeners(KernelEventType.DropDatabase, theName, null, KernelEvent.Flags.Failure);
			}
			throw e;
		}
		catch (Throwable e) {
			throw new DrasatorException(String.format("There was an error while deleting '%s'", theName), e);
		}
	}

	@Override
	public void optimize(final String theName) throws DrasatorException {
		// Requires EXECUTE on the database admin resource and an offline database. Progress output
		// is collected in a buffer, and the monitor is stopped in finally, before the output is
		// printed to stdout.
		try {
			Kernels.assertAuthenticated();
			Kernels.assertValidName(theName);
			DrasatorSecurityUtils.checkPermission(ActionType.EXECUTE, DrasatorGenericSecurityResourceType.DATABASE_ADMIN, theName);
			assertOffline(theName, "Cannot optimize an online database");

			final ByteArrayOutputStream aOutput = new ByteArrayOutputStream();

			ProgressMonitor aPM = ProgressMonitor.minimal("Optimizing database", aOutput);

			try {
				// The one-argument overload also requires the database to be cached and returns
				// it, so optimize fails for an offline database that never loaded.
				assertOffline(theName).optimize();
			}
			finally {
				aPM.stop();
			}

			System.out.println(new String(aOutput.toByteArray(), Charsets.UTF_8));

			mEventNotifier.notifyListeners(KernelEventType.Optimize, theName);
		}
		catch (DrasatorException e) {
			if (Kernels.isSecurityException(e)) {
				mEventNotifier.notifyListeners(KernelEventType.Optimize, theName, null, KernelEvent.Flags.Failure);
			}
			throw e;
		}
		catch (DatabaseException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * <p>Start the kernel.</p>
	 *
	 * @throws DrasatorException if there is any error starting the kernel
	 */
	private void start() throws DrasatorException {
		// The catalog must be read before the databases can be listed. A superuser subject is
		// bound so initDatabases passes the permission checks with no logged-in user. Both
		// bindings are removed in finally.
		mSystemInfo.read();

		ThreadContext.bind(mSecurityManager);
		ThreadContext.bind(DrasatorSecurityUtils.createSuperUser(mSecurityManager));
		try {
			initDatabases();
			mEventNotifier.notifyAll(KernelEventType.Startup);
		}
		finally {
			ThreadContext.unbindSubject();
			ThreadContext.unbindSecurityManager();
		}
	}

	/**
	 * Each catalog entry is created and cached independently. A failure is logged and skipped, so
	 * one bad database does not stop the others from loading. License rejections are logged at
	 * info rather than error.
	 */
	private void initDatabases() throws DrasatorException {
		Database aDb;
		for (String dbName : mSystemInfo.list()) {
			try {
				aDb = createDatabase(dbName, false);
				registerDatabase(aDb);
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
	 * Registers the kernel with the database, then caches it under its name, replacing any
	 * previous instance with that name.
	 */
	private void registerDatabase(final Database theDb) {
		theDb.register(this);
		mDbCache.put(theDb.getName(), theDb);
	}

	/**
	 * Synchronized and guarded by mIsShutdown, so concurrent or repeated calls shut down once.
	 * Requires EXECUTE on the DBMS admin resource. The finally block runs on every exit, including
	 * the early return and a failed permission check, disposing extensions and the security
	 * manager and releasing the home lock.
	 */
	@Override
	public synchronized void shutdown() throws DrasatorException {
		try {
			if (mIsShutdown) {
				return;
			}

			DrasatorSecurityUtils.checkPermission(ActionType.EXECUTE, DrasatorGenericSecurityResourceType.DBMS_ADMIN, "shutdown");


			mIsShutdown = true;

			KernelShutdown.unregister(this);

			String authUsername;
			try {
				authUsername = DrasatorSecurityUtils.getAuthenticatedUsername();
			}
			catch (DrasatorAuthorizationException e1) {
				authUsername = null;
			}
			LOGGER.debug("Shutting down Kernel...");
			LOGGER.debug("Kernel shutdown requested by {}", authUsername);

			mEventNotifier.notifyListeners(KernelEventType.Shutdown, authUsername, DrasatorSecurityUtils.getAuthenticatedUserIP(), null, null);

			DrasatorException failed = null;

            try {
				// tell all in-memory databases to shutdown by deleting them from the
				// system catalog and deleting their files (NOOP basically).
			for (String aDb : Lists.newArrayList(mSystemInfo.list())) {
				IndexInfo aInfo = mSystemInfo.getInfo(aDb);
				if (!aInfo.isPersist() && IndexOptions.isMemory(aInfo.getOptions())) {
					try {
						drop(aDb);
					}
					// if the database can't be dropped, attempt to just delete it from the system catalog to fail safe.
					catch (DrasatorException e) {
						try {
							mSystemInfo.delete(aDb);
							mInsecureSecurityManager.delete(mSecurityResourceFactory.createGenericSecurityResource(DrasatorGenericSecurityResourceType.DATABASE, aDb));
							failed = null;
						}
						catch (Exception e1) {
							// nothing to be done here
						}
						failed = e;
					}
				}
			}

			}
			catch (Exception e) {
				LOGGER.warn("Failed to cleanly close the system catalog");
			}

			if (failed != null) {
				LOGGER.warn("Failed to clean up in memory databases from system catalog.", failed);
			}

			try {
				// The catalog is closed before the cached databases, and each step logs its own
				// failure so the remaining steps still run.
				mSystemInfo.close();
			}
			catch (DrasatorException e) {
				LOGGER.warn("Failed to close system catalog.", e);
			}

			// A failure to close one database is logged and the loop continues with the rest.
			for (Database aContainer : mDbCache.values()) {
				try {
					aContainer.close();
				}
				catch (DatabaseException e) {
					LOGGER.warn(String.format("Failed to close %s", aContainer.getName()), e);
				}
			}

			try {
				if (mScheduler.isStarted()) {
					LOGGER.debug("Shutting down scheduler...");
					// With false, Quartz does not wait for running jobs to complete.
					mScheduler.shutdown(false);
				}
			}
			catch (SchedulerException e) {
				LOGGER.warn("Failed to shutdown scheduler");
			}
		}
		finally {
			Disposables.dispose(mKernelExtensions);
			Disposables.disposeIf(mSecurityManager);

			ThreadContext.unbindSubject();
			ThreadContext.unbindSecurityManager();

			// Released last, after all other resources, so a new kernel cannot take the home while
			// this one is still closing.
			mSystemLock.unlock();
		}
	}
	/**
	 * Verify that a given database doesn't exist. <br/> Throws {@link DatabaseExistsException} if it exists. <br/> 
	 *
	 * @param theName
	 * @throws DatabaseExistsException
	 */
	private void assertDbDoesNotExist(final String theName) throws DrasatorException {
		// Consults only the catalog. A name present in the cache but not in the catalog counts as
		// free.
		if (mSystemInfo.getInfo(theName) != null) {
			throw new DatabaseExistsException("Database already exists: " + theName);
		}
	}

	/**
	 * Verify that a given database exists. <br/> Throws {@link UnknownDatabaseException} if it does not exist. <br/> 
	 *
	 * @param theName
	 * @throws UnknownDatabaseException
	 */
	private IndexInfo assertDbExists(final String theName) throws DrasatorException {
		// Returns the catalog record so callers such as assertOffline can inspect it without a
		// second lookup.
		IndexInfo aInfo = mSystemInfo.getInfo(theName);

		if (aInfo != null) {
			return aInfo;
		}

		throw UnknownDatabaseException.create(theName);
	}

	@VisibleForTesting
	protected Index readOrCreate(final IndexInfo theInfo) throws DrasatorException {
		Index aIndex = null;
		if (theInfo.isPersist()) {
			File aIndexDir = new File(mHome, theInfo.getName());

			try {
				aIndex = mIndexIO.read(aIndexDir);
			}
			catch (Exception e) {
				Throwables.propagateIfInstanceOf(e, DrasatorLicenseException.class);
				Throwables.propagateIfInstanceOf(e.getCause(), DrasatorLicenseException.class);
				try {
					if (mIndexIO.repair(aIndexDir)) {
						aIndex = mIndexIO.read(aIndexDir);
					}
				}
				catch (Exception repairException) {
					LOGGER.warn("Database {} is invalid and the repair failed: {}", theInfo.getName(), e.getMessage());
				}

				// Still null when the repair reported failure or threw. The original read error is
				// then the one reported.
				if (aIndex == null) {
					throw new DrasatorException(e);
				}
			}
		}
		else {
			try {
				Metadata aOptions = theInfo.getOptions().copy();
				aOptions.set(IndexLimit.KEY, mIndexLimit);
				aIndex = mBulkLoaderFactory.createMemIndexBulkLoader(aOptions).build();
			}
			catch (IndexException e) {
				throw new DrasatorException(e);
			}
		}
		return aIndex;
	}

	private Database createDatabase(final String theKb, final boolean theFireCreateEvent) throws DrasatorException {
		return createDatabase(theKb, null, theFireCreateEvent);
	}

	/**
	 * Without a supplied index, one is read or created from the catalog record. Without a catalog
	 * record, the name is reported unknown. The Database reads its options live from the catalog
	 * through SystemInfoConnectableMetadata. Initialization and the optional CreateDatabase event
	 * run inside one try, and any exception there becomes DrasatorException.
	 */
	private Database createDatabase(final String theKb, final Index theIndex, final boolean theFireCreateEvent) throws DrasatorException {
		long s = System.currentTimeMillis();
		IndexInfo aIndexInfo = mSystemInfo.getInfo(theKb);
		Index aIndex = theIndex == null ? (aIndexInfo == null ? null : readOrCreate(aIndexInfo)) : theIndex;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Index initialized from system information in {} ms", System.currentTimeMillis() - s);
		}

		if (aIndex == null) {
			throw UnknownDatabaseException.create(theKb);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Creating database");
		}
		s = System.currentTimeMillis();

		final ConnectableMetadata theOptions = new SystemInfoConnectableMetadata(mSystemInfo, theKb);
		// Optionals.require turns an absent factory result into a failure rather than a null
		// Database.
		final Database aDb = Optionals.require(mDatabaseFactory.create(theOptions, aIndex));
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Database created in {} ms", System.currentTimeMillis() - s);
		}

		try {
			aDb.initialize();

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Database '{}' initialized.", theKb);
			}

			if (theFireCreateEvent) {
				KernelEvent aEvent = KernelEvent.builder(KernelEventType.CreateDatabase).db(theKb).create();
				mEventNotifier.notifyExtensions(aEvent);
				mEventNotifier.notifyListeners(aEvent);
			}


			return aDb;
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Returns only a cached database that still has a catalog entry. A cached database without an
	 * entry is evicted, and a catalog entry that is not cached is reported unknown rather than
	 * loaded.
	 */
	private Database get(final String theKb) throws DrasatorException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Retrieving database '{}' from system.", theKb);
		}

		if (mDbCache.containsKey(theKb)) {
			if (mSystemInfo.getInfo(theKb) != null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("'{}' already loaded", theKb);
				}
				return mDbCache.get(theKb);
			}
			// Should never happen, but if it does we should deal w/it

			mDbCache.remove(theKb);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Database '{}' doesn't exist.", theKb);
		}

		throw UnknownDatabaseException.create(theKb);
	}

	/**
	 * Requires a cached database whose catalog ONLINE flag is true.
	 */
	private Database assertOnline(final String theKb) throws DrasatorException {
		Database aDb = get(theKb);
		if (!getOptions(theKb).is(DatabaseOptions.ONLINE)) {
			throw new DrasatorException(String.format("Database '%s' is not online.", theKb));
		}

		return aDb;
	}

	/**
	 * Assumes a catalog entry. Each caller reaches it after get(), assertDbExists or a null check
	 * has confirmed one.
	 */
	private Metadata getOptions(final String theKb) throws DrasatorException {
		return mSystemInfo.getInfo(theKb).getOptions();
	}

	/**
	 * Requires a cached database whose catalog ONLINE flag is false, and returns it.
	 */
	private Database assertOffline(final String theKb) throws DrasatorException {
		Database aDb = get(theKb);
		if (getOptions(theKb).is(DatabaseOptions.ONLINE)) {
			throw new DrasatorException(String.format("Database '%s' is not offline.", theKb));
		}

		return aDb;
	}

	@Override
	public String online(final String theDbName) throws DrasatorException {
		assertDbExists(theDbName);

		try {
			DrasatorSecurityUtils.checkPermission(ActionType.EXECUTE, DrasatorGenericSecurityResourceType.DATABASE_ADMIN, theDbName);
		}
		catch (DrasatorAuthorizationException e) {
			if (Kernels.isSecurityException(e)) {
				mEventNotifier.notifyListeners(KernelEventType.Online, theDbName, null, KernelEvent.Flags.Failure);
			}
			throw e;
		}

		if (mSystemInfo.getInfo(theDbName).isOnline()) {
			LOGGER.debug("The database {} is already online", theDbName);
			throw new InvalidDatabaseStateException("The database " + theDbName + " is already online.");
		}

		Database aDb;

		try {
			// The online case was excluded above, so this throws in practice when the database is
			// not cached, for example after a migration or a failed load at startup. The catch
			// builds it then.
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

		// by this point, the DB is offline and needs to be brought online
		try {
			final Stopwatch sw = Stopwatch.createStarted();

			aDb.online();

			sw.stop();

			mSystemInfo.set(theDbName, DatabaseOptions.ONLINE, true);

			mEventNotifier.notifyListeners(KernelEventType.Online, theDbName);

			return String.format("The database '%s' was brought online in %s", theDbName, sw);
		}
		catch (Exception e) {
			LOGGER.error("There was a database error while onlining, could not complete successfully", e);

			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public String offline(final String theDbName, final long theTime, final TimeUnit theTimeUnit) throws DrasatorException {
		try {
			assertDbExists(theDbName);

			DrasatorSecurityUtils.checkPermission(ActionType.EXECUTE, DrasatorGenericSecurityResourceType.DATABASE_ADMIN, theDbName);

			if (!mSystemInfo.getInfo(theDbName).getOptions().is(DatabaseOptions.ONLINE)) {
				LOGGER.debug("The database {} is already offline", theDbName);
				throw new InvalidDatabaseStateException("The database " + theDbName + " is already offline");
			}

			assertOnline(theDbName);
			get(theDbName).offline(theTime, theTimeUnit);
			mSystemInfo.set(theDbName, DatabaseOptions.ONLINE, false);
			mEventNotifier.notifyListeners(KernelEventType.Offline, theDbName);

			return String.format("The database %s was successfully set offline.", theDbName);
		}
		catch (DrasatorException e) {
			if (Kernels.isSecurityException(e)) {
				mEventNotifier.notifyListeners(KernelEventType.Offline, theDbName, null, KernelEvent.Flags.Failure);
			}
			throw e;
		}
		catch (DatabaseException e) {
			LOGGER.error(String.format("Setting the database %s offline failed", theDbName), e);
			throw new DrasatorException(String.format("Setting the database %s offline failed", theDbName));
		}
	}

	/**
	 * Guava EventBus subscriber that handles only hard offline events. Only the security manager
	 * is bound, with no subject, while the catalog flag is cleared and the Offline event sent. A
	 * failure to update the catalog is thrown to the bus as RuntimeException. Otherwise an
	 * automatic return online is scheduled.
	 */
	@Subscribe
	public void respondToHardOffline(DatabaseOfflineEvent theEvent) {
		if (!theEvent.isHardOffline()) {
			return;
		}
		
		ThreadContext.bind(mSecurityManager);
		try {
			final String theDatabase = theEvent.getSource();
			try {
				mSystemInfo.set(theDatabase, DatabaseOptions.ONLINE, false);
			}
			catch (DrasatorException e) {
				LOGGER.error("Failed to mark database {} as offline during a hard offline after a fatal transaction failure.", theDatabase, e);
				throw new RuntimeException(e);
			}
			mEventNotifier.notifyListeners(KernelEventType.Offline, theDatabase);

			// schedule the database to be brought back online
			try {
				asyncOnline(get(theDatabase));
			}
			catch (DrasatorException e) {
				LOGGER.error("There was an unexpected error retrieving the database {} which set offlined, could not be brought online.", theDatabase, e);
			}
		}
		finally {
			ThreadContext.unbindSecurityManager();
		}
	}

	/**
	 * Schedules the Online job ten seconds ahead. The job data map carries the database name, this
	 * kernel and a superuser subject. A random UUID keeps job and trigger names unique when the
	 * same database is scheduled more than once. A scheduling failure is only logged, leaving the
	 * database offline until someone brings it online by hand.
	 */
	private void asyncOnline(final Database theDb) {
		final UUID aUUID = UUID.randomUUID();
		final JobDetail aJob = JobBuilder.newJob(DrasatorKernel.Online.class)
		                                 .withIdentity("job:kernel:" + aUUID + ":online:" + theDb.getName(), "kernel")
		                                 .build();

		aJob.getJobDataMap().put("db", theDb.getName());
		aJob.getJobDataMap().put("kernel", this);
		aJob.getJobDataMap().put("user", DrasatorSecurityUtils.createSuperUser(mSecurityManager));

		final Trigger aJobTrigger = TriggerBuilder.newTrigger()
		                                          .withIdentity("trigger:kernel:" + aUUID + ":online:" + theDb.getName(), "kernel")
		                                          .startAt(new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10)))
		                                          .forJob(aJob)
		                                          .build();

		try {
			mScheduler.scheduleJob(aJob, aJobTrigger);
		}
		catch (SchedulerException e) {
			LOGGER.error(String.format("Scheduling of automatic online of the database %s after recovery failed, requires manual online", theDb.getName()), e);
		}
	}

	@Override
	public Collection<String> list() throws DrasatorException {
		Kernels.assertAuthenticated();

		return Lists.newArrayList(Iterables.filter(mSystemInfo.list(), new Predicate<String>() {
			@Override
			public boolean apply(final String theDb) {
				return Kernels.hasReadOrWritePerms(theDb);

			}
		}));
	}

	@Override
	public <T> void setOption(final String theDb, final MetaProperty<T> theProperty, final T theValue) throws DrasatorException {
		try {
			Kernels.assertAuthenticated();

			if (!MetaProperties.WRITABLE.apply(theProperty)) {
				throw new DrasatorException("Not allowed to change configuration option: " + theProperty.getName());
			}

			set(theDb, theProperty, theValue);

			mEventNotifier.notifyListeners(KernelEventType.SetOption, theDb, Lists.newArrayList(theDb, theProperty.getName(), theValue == null ? "null" : theValue.toString()));
		}
		catch (DrasatorException e) {
			if (Kernels.isSecurityException(e)) {
				mEventNotifier.notifyListeners(KernelEventType.SetOption, theDb, Lists.newArrayList(theDb, theProperty.getName(), theValue == null ? "null" : theValue.toString()), KernelEvent.Flags.Failure);
			}
			throw e;
		}
		catch (DatabaseException e) {
			throw new DrasatorException("An error occurred while setting a property on a database.", e);
		}
	}

	/**
	 * Synchronized so concurrent option changes cannot interleave their read-compare-write steps.
	 * Returns whether anything changed. Secure properties need WRITE on the database metadata
	 * resource. Setting ONLINE to its current value is a no-op. Other properties can change on an
	 * online database only when they are a ConfigProperty marked writable online.
	 */
	private synchronized <T> boolean set(final String theDb, final MetaProperty<T> theProperty, final T theValue) throws DrasatorException, DatabaseException {

		if (theProperty.isSecure()) {
			DrasatorSecurityUtils.checkPermission(ActionType.WRITE, DrasatorGenericSecurityResourceType.DATABASE_METADATA, theDb);
		}

		if (!theProperty.isValid(theValue)) {
			throw new DrasatorException("Invalid configuration option: " + theProperty + "=" + theValue);
		}

		IndexInfo theInfo = mSystemInfo.getInfo(theDb);
		if (theInfo == null) {
			throw UnknownDatabaseException.create(theDb);
		}
		Boolean isOnline = theInfo.getOptions().is(DatabaseOptions.ONLINE);

		boolean isChangingOnline = theProperty.equals(DatabaseOptions.ONLINE);
		boolean canChangeOnline = theProperty instanceof ConfigProperty && ((ConfigProperty<?>) theProperty).isWritableOnline();

		if (isChangingOnline) {
			if (((Boolean) theValue).equals(isOnline)) {
				return false; // no op
			}
		}
		else if (isOnline && !canChangeOnline) {
			throw new DrasatorException(String.format("Cannot change configuration option while the database %s is online: %s=%s", theDb, theProperty, theValue));
		}

		// if we make it this far we will need to know if the options actually changed
		boolean aOptionChanged = false;

		// Database-level properties live in the catalog. They are compared with the stored value,
		// and a change is persisted and saved at once. Other properties are handed to the live
		// Database, whose setOptions result decides the return value. For example, setting a
		// database property to its current value returns false without saving.
		if (theProperty.isDatabase()) {
			Metadata aOptions = theInfo.getOptions().copy();
			if (theValue.equals(aOptions.get(theProperty))) {
				return false; // no op
			}


			mSystemInfo.set(theDb, theProperty, theValue); // persists change
			mSystemInfo.save();
			aOptionChanged = true;
		}
		else {
			Database aDb = get(theDb);

			if (aDb.setOptions(Metadata.of(theProperty, theValue))) {
				aOptionChanged = true;
			}
		}

		return aOptionChanged;
	}

	@Override
	public Metadata getOptions(final String theDb, final Set<MetaProperty<?>> theOptions) throws DrasatorException {
		try {
			Kernels.assertAuthenticated();

			IndexInfo theInfo = mSystemInfo.getInfo(theDb);
			if (theInfo == null) {
				throw new DrasatorException(String.format("%s does not exist", theDb));
			}
			Metadata aDbOptions = theInfo.getOptions();

			Metadata aIndexOptions = get(theDb).getOptions();

			Metadata aAllOptions = MetaProperties.combine(aDbOptions, aIndexOptions);

			Metadata result = filterMetaProperties(theDb, aAllOptions, theOptions);

			mEventNotifier.notifyListeners(KernelEventType.GetOption, theDb, Lists.newArrayList(Iterables.concat(Collections.singleton(theDb), Iterables.transform(theOptions, MetaProperties.PROP_TO_NAME))));

			return result;
		}
		catch (DrasatorException e) {
			if (Kernels.isSecurityException(e)) {
				mEventNotifier.notifyListeners(KernelEventType.GetOption, theDb, Lists.newArrayList(Iterables.concat(Collections.singleton(theDb), Iterables.transform(theOptions, MetaProperties.PROP_TO_NAME))), KernelEvent.Flags.Failure);
			}
			throw e;
		}
	}

	/**
	 * Properties not marked READABLE are dropped silently. A secure property needs READ on the
	 * database metadata resource, and a missing permission fails the whole call rather than just
	 * omitting that property.
	 */
	private Metadata filterMetaProperties(final String theDb, final Metadata aAllOptions, final Set<MetaProperty<?>> theOptions) throws DrasatorAuthorizationException {
		Set<MetaProperty<?>> theAllowedOptions = Sets.newHashSetWithExpectedSize(theOptions.size());
		for (MetaProperty<?> aProperty : Sets.filter(theOptions, MetaProperties.READABLE)) {
			if (aProperty.isSecure()) {
				DrasatorSecurityUtils.checkPermission(ActionType.READ, DrasatorGenericSecurityResourceType.DATABASE_METADATA, theDb);
				theAllowedOptions.add(aProperty);
			}

			theAllowedOptions.add(aProperty);
		}

		return MetaProperties.filter(aAllOptions, Predicates.in(theAllowedOptions));
	}

	/**
	 * Job that brings a database online.
	 */
	public static class Online implements Job {
		/**
		 * Runs on a Quartz thread, so it binds the kernel's security manager and the stored
		 * subject before acting, and unbinds both in finally. The database must still be cached
		 * and in the catalog when the job fires. Failures, such as a drop in the meantime, are
		 * logged and not retried.
		 */
		@Override
		public void execute(final JobExecutionContext theContext) throws JobExecutionException {
			JobDataMap theMap = theContext.getJobDetail().getJobDataMap();
			String aDb = theMap.getString("db");
			DrasatorKernel kernel = (DrasatorKernel) theMap.get("kernel");

			if (aDb == null) {
				throw new JobExecutionException("Cannot execute a job without a db name");
			}

			ThreadContext.bind(kernel.getSecurityManager());

			Subject aSubject = (Subject) theMap.get("user");

			try {
				if (aSubject != null) {
					ThreadContext.bind(aSubject);
				}

				// The catalog flag is set only after the database reports online, so a failed
				// attempt leaves it marked offline.
				kernel.get(aDb).online();
				kernel.mSystemInfo.set(aDb, DatabaseOptions.ONLINE, true);

				kernel.mEventNotifier.notifyListeners(KernelEventType.Online, aDb);
			}
			catch (Exception e) {
				LOGGER.error(String.format("Setting the database %s online failed", aDb), e);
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
	 * Job that takes a database offline.
	 */
	public static class Offline implements Job {

		@SuppressWarnings("unchecked")
		@Override
		public void execute(final JobExecutionContext theContext) throws JobExecutionException {
			JobDataMap theMap = theContext.getJobDetail().getJobDataMap();
			final String aDb = theMap.getString("db");
			final DrasatorKernel kernel = (DrasatorKernel) theMap.get("kernel");
			SettableFuture<String> aFuture = (SettableFuture<String>) theMap.get("future");

			Subject aSubject = (Subject) theMap.get("user");

			ThreadContext.bind(kernel.getSecurityManager());

			if (aSubject != null) {
				ThreadContext.bind(aSubject);
			}


			try {
				long theTime = 0L;
				TimeUnit theTimeUnit = null;

				try {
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
					kernel.get(aDb).offline(theTime, theTimeUnit);

					kernel.mSystemInfo.set(aDb, DatabaseOptions.ONLINE, false);

					kernel.mEventNotifier.notifyListeners(KernelEventType.Offline, aDb);

					if (aFuture != null) {
						aFuture.set(String.format("The database %s was successfully set offline.", aDb));
					}
				}
				catch (DatabaseException e) {
					LOGGER.error(String.format("Setting the database %s offline failed", aDb), e);
					if (aFuture != null) {
						aFuture.setException(new DatabaseException(String.format("Setting the database %s offline failed", aDb)));
					}
				}
				catch (DrasatorException e) {
					LOGGER.error(String.format("Setting the database %s offline failed", aDb), e);
					if (aFuture != null) {
						aFuture.setException(new DatabaseException(String.format("Setting the database %s offline failed", aDb)));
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



	@Override
	public Collection<QueryInfo> getAllQueries() throws DrasatorException {
		List<QueryInfo> aList = mQueryManager.getAllQueries();

		final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

		if (!isSuperUser(aAuthenticatedUser)) {
			aList = Lists.newArrayList(Iterators.filter(aList.iterator(), new Predicate<QueryInfo>() {
				@Override
				public boolean apply(final QueryInfo theInfo) {
					return aAuthenticatedUser.equals(theInfo.getUser());
				}
			}));
		}

		return aList;
	}

	@Override
	public QueryInfo getQuery(final String theID) throws DrasatorException {
		final QueryInfo aInfo = mQueryManager.getQuery(theID);

		final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

		if (!aAuthenticatedUser.equals(aInfo.getUser()) && !isSuperUser(aAuthenticatedUser)) {
			throw new DrasatorAuthenticationException("Permission Denied.");
		}

		return aInfo;
	}

	@Override
	public void killQuery(final String theID) throws DrasatorException {
		// getQuery enforces the owner-or-superuser rule, so a user cannot kill another user's
		// query.
		getQuery(theID);
		mQueryManager.killQuery(theID);
	}

	/**
	 * Goes through the caller-facing security manager, so with event logging on each check emits a
	 * GetSuperStatus event. Any exception, including a missing user, yields false.
	 */
	private boolean isSuperUser(final String theUser) {
		try {
			return mSecuredSecurityManager.isSuperUser(theUser);
		}
		catch (Exception e) {
			return false;
		}

	}

	/**
	 * Lucene file lock in the home directory that keeps a second server from using the same home.
	 * Failing to obtain it logs an explanation and exits with code 1. An IOException while locking
	 * is logged and rethrown as RuntimeException, which aborts kernel construction.
	 */
	private static class KernelLock {

		private static final String LOCK_NAME = "system.lock";

		private final SimpleFSLockFactory mSystemLockFactory;
		private final Lock mSystemLock;

		private KernelLock(File theSystemDir) {
			// The File is used only to show the absolute lock path in the error messages.
			final File aLockFile = new File(theSystemDir, "system.lock");

			try {
				mSystemLockFactory = new SimpleFSLockFactory(theSystemDir);
				mSystemLock = mSystemLockFactory.makeLock(LOCK_NAME);

				if (!mSystemLock.obtain()) {
					LOGGER.error(String.format("Drasator home is currently locked, cannot start kernel.  Multiple instances of Drasator cannot use the same home directory, \n" + "shutdown the current Drasator server before starting another.  If no other server is running and the Drasator home directory \n" + "appears to be locked, you may remove the file '%s' from your Drasator home directory to remove the lock.", aLockFile.getAbsolutePath()));
					System.exit(1);
				}
			}
			catch (IOException e) {
				LOGGER.error(String.format("There was a fatal error locking the system directory.  The system directory may already be locked. If you have another server running, you may not start a new one. If\n" + "there is no other server running, the lock file '%s' may not have been correctly cleaned up.  You can safely\n" + "delete the lock file from your Drasator home directory and try again.  If no other server is running and the lock file is not present, there\n" + "was an indeterminate IO problem when creating the lock.", aLockFile.getAbsolutePath()), e);
				throw new RuntimeException(e);
			}
		}

		/**
		 * Closes the lock only when this instance holds it. If closing fails, the lock is cleared
		 * through the factory, and if that fails as well, a warning tells the operator to delete
		 * the file by hand.
		 */
		private void unlock() {
			try {
				// if we created the lock, we need to unlock/delete it
				if (mSystemLock.isLocked()) {
					mSystemLock.close();
				}
			}
			catch (IOException e) {
				try {
					mSystemLockFactory.clearLock(LOCK_NAME);
				}
				catch (IOException e1) {
					LOGGER.warn(String.format("Unable to remove system lock '%s' for the Drasator home directory during shutdown.  You may delete this file by hand to unlock your home directory.", LOCK_NAME));
				}
			}
		}
	}

}
