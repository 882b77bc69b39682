/*
 * Manages one named database on top of an index: it builds pluggable components (connectables)
 * from injected factories, initializes them concurrently, prepares a transaction manager that may
 * replay a durable disk log through a recovery connection, and hands out wrapped connections.
 * initialize() or restore() must run once before anything else; online(), offline(),
 * openConnection(), optimize() and backup() then depend on the atomic lifecycle state in mState,
 * and close() ends everything. The connectables, the transaction manager, the open-connection map
 * and the commit lock are shared by every connection. Each handed-out connection is a
 * DBConnectionWrapper that resets an inactivity timer on use and takes the database offline after
 * a consistency failure.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Optionals;
import com.selrobex.common.base.Options;
import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.SizeRotationStrategy;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.event.DatabaseOfflineEvent;
import com.selrobex.drasator.db.event.DatabaseOnlineEvent;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.timeout.QuartzTimerManager;
import com.selrobex.drasator.util.timeout.Timer;
import com.selrobex.drasator.util.timeout.TimerManager;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.impl.PerThreadTransactionManager;
import com.selrobex.tx.api.logging.DefaultLogicalLog;
import com.selrobex.tx.api.logging.InconsistentLogException;
import com.selrobex.tx.api.logging.Log;
import com.selrobex.tx.api.logging.Logs;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.impl.disk.DiskFileTxLogReader;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;
import com.selrobex.tx.api.logging.protobuf.ProtobufLogFormat;
import com.selrobex.tx.api.logging.recovery.CommitFailurePolicy;
import com.selrobex.tx.api.logging.recovery.Recovery;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContextException;
import com.selrobex.tx.api.logging.recovery.RecoveryError;
import com.selrobex.tx.api.logging.recovery.RecoveryResult;
import com.selrobex.tx.api.logging.recovery.RollbackFailurePolicy;
import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.primitives.Bytes;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedOperation;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatabaseImpl implements Database {

	private static Logger LOGGER = LoggerFactory.getLogger(DatabaseImpl.class);

	/**
	 * Backing index: its location holds the transaction logs, its options feed getOptions() and
	 * setOptions(), and close() closes it.
	 */
	private final Index mIndex;

	private final String mName;

	/**
	 * Passed to every PerThreadTransactionManager built by initializeTransactionManager.
	 */
	private TransactionStatusFactory mTransactionStatusFactory;

	/**
	 * Replaced on each initialize, restore or online and closed by offline and close; null until
	 * the first of those succeeds.
	 */
	private PerThreadTransactionManager mTxMgr;

	/**
	 * Database-level options; the constructor requires NAME, and ONLINE, TRANSACTIONS_DURABLE and
	 * CONNECTION_TIMEOUT are read from here.
	 */
	private final ConnectableMetadata mOptions;

	/**
	 * Private Guava bus; objects given to register() receive the DatabaseOnlineEvent and
	 * DatabaseOfflineEvent posted by online() and _offline().
	 */
	private final EventBus mEventBus;

	/**
	 * Each wrapper is stored under its own random ID when opened and again under its transaction
	 * ID after begin, so one connection inside a transaction occupies two entries; commit,
	 * rollback and close remove them.
	 */
	private final ConcurrentMap<UUID, DBConnectionWrapper> mOpenConnections;

	/**
	 * Quartz-backed factory for the per-connection inactivity timers.
	 */
	private final TimerManager mTimerManager;

	/**
	 * Lifecycle state; online() and _offline() move it with compareAndSet, so only one caller can
	 * start a transition and the other fails fast.
	 */
	private AtomicReference<OnlineState> mState;

	/**
	 * Shared scheduler; jobs belonging to this database are found by a job group equal to the
	 * database name.
	 */
	private final Scheduler mScheduler;

	/**
	 * Count of optimize() and backup() calls in progress, which are not Quartz jobs but must still
	 * delay an offline.
	 */
	private final AtomicInteger mAdditionalJobs = new AtomicInteger(0);

	/**
	 * Set only after initialize() or restore() succeeds; almost every public method checks it.
	 */
	private boolean initialized = false;

	/**
	 * Live components; holds an empty list while the database is offline.
	 */
	private ImmutableList<Connectable> mConnectables = ImmutableList.of();

	private final ImmutableList<ConnectableFactory> mConnectableFactories;

	/**
	 * Set once by close(), which makes later close() calls return at once and other checked
	 * methods fail.
	 */
	private boolean mClosed = false;

	/**
	 * Server-wide configuration, used to resolve option values and to copy flags into each
	 * connection's options.
	 */
	private final DrasatorConfiguration mConfiguration;

	/**
	 * Commit lock shared by all connections to this database.
	 */
	private final Lock mCommitLock = new ReentrantLock();

	/**
	 * Built by Guice; the assisted options and index are supplied per database. Options without
	 * NAME are rejected. The initial state comes from the ONLINE option, but no component or
	 * transaction manager exists until initialize() or restore() runs.
	 */
	@Inject
	public DatabaseImpl(Set<ConnectableFactory> theConnectableFactories, Scheduler theScheduler, DrasatorConfiguration theConfiguration, TransactionStatusFactory theTransactionStatusFactory, @Assisted ConnectableMetadata theDbOptions, @Assisted Index theIndex) {
		Preconditions.checkArgument(theDbOptions.get().contains(DatabaseOptions.NAME), "Database name must be specified");

		mOptions = theDbOptions;
		mIndex = theIndex;
		mName = theDbOptions.get(DatabaseOptions.NAME);
		mScheduler = theScheduler;
		mConnectableFactories = ImmutableList.copyOf(theConnectableFactories);
		mTransactionStatusFactory = theTransactionStatusFactory;
		mState = new AtomicReference<>(theDbOptions.get().is(DatabaseOptions.ONLINE) ? OnlineState.Online : OnlineState.Offline);
		mEventBus = new EventBus();
		mConfiguration = theConfiguration;
		mTimerManager = new QuartzTimerManager(mScheduler);
		mOpenConnections = Maps.newConcurrentMap();
	}

	/**
	 * Asks every factory for a component, fresh when theBackupSink is null and otherwise restored
	 * from the backup. A factory returning an absent Optional contributes nothing. A null stream
	 * becomes a discarding stream, so restore always has somewhere to write progress. Any
	 * exception is wrapped in DatabaseException.
	 */
	private ImmutableList<Connectable> createConnectables(Backup theBackupSink, PrintStream theStream) throws DatabaseException {
		try {
			ImmutableList.Builder<Connectable> aBuilder = ImmutableList.builder();
            PrintStream aStream = theStream != null ? theStream : new PrintStream(ByteStreams.nullOutputStream());

            for (ConnectableFactory aConnectableFactory : mConnectableFactories) {
                Optional<? extends Connectable> aOptional =
                        theBackupSink == null
                                ? aConnectableFactory.create(mOptions, mIndex)
                                : aConnectableFactory.restore(mOptions, mIndex, theBackupSink, aStream);

                if (aOptional.isPresent()) {
                    aBuilder.add(aOptional.get());
                }
            }

			return aBuilder.build();
		}
		catch (Exception e) {
			throw new DatabaseException(e);
		}
	}

	@Override
	public void offline(long theTime, TimeUnit theUnit, boolean theHardOffline) throws DatabaseException {
		// External offline requests are flagged as such in the posted event, unlike hardOffline().
		_offline(theTime, theUnit, theHardOffline, true);
	}

	/**
	 * Waits up to theTime in theUnit, polling every 500 ms, first for running jobs and then for
	 * open connections. Both loops share one stopwatch, so the total wait is bounded by theTime:
	 * with 10 seconds and jobs done at 3, connections get at most the remaining 7; with 0 there is
	 * no wait. It then closes the components, force-closes the connections left, drops jobs and
	 * closes the transaction manager.
	 */
	private void _offline(long theTime, TimeUnit theUnit, boolean theHardOffline, boolean theIsExternal) throws DatabaseException {
		Preconditions.checkState(initialized, String.format("%s is has not been initialized, cannot offline", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot offline", getName()));

		if (theTime < 0L) {
			LOGGER.error("Timeout must be equal or greater than 0");
			throw new DatabaseException("Timeout must be equal or greater than 0");
		}

		// Any other current state, such as GoingOffline or ComingOnline, means a transition is
		// already under way or the database is not online.
		if (!mState.compareAndSet(OnlineState.Online, OnlineState.GoingOffline)) {
			throw new IllegalStateException("You can only offline a database which is online.");
		}

		try {
			Stopwatch aStopwatch = Stopwatch.createStarted();
			// hasRunningJobs() can throw SchedulerException, which is wrapped below.
			while (hasRunningJobs() && theTime > aStopwatch.elapsed(theUnit)) {
				Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
			}
			while (hasOpenConnections() && theTime > aStopwatch.elapsed(theUnit)) {
				Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
			}
			try {
				// The finally block still closes connections, cancels jobs and closes the
				// transaction manager when closing a component fails.
				destroyConnectables(mConnectables);
			}
			finally {
				cleanUpConnections();
				cleanUpJobs();
				mTxMgr.close();
			}
		}
		catch (SchedulerException e) {
			LOGGER.error("There was a problem offlining the DB", e);
			throw new DatabaseException(e);
		}
		finally {
			// Runs on every path, so the database always ends Offline with an empty component list
			// and listeners are always notified, even when offlining failed.
			mConnectables = ImmutableList.of();
			mState.set(OnlineState.Offline);
			mEventBus.post(new DatabaseOfflineEvent(getName(), theHardOffline, theIsExternal));
		}
	}

	@Override
	public void online() throws DatabaseException, DatabaseConsistencyException {
		Preconditions.checkState(initialized, String.format("%s is has not been initialized, cannot online", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot online", getName()));

		if (!mState.compareAndSet(OnlineState.Offline, OnlineState.ComingOnline)) {
			throw new IllegalStateException("You can only online a database which is offline.");
		}

		boolean aOnline = false;
		try {
			// Components must exist before the transaction manager is set up, because log recovery
			// opens a connection through them.
			mConnectables = initializeConnectables();
			initializeTransactionManager();
			aOnline = true;
		}
		finally {
			if (!aOnline) {
				destroyConnectablesQuietly(mConnectables);
				mConnectables = ImmutableList.of();
				mState.set(OnlineState.Offline);
			}
		}
		mState.set(OnlineState.Online);
		mEventBus.post(new DatabaseOnlineEvent(getName()));
	}

	@Override
	public void register(Object theObject) {
		Preconditions.checkState(initialized, String.format("%s is has not been initialized, cannot register listener", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot register listener", getName()));

		mEventBus.register(theObject);
	}

	/**
	 * One Callable per component and per lifecycle step, so an ExecutionGroup can run the step on
	 * every component concurrently; a null component is skipped.
	 */
	private static final class InitConnectable implements Callable<Void> {
		private final Connectable mConnectable;

		private InitConnectable(Connectable theConnectable) {
			mConnectable = theConnectable;
		}

		@Override
		public Void call() throws Exception {
			if (mConnectable != null) {
				mConnectable.initialize();
			}
			return null;
		}
	}

	/**
	 * Runs the optimize step of one component for optimize().
	 */
	private static final class OptimizeConnectable implements Callable<Void> {
		private final Connectable mConnectable;

		private OptimizeConnectable(Connectable theConnectable) {
			mConnectable = theConnectable;
		}

		@Override
		public Void call() throws Exception {
			if (mConnectable != null) {
				mConnectable.optimize();
			}
			return null;
		}
	}

	/**
	 * Runs the close step of one component for destroyConnectables().
	 */
	private static final class CloseConnectable implements Callable<Void> {
		private final Connectable mConnectable;

		private CloseConnectable(Connectable theConnectable) {
			mConnectable = theConnectable;
		}

		@Override
		public Void call() throws Exception {
			if (mConnectable != null) {
				mConnectable.close();
			}
			return null;
		}
	}

	/**
	 * Writes one component into the shared backup sink; every component of a backup gets the same
	 * sink.
	 */
	private static final class BackupConnectable implements Callable<Void> {
		private final Connectable mConnectable;

		private final Backup.BackupSink mSink;

		private BackupConnectable(Connectable theConnectable, Backup.BackupSink theBackupSink) {
			mConnectable = theConnectable;
			mSink = theBackupSink;
		}

		@Override
		public Void call() throws Exception {
			if (mConnectable != null) {
				mConnectable.backup(mSink);
			}

			return null;
		}
	}

	@Override
	public boolean setOptions(Metadata theMetadata) throws DatabaseException {
		Preconditions.checkState(initialized, String.format("%s is has not been initialized, cannot set options", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot set options", getName()));

		boolean updated = false;

		Iterator<MetaProperty<Object>> aIter = theMetadata.iterator();

		Metadata aDbMetadata = Metadata.create(), aIndexMetadata = Metadata.create();

		while (aIter.hasNext()) {
			MetaProperty<Object> aMetaProperty = aIter.next();

			if (aMetaProperty.isIndex()) {
				aIndexMetadata.set(aMetaProperty, theMetadata.get(aMetaProperty));
			}
			else {
				aDbMetadata.set(aMetaProperty, theMetadata.get(aMetaProperty));
			}

			// Objects.equal treats two nulls as equal, so a property absent on both sides does not
			// count as a change.
			if (!Objects.equal(theMetadata.get(aMetaProperty), mIndex.getOptions().get(aMetaProperty))) {
				updated = true;
			}
		}

		if (updated) {
			try {
				mIndex.updateMetadata(aIndexMetadata);
				mOptions.setAll(aDbMetadata);
			}
			catch (IndexException e) {
				throw new DatabaseException("There was an error while updating the index metadata.", e);
			}
			catch (DrasatorException e) {
				throw new DatabaseException("There was an error while updating the database metadata.", e);
			}
		}

		return updated;
	}

	private ImmutableList<Connectable> initializeConnectables() throws DatabaseException {
		// Plain creation, no backup and no progress stream.
		return initializeConnectables(null, null);
	}

	/**
	 * Creates the components, runs initialize() on all of them concurrently on the shared executor
	 * and waits for every one. A DatabaseException thrown by a component is rethrown as it is; any
	 * other failure or an interrupt is wrapped.
	 */
	private ImmutableList<Connectable> initializeConnectables(Backup theBackupSink, PrintStream theStream) throws DatabaseException {
		ImmutableList<Connectable> aConnectables = createConnectables(theBackupSink, theStream);

		ExecutionGroup<Void, Callable<Void>> grp = ExecutionGroup.concurrent(DrasatorExecutor.get());

		for (Connectable aConnectable : aConnectables) {
			grp.add(new InitConnectable(aConnectable));
		}

		try {
			grp.executeAndWait();

			return aConnectables;
		}
		catch (ExecutionException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), DatabaseException.class);

			throw new DatabaseException(e);
		}
		catch (InterruptedException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Closes all components concurrently and waits; the first failure or an interrupt is wrapped
	 * in DatabaseException.
	 */
	private void destroyConnectables(Iterable<Connectable> theConnectables) throws DatabaseException {
		ExecutionGroup<Void, Callable<Void>> grp = ExecutionGroup.concurrent(DrasatorExecutor.get());

		for (Connectable aConnectable : theConnectables) {
			grp.add(new CloseConnectable(aConnectable));
		}

		try {
			grp.executeAndWait();
		}
		catch (ExecutionException e) {
			throw new DatabaseException(e);
		}
		catch (InterruptedException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Used on failure and cleanup paths, where a second exception would hide the one that matters.
	 */
	private void destroyConnectablesQuietly(Iterable<Connectable> theConnectables) {
		try {
			destroyConnectables(theConnectables);
		}
		catch (Exception e) {
			LOGGER.error("There was an ignored error while destroying the connectables", e);
		}
	}

	/**
	 * With TRANSACTIONS_DURABLE there are three cases: a single legacy "<name>.log" file in the
	 * index location, a "logs" directory, or neither. An existing log is read and replayed before
	 * a new disk log writer is opened on the directory. Without durability a no-op log is used and
	 * nothing is replayed.
	 */
	private void initializeTransactionManager() throws DatabaseException, DatabaseConsistencyException {
		if (mOptions.get().is(DatabaseOptions.TRANSACTIONS_DURABLE)) {
			File aLogLocation = new File(mIndex.getLocation(), "logs");
			File aLogFile = new File(mIndex.getLocation(), mName + ".log");
			boolean aIsOldLog = false;

			// Legacy single-file log: the file wins even if the directory also exists.
			if (aLogFile.exists()) {
				Log.Builder aLogBuilder = DefaultLogicalLog.builder().lax();

				Log aLog;
				try {
					new DiskFileTxLogReader().read(aLogFile, aLogBuilder);

					aLog = aLogBuilder.build();

					// A copy is kept before recovery because the original may later be rotated and
					// deleted.
					copyOldLog(aLogFile, false);
				}
				catch (IOException e) {
					// a first byte of 5 marks a log in an obsolete format
					try {
						FileInputStream aStream = new FileInputStream(aLogFile);

						byte aByte;
						try {
							aByte = (byte) aStream.read();
						}
						finally {
							aStream.close();
						}

						// Any other first byte means the file is in the expected format but
						// unreadable, so initialization fails with the original read error.
						if (aByte == 5) {
							copyOldLog(aLogFile, true);

							aLog = Logs.empty();
						}
						else {
							throw new DatabaseException("There was an error while reading the transaction log, cannot initialize database", e);
						}
					}
					catch (IOException e1) {
						// rethrow original exception
						throw new DatabaseException("There was an error while reading the transaction log, cannot initialize database", e);
					}
				}
				catch (InconsistentLogException e) {
					// since we are reading laxly this shouldn't happen
					throw new AssertionError();
				}

				// recoverTransactions throws on failure, so the flag below is only set, and the
				// legacy file only rotated away, after a successful replay.
				recoverTransactions(aLog);

				// the old log has been read, mark it for clean up
				aIsOldLog = true;
			}
			else if (aLogLocation.exists()) {
				// Current layout: all log files in the directory are read in sequence into one
				// logical log.
				Log.Builder aBuilder = DefaultLogicalLog.builder().lax();

				Log aLog;
				try {
					LOGGER.debug("reading log {}", aLogLocation);

					DiskTxLogs.readSequential(aLogLocation, aBuilder);

					aLog = aBuilder.build();
				}
				catch (IOException e) {
					throw new DatabaseException("There was an error while reading the transaction log, cannot initialize database", e);
				}
				catch (InconsistentLogException e) {
					// since we are reading laxly this shouldn't happen
					throw new AssertionError();
				}

				recoverTransactions(aLog);
			}

			// The directory is needed in every durable case because the new log writer is opened
			// there.
			if (!aLogLocation.exists()) {
				if (!aLogLocation.mkdirs()) {
					throw new DatabaseException("Could not create the database logs.");
				}
			}

			try {
				// Rotation applies only to a legacy file that was just recovered, and only when
				// the server configuration asks for it.
				if (aIsOldLog && mConfiguration.get(DrasatorConfiguration.PROPERTY_ROTATE_OLD_TX_LOGS)) {
					// rotate the log file one last time then delete the real one, once it's been recovered we don't need the original
					Files2.rotate(aLogFile);
					aLogFile.delete();
				}
			}
			catch (IOException e) {
				throw new DatabaseException("Failed to rotate old log file", e);
			}

			try {
				// New log files are written as protobuf records with size-based rotation and a
				// buffer of 1024 * 1024 = 1,048,576 bytes.
				FileRotationStrategy aRotationStrategy = new SizeRotationStrategy(869);

				mTxMgr = new PerThreadTransactionManager(TxLogs.buildDiskSequentialLog()
						                                         .recordFormat(ProtobufLogFormat.V1)
						                                         .rotationStrategy(aRotationStrategy)
						                                         .bufferSize(1024 * 1024)
						                                         .build(aLogLocation),
				                                         mTransactionStatusFactory);
			}
			catch (IOException e) {
				throw new DatabaseException("Unable to open transaction log for writing", e);
			}
		}
		else {
			// Non-durable databases still get a transaction manager, but nothing is written or
			// recovered.
			mTxMgr = new PerThreadTransactionManager(TxLogs.noOp(), mTransactionStatusFactory);
		}
	}

	/**
	 * Writes "<name>.log.old" beside the index data; the warning is logged only when the original
	 * could not be parsed and was discarded.
	 */
	private void copyOldLog(File theOld, boolean theUnrecoverable) throws IOException {
		File aFile = new File(mIndex.getLocation(), mName + ".log.old");

		Files.copy(theOld, aFile);

		if (theUnrecoverable) {
			LOGGER.warn(String.format("The transaction log for %s appears to use an obsolete format and cannot be parsed; this file has been copied to %s.  If the database was previously shut down without error, this can safely be ignored.  If you believe this to be an error, save this that file and contact Drasator support.", mName, aFile));
		}
	}

	/**
	 * Returns early when the log holds nothing to recover; the log is closed in every case.
	 * Otherwise it replays through a recovery connection with commits retried and rollbacks
	 * required, closes that connection, and on an unsuccessful result logs the error recorded for
	 * each transaction in the result's log before throwing DatabaseConsistencyException.
	 */
	private void recoverTransactions(final Log theLog) throws DatabaseException, DatabaseConsistencyException {
		RecoveryResult aResult;

		try {
			if (Logs.hasRecoverableTransactions(theLog)) {
				LOGGER.debug("Attempting recovery of any incomplete transactions of {}", getName());
			}
			else {
				return;
			}

			DatabaseConnection aConnection = createConnectionForRecovery();

			try {
				aResult = Recovery.initiate()
				                  .withCommitFailurePolicy(CommitFailurePolicy.RetryCommit)
				                  .withRollbackFailurePoliciy(RollbackFailurePolicy.MustRollback)
				                  .recover(theLog, new DatabaseRecoveryContext(aConnection.createRecoveryContext()));

			}
			finally {
				aConnection.close();
			}

			if (!aResult.isSuccess()) {
				LOGGER.debug("Recovery of {} failed.", getName());
				LOGGER.error("Recovery of {} failed, reasons specified for each failure were:", getName());

				for (Log.MasterTx aTx : aResult.getLog()) {
					// Each transaction listed in a failed result is looked up by ID for its
					// recorded error.
					RecoveryError aError = Optionals.require(aResult.getCause(aTx.getId()));

					LOGGER.error(String.format("Recovery of tx %s failed with code %s due to %s.", aTx.getId(), aError.getCode(), aError.getMessage()));
				}

				throw new DatabaseConsistencyException("Database cannot be initialized, state is in-doubt and the recovery process was not successful");
			}

			LOGGER.debug("Recovery of {} successfully completed.", getName());
		}
		finally {
			theLog.close();
		}
	}

	/**
	 * Maps resource ids that start with the reasoner prefix of this database onto a single reasoner resource id
	 * before handing them to the wrapped recovery context.
	 */
	private class DatabaseRecoveryContext implements RecoveryContext {
		/**
		 * Context from the recovery connection that does the real work; every call is forwarded to
		 * it after the ID is mapped.
		 */
		private final RecoveryContext mRecoveryContext;

		/**
		 * UTF-8 of "reasoner" followed by the database name; for a database named db1 this is the
		 * bytes of "reasonerdb1".
		 */
		private final byte[] mReasonerResourcePrefix;
		/**
		 * Prefix followed by "false", e.g. "reasonerdb1false", the single ID every prefixed ID is
		 * mapped onto.
		 */
		private final byte[] mReasonerResourceId;

		private DatabaseRecoveryContext(RecoveryContext theRecoveryContext) {
			mRecoveryContext = theRecoveryContext;

			mReasonerResourcePrefix = Bytes.concat("reasoner".getBytes(Charsets.UTF_8),
			                                       mName.getBytes(Charsets.UTF_8));
			mReasonerResourceId = Bytes.concat(mReasonerResourcePrefix,
			                                   Boolean.FALSE.toString().getBytes(Charsets.UTF_8));
		}

		/**
		 * Returns the input unchanged when it is shorter than the prefix or differs from it in any
		 * byte; otherwise returns the shared canonical ID. For db1, "reasonerdb1true" maps to
		 * "reasonerdb1false" and "index1" stays as it is.
		 */
		private byte[] id(byte[] theByte) {
			if (theByte.length < mReasonerResourcePrefix.length) {
				return theByte;
			}

			for (int i = 0; i < mReasonerResourcePrefix.length; i++) {
				if (theByte[i] != mReasonerResourcePrefix[i]) {
					return theByte;
				}
			}

			return mReasonerResourceId;
		}

		@Override
		public Optional<RollbackFailurePolicy> getRollbackPolicyForResource(byte[] theId) {
			return mRecoveryContext.getRollbackPolicyForResource(id(theId));
		}

		@Override
		public boolean hasResource(byte[] theId) {
			return mRecoveryContext.hasResource(id(theId));
		}

		@Override
		public void join(byte[] theId, Transaction theTransaction) throws
		                                                           RecoveryContextException,
		                                                           IllegalTransactionStateException,
		                                                           FatalException,
		                                                           HeuristicRollbackException {
			mRecoveryContext.join(id(theId), theTransaction);
		}

		@Override
		public void redo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
			mRecoveryContext.redo(id(theId), theChanges);
		}

		@Override
		public void undo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
			mRecoveryContext.undo(id(theId), theChanges);
		}
	}

	@Override
	public void initialize() throws DatabaseException, DatabaseConsistencyException {
		Preconditions.checkState(!initialized, String.format("%s is initialized, cannot re-initialize", getName()));

		LOGGER.debug("Beginning initialization of {}", getName());

		mConnectables = initializeConnectables();
		initializeTransactionManager();

		initialized = true;
	}

	@Override
	public void restore(Backup theBackupSink, PrintStream theStream) throws DatabaseException, DatabaseConsistencyException {
		Preconditions.checkState(!initialized, String.format("%s is initialized, cannot restore", getName()));

		LOGGER.debug("Beginning restore of {}", getName());

		mConnectables = initializeConnectables(theBackupSink, theStream);
		initializeTransactionManager();

		initialized = true;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public Metadata getOptions() {
		Preconditions.checkState(initialized, String.format("%s is has not been initialized, cannot get options", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot get options", getName()));

		return MetaProperties.combine(mIndex.getOptions().immutable(), mOptions.get().immutable());
	}

	@Override
	public OnlineState getState() {
		return mState.get();
	}

	/**
	 * Counts transaction-ID entries too, which does not matter for this non-empty test.
	 */
	private boolean hasOpenConnections() {
		return mOpenConnections.size() > 0;
	}

	@Override
	public int getOpenConnectionCount() {
		Preconditions.checkState(initialized, String.format("%s is has not been initialized, cannot get connection count", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot get connection count", getName()));

		return mOpenConnections.size();
	}

	/**
	 * Checks jobs executing now whose group is this database's name, then in-process optimize or
	 * backup calls.
	 */
	private boolean hasRunningJobs() throws SchedulerException {
		for (JobExecutionContext jec : mScheduler.getCurrentlyExecutingJobs()) {
			if (jec.getJobDetail().getKey().getGroup().equals(getName())) {
				return true;
			}
		}

		return mAdditionalJobs.get() > 0;
	}

	/**
	 * Each wrapper's close() removes its own entries; ConcurrentMap iteration tolerates those
	 * removals, and a wrapper met a second time under its transaction ID returns at once because
	 * its own ID is already gone.
	 */
	private void cleanUpConnections() {
		for (DBConnectionWrapper aOpenConnection : mOpenConnections.values()) {
			aOpenConnection.close();
		}
	}

	@Override
	public void optimize() throws DatabaseException {
		Preconditions.checkState(initialized, String.format("%s is not initialized, cannot optimize", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is closed, cannot optimize", getName()));
		Preconditions.checkState(mState.get() == OnlineState.Online, "You can only optimize an online database.");

		mAdditionalJobs.incrementAndGet();

		try {
			ExecutionGroup<Void, Callable<Void>> grp = ExecutionGroup.concurrent(DrasatorExecutor.get());

			for (Connectable aConnectable : mConnectables) {
				grp.add(new OptimizeConnectable(aConnectable));
			}

			try {
				grp.executeAndWait();
			}
			catch (ExecutionException e) {
				Throwables.propagateIfInstanceOf(e.getCause(), DatabaseException.class);

				throw new DatabaseException(e);
			}
			catch (InterruptedException e) {
				throw new DatabaseException(e);
			}
		}
		catch (Exception e) {
			// Catches the DatabaseExceptions thrown by the inner handlers too, so every failure
			// reaches the caller wrapped once more with the database name.
			throw new DatabaseException(String.format("There was an error while attempting to optimize the database %s.", getName()), e);
		}
		finally {
			mAdditionalJobs.decrementAndGet();
		}
	}

	@Override
	public void close() throws DatabaseException {
		if (mClosed) {
			return;
		}

		mClosed = true;

		cleanUpConnections();

		try {
			if (mTxMgr != null) {
				mTxMgr.close();
			}
		}
		catch (Exception e) {
			LOGGER.warn("Error closing the transaction manager, message was: " + e.getMessage());
		}

		try {
			destroyConnectables(mConnectables);
		}
		finally {
			cleanUpJobs();
		}

		try {
			mIndex.close();
		}
		catch (IndexException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Copies the keys of this database's job group, then interrupts and deletes each one; any
	 * failure is logged and the loop goes on so shutdown is not blocked.
	 */
	private void cleanUpJobs() {
		try {
			List<JobKey> aJobs = Lists.newArrayList(mScheduler.getJobKeys(GroupMatcher.jobGroupEquals(getName())));

			for (JobKey job : aJobs) {
				try {
					mScheduler.interrupt(job);
				}
				catch (UnableToInterruptJobException e) {
					LOGGER.warn("Unable to interrupt running job on shutdown for {}, this job could be in an invalid state", getName());
				}

				try {
					mScheduler.deleteJob(job);
				}
				catch (SchedulerException e) {
					LOGGER.warn("Unable to delete scheduled job on shutdown for {}, this job could be in an invalid state", getName());
				}
			}
		}
		catch (SchedulerException e) {
			LOGGER.warn("Failed to list running or scheduled jobs for {} on shutdown", getName());
		}
	}

	@Override
	public DatabaseConnection openConnection(final ConnectionContext theContext) throws DatabaseException {
		Preconditions.checkState(initialized, String.format("%s is not initialized, cannot open a connection", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot open a connection", getName()));
		Preconditions.checkNotNull(theContext, "Cannot open a connection with a null context");

		Optional<UUID> theTxId = theContext.get(UUID.class);

		if (theTxId.isPresent()) {
			return mOpenConnections.get(theTxId.get());
		}
		else {
			try {
				if (mState.get() != OnlineState.Online) {
					throw new DatabaseException("Cannot open connections. The database is not online.");
				}

				long start = System.currentTimeMillis();

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Opening connection to {}", mName);
				}

				// The connection context should have all the information about the connection
				// the database name, options, etc.  The connectable shouldn't need any other
				// information.
				ConnectionContext aContext = theContext.append("name", getName()).append(TransactionManager.class, mTxMgr);

				ConnectableConnection aConn = connect(aContext);

				// Namespaces and the option values below come from the combined database and index
				// options.
				Iterable<Namespace> aNamespaces = getOptions().get(DatabaseOptions.NAMESPACES);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Connection successfully opened in {}", (System.currentTimeMillis() - start));
				}

                Options aOptions = Options.create();

                // QUERY_ALL_GRAPHS is resolved against mConfiguration as well as the database
                // options.
                boolean aQueryAllGraphs = getOptions().get(DatabaseOptions.QUERY_ALL_GRAPHS, mConfiguration);
                aOptions.set(Plans.QUERY_ALL_GRAPHS, aQueryAllGraphs);
				aOptions.set(Plans.PRESERVE_BNODE_IDS, getOptions().is(DatabaseOptions.PRESERVE_BNODE_IDS));
				aOptions.set(Plans.STRICT_PARSING, getOptions().get(DatabaseOptions.STRICT_PARSING));
				aOptions.set(DrasatorConfiguration.ENABLE_CASCADE, mConfiguration.get(DrasatorConfiguration.ENABLE_CASCADE));
				aOptions.set(DrasatorConfiguration.ENABLE_OFFHEAP, mConfiguration.get(DrasatorConfiguration.ENABLE_OFFHEAP));

				// Every connection shares this database's transaction manager and commit lock.
				DatabaseConnection aDbConn = new DatabaseConnectionImpl(mName, aNamespaces, aConn, mTxMgr, mCommitLock, aOptions);

				// The optional close callback from the caller's context is invoked when the
				// wrapper closes.
				DBConnectionWrapper aConnToReturn = new DBConnectionWrapper(aDbConn, theContext.get(ConnectionClosedCallback.class));

				mOpenConnections.put(aConnToReturn.getID(), aConnToReturn);

				return aConnToReturn;
			}
			catch (Exception e) {
				// A DatabaseException passes through unchanged; anything else is wrapped.
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				throw new DatabaseException(e);
			}
		}
	}

	/**
	 * The first ConnectableIndex is required and connected first; its IndexConnection view is
	 * added to the context so every other component opens on top of it. All connections are
	 * combined into one ConnectableConnectionCollection. On any failure the connections already
	 * opened are closed, with their errors logged, before the exception is rethrown.
	 */
	private ConnectableConnection connect(ConnectionContext theContext) throws DatabaseException {
		ConnectionContext aContext = theContext;

		List<ConnectableConnection> aConns = Lists.newArrayListWithExpectedSize(mConnectables.size());

		try {
			ConnectableIndex aConnectableIndex = null;

			for (Connectable aConnectable : mConnectables) {
				if (aConnectable instanceof ConnectableIndex) {
					aConnectableIndex = (ConnectableIndex) aConnectable;
					break;
				}
			}

			if (aConnectableIndex == null) {
				throw new DatabaseException("RDF index is not available, cannot open connection");
			}

			ConnectableIndexConnection aIdxConn = aConnectableIndex.openConnection(theContext);

			aConns.add(aIdxConn);

			// Fails when the index connection offers no IndexConnection view.
			aContext = aContext.append(IndexConnection.class, Optionals.require(aIdxConn.as(IndexConnection.class), "IndexConnection must be present"));

			for (Connectable aConnectable : mConnectables) {
				// Compared by identity, so only the index picked above is skipped; any other
				// component, including another ConnectableIndex, is connected normally.
				if (aConnectable != aConnectableIndex) {
					aConns.add(aConnectable.openConnection(aContext));
				}
			}

			ConnectableConnection aConn = new ConnectableConnectionCollection(aConns);
			return aConn;
		}
		catch (Exception e) {
			for (ConnectableConnection aOpenConn : aConns) {
				try {
					aOpenConn.close();
				}
				catch (Exception e1) {
					LOGGER.error("There was an ignored error while closing a connectable connection", e1);
				}
			}
			Throwables.propagateIfInstanceOf(e, DatabaseException.class);
			throw new DatabaseException(e);
		}
	}

	/**
	 * Uses its own transaction manager with a no-op log, so replayed work is not logged again and
	 * mTxMgr does not need to exist yet. The connection has no namespaces and default plan options
	 * but shares mCommitLock.
	 */
	private DatabaseConnection createConnectionForRecovery() throws DatabaseException {
		PerThreadTransactionManager aTxMgr = new PerThreadTransactionManager(TxLogs.noOp());

		try {
			ConnectionContext aContext = ConnectionContext.builder()
			                                              .put("name", getName())
			            // the recovery connection is opened without reasoning
			                                              .put("reasoning", false)
			                                              .put(TransactionManager.class, aTxMgr).build();

			ConnectableConnection aConn = connect(aContext);

			return new DatabaseConnectionImpl(mName, Sets.<Namespace>newHashSet(), aConn, aTxMgr, mCommitLock, Plans.defaults());
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DatabaseException.class);
			throw new DatabaseException(e);
		}
	}

	@Override
	public boolean equals(Object theObj) {
		if (this == theObj) {
			return true;
		}

		if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}

		DatabaseImpl aContainer = (DatabaseImpl) theObj;

		return mName.equals(aContainer.mName);
	}

	@Override
	public int hashCode() {
		return mName.hashCode();
	}

	@Override
	public void backup(Backup.BackupSink theBackupSink) throws DatabaseException {
		Preconditions.checkState(initialized, String.format("%s is not initialized, cannot open a connection", getName()));
		Preconditions.checkState(!mClosed, String.format("%s has been closed, cannot open a connection", getName()));

		OnlineState aState = mState.get();

		boolean aIsOnline = aState == OnlineState.Online;
		boolean aIsOffline = aState == OnlineState.Offline;

		Preconditions.checkState(aIsOnline || aIsOffline, String.format("%s is %s, cannot perform backup", getName(), aState));

		mAdditionalJobs.incrementAndGet();

		Iterable<Connectable> aConnectables = null;

		try {
			// an offline database has no connectables, so they are opened just for the backup
			if (aIsOffline) {
				aConnectables = initializeConnectables();
			}
			else {
				aConnectables = mConnectables;
			}

			ExecutionGroup<Void, Callable<Void>> grp = ExecutionGroup.concurrent(DrasatorExecutor.get());

			for (Connectable aConnectable : aConnectables) {
				grp.add(new BackupConnectable(aConnectable, theBackupSink));
			}

			grp.executeAndWait();
		}
		catch (ExecutionException e) {

			// A DatabaseException from a component is rethrown as it is; any other cause is
			// wrapped.
			Throwables.propagateIfInstanceOf(e.getCause(), DatabaseException.class);

			throw new DatabaseException(e);
		}
		catch (InterruptedException e) {
			throw new DatabaseException(e);
		}
		finally {
			if (aIsOffline) {
				destroyConnectablesQuietly(aConnectables);
			}

			mAdditionalJobs.decrementAndGet();
		}
	}

	/**
	 * Called by wrappers after a consistency failure: offline with no wait, flagged hard and not
	 * external. It only acts while Online, and its own failure is logged, not thrown, so the
	 * caller still receives the original exception.
	 */
	private void hardOffline() {
		try {
			if (mState.get() == OnlineState.Online) {
				_offline(0L, TimeUnit.MILLISECONDS, true, false);
			}
		}
		catch (DatabaseException e) {
			LOGGER.error("Failed to hard offline database {} after a fatal transaction failure.", getName(), e);
		}
	}

	/**
	 * Decorates every connection handed out: each use resets an inactivity timer that closes the
	 * connection when it fires, write operations pause it, and the entries in mOpenConnections are
	 * kept in step with the transaction.
	 */
	private final class DBConnectionWrapper extends DelegatingDatabaseConnection implements DatabaseConnection {

		/**
		 * Key in mOpenConnections and part of the timer name.
		 */
		private final UUID mID = UUID.randomUUID();

		private final ConnectionClosedCallback mCloseCallback;

		private final Timer mTimer;

		public DBConnectionWrapper(DatabaseConnection theConn, Optional<ConnectionClosedCallback> theCloseCallback) {
			super(theConn);

			// A null field stands for no callback.
			mCloseCallback = theCloseCallback.orNull();

			// Connection timeout resolved against mConfiguration, in milliseconds.
			final long aTimeoutDuration = mOptions.get().get(DatabaseOptions.CONNECTION_TIMEOUT, mConfiguration).getMillis();

			// The timer, named "<database>-<uuid>", closes this wrapper when it fires.
			mTimer = mTimerManager.newTimer(mName + "-" + mID, aTimeoutDuration, new Runnable() {
				@Override
				public void run() {
					LOGGER.warn("Closing connection to database {} due to inactivity for {}", mName, Durations.readable(aTimeoutDuration));

					close();
				}
			});
		}

		public UUID getID() {
			return mID;
		}

		@Override
		public <T> Optional<T> as(Class<T> theType) {
			used();
			return delegate().as(theType);
		}

		@Override
		public Options getConnectionProperties() {
			used();
			return delegate().getConnectionProperties();
		}

		@Override
		public RecoveryContext createRecoveryContext() {
			used();
			return delegate().createRecoveryContext();
		}

		@Override
		public boolean isOpen() {
			used();
			return delegate().isOpen();
		}

		/**
		 * A consistency failure takes the whole database offline before the exception reaches the
		 * caller.
		 */
		@Override
		public void add(StatementSource theSource) throws DatabaseException, DrasatorSecurityException, DatabaseConsistencyException {
			// suspend the timer while this is executing
			mTimer.pause();
			try {
				used();
				delegate().add(theSource);
			}
			catch (DatabaseConsistencyException e) {
				hardOffline();
				throw e;
			}
			finally {
				// and resume once the operation (inside the try) completes.  This has to be this way
				// so we don't timeout the connection during this op
				mTimer.start();
			}
		}

		@Override
		public void begin(UUID theId) throws DatabaseException, DrasatorSecurityException {
			used();
			delegate().begin(theId);
			mOpenConnections.put(theId, this);
		}

		@Override
		public void begin() throws DatabaseException, DrasatorSecurityException {
			used();
			delegate().begin();
			// The transaction ID is the one the delegate assigned during begin().
			mOpenConnections.put(getTxId(), this);
		}

		@Override
		public void clearAll() throws DatabaseException, DrasatorSecurityException, DatabaseConsistencyException {
			// Paused for the operation and restarted in the finally block, as in add().
			mTimer.pause();
			try {
				delegate().clearAll();
			}
			catch (DatabaseConsistencyException e) {
				hardOffline();
				throw e;
			}
			finally {
				mTimer.start();
			}

		}

		@Override
		public void clearContext(Resource theRes) throws DatabaseException, DrasatorSecurityException, DatabaseConsistencyException {
			// Same pause, restart and hard-offline handling as add().
			mTimer.pause();
			try {
				delegate().clearContext(theRes);
			}
			catch (DatabaseConsistencyException e) {
				hardOffline();
				throw e;
			}
			finally {
				mTimer.start();
			}
		}

		@Override
		public boolean transformsQueryPlans() {
			used();
			return delegate().transformsQueryPlans();
		}

		@Override
		public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
			used();
			delegate().optimize(theOptimizationPipeline);
		}

		@Override
		public void commit() throws DatabaseException, DrasatorSecurityException, DatabaseConsistencyException {
			// Captured before the commit so the transaction-ID entry can be removed whether the
			// commit succeeds or fails.
			UUID aTxId = getTxId();

			mTimer.pause();

			try {
				delegate().commit();
			}
			catch (DatabaseConsistencyException e) {
				hardOffline();
				throw e;
			}
			finally {
				if (aTxId != null) {
					// Only the transaction alias is removed; the connection stays registered under
					// its own ID.
					mOpenConnections.remove(aTxId);
				}
				mTimer.start();
			}
		}

		@Override
		public <T> Query<T> createQuery(ParsedOperation theQuery,
		                                String theQueryStr,
		                                String theBase) throws MalformedQueryException {
			used();
			return delegate().createQuery(theQuery, theQueryStr, theBase);
		}

		@Override
		public IndexQuery<BooleanQueryResult> ask(String theQuery, String theBaseURI) throws MalformedQueryException {
			used();
			return delegate().ask(theQuery, theBaseURI);
		}

		@Override
		public IndexQuery<GraphQueryResult> graph(String theQuery, String theBaseURI) throws MalformedQueryException {
			used();
			return delegate().graph(theQuery, theBaseURI);
		}

		@Override
		public IndexQuery<TupleQueryResult> select(String theQuery, String theBaseURI) throws MalformedQueryException {
			used();
			return delegate().select(theQuery, theBaseURI);
		}

		@Override
		public UpdateQuery update(String theQuery, String theBaseURI) throws MalformedQueryException {
			used();
			return delegate().update(theQuery, theBaseURI);
		}

		@Override
		public String getName() {
			used();
			return delegate().getName();
		}

		@Override
		public Iterable<Namespace> getNamespaces() {
			return delegate().getNamespaces();
		}

		@Override
		public void remove(StatementSource theSource) throws DatabaseException, DrasatorSecurityException, DatabaseConsistencyException {
			// Same pause, restart and hard-offline handling as add().
			mTimer.pause();
			try {
				delegate().remove(theSource);
			}
			catch (DatabaseConsistencyException e) {
				hardOffline();
				throw e;
			}
			finally {
				mTimer.start();
			}
		}

		@Override
		public void rollback() throws DatabaseException, DrasatorSecurityException, DatabaseConsistencyException {
			// Captured first, as in commit(), so the alias is removed on every outcome.
			UUID aTxId = getTxId();
			mTimer.pause();

			try {
				delegate().rollback();
			}
			catch (DatabaseConsistencyException e) {
				hardOffline();
				throw e;
			}
			finally {
				if (aTxId != null) {
					mOpenConnections.remove(aTxId);
				}

				mTimer.start();
			}
		}

		@Override
		public long size() throws DatabaseException, DrasatorSecurityException {
			used();
			return delegate().size();
		}

		@Override
		public void join(Transaction theTransaction) throws
		                                              FatalException,
		                                              HeuristicRollbackException,
		                                              IllegalTransactionStateException,
		                                              ResourceTransactionException {
			used();
			delegate().join(theTransaction);
		}

		@Override
		public StatementSource export(Collection<URI> theContexts) throws DrasatorException {
			used();
			return delegate().export(theContexts);
		}

		/**
		 * Restarts the inactivity countdown.
		 */
		private void used() {
			mTimer.reset();
		}

		@Override
		public void close() {
			if (mOpenConnections.remove(mID) == null) {
				return;
			}

			UUID aTxId = getTxId();

			if (aTxId != null) {
				mOpenConnections.remove(aTxId);
			}

			try {
				delegate().close();
			}
			catch (DatabaseException e) {
				LOGGER.debug("There was an unexpected error closing the connection to database " + mName, e);
			}
			catch (DatabaseConsistencyException e) {
				LOGGER.error("There was a failure while closing a connection to the database resulting in a consistency exception, database " + mName + " will go offline.", e);
				hardOffline();
			}
			finally {
				mTimer.cancel();
				if (mCloseCallback != null) {
					mCloseCallback.connectionClosed(this);
				}
			}
		}
	}
}
