/*
 * Manages one named database's lifecycle: it builds connectables from the injected factories,
 * initializes them concurrently and builds a transaction manager that replays the on-disk log when
 * transactions are durable. It then moves between online and offline under a read-write lock.
 * Connections open only while online, under the read lock; each chains an index connection into
 * the other connectables' connections and is tracked in an expiring cache whose removal listener
 * closes it. Offline, optimize and backup take the write lock, so they wait for in-flight opens
 * and block new ones. Either initialize or restore must run once before most other public
 * operations. Consistency failures from connections force the database offline.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Optionals;
import com.selrobex.common.base.Options;
import com.selrobex.common.io.Files2;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.event.DatabaseOfflineEvent;
import com.selrobex.drasator.db.event.DatabaseOnlineEvent;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.impl.PerThreadTransactionManager;
import com.selrobex.tx.api.logging.IncompleteLogException;
import com.selrobex.tx.api.logging.LogicalLog;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogReader;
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
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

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

/**
 * <p>Default implementation of a {@link Database}.</p>
 */
public final class DatabaseImpl implements Database {

	/**
	 * A logger
	 */
	private static Logger LOGGER = LoggerFactory.getLogger(DatabaseImpl.class);

	/**
	 * The name of the database
	 */
	private final String mName;

	/**
	 * The state of the online status of the database
	 */
	private Database.OnlineState mState;

	/**
	 * A bus for events related to the database
	 */
	private final EventBus mEventBus;

	/**
	 * The options of the database
	 */
	private final ConnectableMetadata mOptions;

	/**
	 * If the database has been initialized or not
	 */
	private boolean initialized = false;

	/**
	 * The connectables which are active and hold the main resources of the database
	 */
	private ImmutableList<Connectable> mConnectables = ImmutableList.of();

	/**
	 * The transaction manager used to manage all transactions related to the database
	 */
	private PerThreadTransactionManager mTxMgr;

	/**
	 * A list of the types of connectables which can increase the functionality of the database
	 */
	private final ImmutableList<ConnectableFactory> mConnectableFactories;

	/**
	 * A lock to hold during critical section <bold>ONLY</bold>.
	 */
	private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

	/**
	 * The cache of open connections to the database.
	 */
	private final Cache<DBConnectionWrapper, DatabaseConnection> mOpenConnections;

	/**
	 * The job scheduler
	 */
	private final Scheduler mScheduler;

	/**
	 * The factory for transaction statuses
	 */
	private TransactionStatusFactory mTransactionStatusFactory;

	/**
	 * Whether the database has been closed
	 */
	private boolean mClosed = false;

	/**
	 * The server configuration
	 */
	private final DrasatorConfiguration mConfiguration;

	/**
	 * The master index of the database
	 */
	private final Index mIndex;

	/**
	 * Shared services are injected while the options and index are assisted per-database
	 * arguments. The name option is mandatory. The online option only sets the starting state,
	 * because nothing is opened until initialize or restore runs.
	 */
	@Inject
	public DatabaseImpl(final Set<ConnectableFactory> theConnectableFactories,
	                    final Scheduler theScheduler,
	                    final DrasatorConfiguration theConfiguration,
	                    final TransactionStatusFactory theTransactionStatusFactory,
	                    @Assisted final ConnectableMetadata theDbOptions,
	                    @Assisted final Index theIndex) {
		Preconditions.checkArgument(theDbOptions.get().contains(DatabaseOptions.NAME), "Database name must be specified");

		mOptions = theDbOptions;
		mIndex = theIndex;
		mName = theDbOptions.get(DatabaseOptions.NAME);
		mScheduler = theScheduler;
		mConnectableFactories = ImmutableList.copyOf(theConnectableFactories);
		mTransactionStatusFactory = theTransactionStatusFactory;

		// When the ONLINE option does not report true the state starts as Offline, and initialize
		// later closes again what it opened.
		mState = theDbOptions.get().is(DatabaseOptions.ONLINE) ? Database.OnlineState.Online : Database.OnlineState.Offline;

		mEventBus = new EventBus();
		mConfiguration = theConfiguration;

		// Connections expire once untouched for the configured number of milliseconds. Every
		// removal, whether by expiry, invalidate or invalidateAll, passes through the listener,
		// which closes the underlying connection. The concurrency level is twice the processor
		// count, for example 16 on an eight-core machine.
		mOpenConnections = CacheBuilder.newBuilder()
		                      .concurrencyLevel(Runtime.getRuntime().availableProcessors() * 2)
		                      .expireAfterAccess(theConfiguration.get(DrasatorConfiguration.DATABASE_CONNECTION_AUTO_TIMEOUT_MS),
		                                         TimeUnit.MILLISECONDS)
		                      .removalListener(new RemovalListener<DBConnectionWrapper, DatabaseConnection>() {
					                      @Override
					                      public void onRemoval(RemovalNotification<DBConnectionWrapper, DatabaseConnection> theNotification) {
						                      // Close is only called when the notification carries
						                      // a connection value.
						                      if (theNotification != null && theNotification.getValue() != null) {
							                      try {
								                      theNotification.getValue().close();
							                      }
							                      catch (DatabaseException e) {
								                      // An ordinary close failure is only logged at debug
								                      // level, so eviction carries on and the database
								                      // stays up.
								                      LOGGER.debug("There was an unexpected error closing the connection", e);
							                      }
							                      catch (DatabaseConsistencyException e) {
								                      LOGGER.error("There was a failure while closing a connection to the database resulting in a consistency exception, database " + mName + " will go offline.", e);
								                      // A consistency failure while closing forces the
								                      // database offline. hardOffline acts only in the
								                      // Online state, so a removal fired by
								                      // cleanUpConnections during an offline already in
								                      // progress does not start a second one.
								                      hardOffline();
							                      }
						                      }
					                      }
				                      })
		                      .build();
	}

	/**
	 * Creates all the relevant connectables for the database, restoring them from the backup if one is given.
	 *
	 * @return      The created connectables of the database
	 * @throws DatabaseException
	 */
	private ImmutableList<Connectable> createConnectables(Backup theBackupSink, PrintStream theStream) throws DatabaseException {
		// Each factory may return an absent Optional, so the result can hold fewer entries than
		// there are factories, kept in factory order. Without a backup each factory creates
		// afresh; with one, each restores from it and prints progress. Any factory exception is
		// wrapped in DatabaseException.
		try {
			ImmutableList.Builder<Connectable> aBuilder = ImmutableList.builder();

			// A null stream is replaced by one that discards output, so factories can always print
			// to it.
			PrintStream aStream = theStream != null ? theStream : new PrintStream(ByteStreams.nullOutputStream());

			for (final ConnectableFactory aConnectableFactory : mConnectableFactories) {
				Optional<? extends Connectable> aOptional = (theBackupSink == null ? aConnectableFactory.create(mOptions, mIndex) : aConnectableFactory.restore(mOptions, mIndex, theBackupSink, aStream));

				if (aOptional.isPresent()) {
					aBuilder.add(aOptional.get());
				}
			}

			return aBuilder.build();
		}
		catch (final Exception e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Offline the database; if any connections are open the method will close them; all running jobs will be allowed to finish.  If they have not all
	 * finished before the timeout the jobs will be shut down.  The database can be onlined again.  No new connections or jobs can be rerun or created
	 * while the database is offline.
	 *
	 * @param theTime   The timeout before connections & jobs are forcefully terminated.
	 * @param theUnit   The unit of the timeout.
	 * @throws DatabaseException
	 */
	@Override
	public void offline(long theTime, TimeUnit theUnit) throws DatabaseException {
		// Normal offline: the offline event is posted with the hard flag false.
		_offline(theTime, theUnit, false);
	}

	/**
	 * Shared by offline and hardOffline. The state checks run before the write lock is taken.
	 * While held, the lock blocks openConnection, optimize and backup until the database is
	 * Offline. Whatever fails, the outer finally leaves no connectables, state Offline, the
	 * offline event posted and the lock released.
	 */
	private void _offline(final long theTime, final TimeUnit theUnit, final boolean theHardOffline) throws DatabaseException {
		Preconditions.checkState(initialized, String.format("%s is has not been initialized, cannot offline", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot offline", getName()));

		// A negative timeout is rejected. Zero, as hardOffline passes, skips both waiting loops at
		// once.
		if (theTime < 0) {
			LOGGER.error("Timeout must be equal or greater than 0");
			throw new DatabaseException("Timeout must be equal or greater than 0");
		}

		Preconditions.checkState(mState == Database.OnlineState.Online, "You can only offline a database which is online.");

		mLock.writeLock().lock();

		// GoingOffline is seen by hardOffline, which only acts on Online, so a consistency failure
		// raised during this offline does not start another.
		mState = Database.OnlineState.GoingOffline;

		try {
			final Stopwatch aStopwatch = Stopwatch.createStarted();

			// Both waits share one stopwatch, so the timeout bounds their sum. With a 10 second
			// timeout and jobs done after 4 seconds, open connections get about 6 more. Each check
			// sleeps 500 ms, so the wait can exceed the timeout by up to one sleep.
			while (hasRunningJobs() && theTime > aStopwatch.elapsed(theUnit)) {
				Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
			}

			while (hasOpenConnections() && theTime > aStopwatch.elapsed(theUnit)) {
				Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
			}

			// Connections are invalidated, jobs interrupted and deleted, and the transaction
			// manager closed even if closing a connectable throws.
			try {
				destroyConnectables(mConnectables);
			}
			finally {
				cleanUpConnections();
	
				cleanUpJobs();

				mTxMgr.close();
			}
		}
		catch (final SchedulerException e) {
			LOGGER.error("There was a problem offlining the DB", e);
			throw new DatabaseException(e);
		}
		finally {
			mConnectables = ImmutableList.of();
			mState = Database.OnlineState.Offline;
			mEventBus.post(new DatabaseOfflineEvent(getName(), theHardOffline));
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void online() throws DatabaseException, DatabaseConsistencyException {
		Preconditions.checkState(initialized, String.format("%s is has not been initialized, cannot online", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot online", getName()));
		Preconditions.checkState(mState == Database.OnlineState.Offline, "You can only online a database which is offline.");

		// Records success so the finally block can undo partial work. On any failure the
		// connectables are closed quietly and the state returns to Offline without an online
		// event.
		boolean aOnline = false;
		try {
			mLock.writeLock().lock();

			mState = Database.OnlineState.ComingOnline;
			// Connectables must be in place before the transaction manager, because recovery opens
			// its connection through connect(), which reads mConnectables.
			mConnectables = initializeConnectables();
			initializeTransactionManager();
			mState = Database.OnlineState.Online;
			aOnline = true;
			mEventBus.post(new DatabaseOnlineEvent(getName()));
		}
		finally {
			if (!aOnline) {
				destroyConnectablesQuietly(mConnectables);
				mConnectables = ImmutableList.of();
				mState = Database.OnlineState.Offline;
			}
			mLock.writeLock().unlock();
		}
	}

	@Override
	public void register(final Object theObject) {
		Preconditions.checkState(initialized, String.format("%s is has not been initialized, cannot register listener", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot register listener", getName()));

		// Registered listeners receive the DatabaseOnlineEvent and DatabaseOfflineEvent posted by
		// online and _offline.
		mEventBus.register(theObject);
	}

	/**
	 * Adapts a connectable's initialize to a Callable, so an ExecutionGroup can run all
	 * connectables concurrently. A null connectable is skipped.
	 */
	private static final class InitConnectable implements Callable<Void> {

		private final Connectable mConnectable;

		private InitConnectable(final Connectable theConnectable) {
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
	 * The same adapter for optimize, used only by optimize() on the temporary connectables it
	 * creates.
	 */
	private static final class OptimizeConnectable implements Callable<Void> {

		private final Connectable mConnectable;

		private OptimizeConnectable(final Connectable theConnectable) {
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
	 * The same adapter for close, used by destroyConnectables.
	 */
	private static final class CloseConnectable implements Callable<Void> {

		private final Connectable mConnectable;

		private CloseConnectable(final Connectable theConnectable) {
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
	 * The same adapter for backup. All tasks of one backup write to the same sink concurrently.
	 */
	private static final class BackupConnectable implements Callable<Void> {

		private final Connectable mConnectable;

		private final Backup.BackupSink mSink;

		private BackupConnectable(final Connectable theConnectable, final Backup.BackupSink theBackupSink) {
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

	/**
	 * Set the database options.  Returns {@code true} if the options have changed, {@code false} otherwise.
	 *
	 * @param theOptions    The new options to set
	 * @return              {@code true} if any option differed from the current options
	 */
	@Override
	public boolean setOptions(final Metadata theOptions) throws DatabaseException {
		Preconditions.checkState(initialized, String.format("%s is has not been initialized, cannot set options", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot set options", getName()));

		// Each given property is compared with the index's current value by Objects.equal, so two
		// nulls count as equal. For example, given a=1,b=2 while the index has a=1,b=3, the result
		// is true and all of theOptions goes to updateMetadata, not just b. Empty metadata yields
		// false with no update, and mOptions is never changed.
		boolean aUpdated = false;
		Iterator<MetaProperty<Object>> aIter = theOptions.iterator();
		while (aIter.hasNext()) {
			MetaProperty<?> aProperty = aIter.next();

			if (!Objects.equal(theOptions.get(aProperty), mIndex.getOptions().get(aProperty))) {
				aUpdated = true;
			}
		}

		if (aUpdated) {
			try {
				mIndex.updateMetadata(theOptions);
			}
			catch (IndexException e) {
				throw new DatabaseException("There was an error while updating the index metadata.", e);
			}
		}

		return aUpdated;
	}

	/**
	 * Plain creation path, with no backup and no progress stream.
	 */
	private ImmutableList<Connectable> initializeConnectables() throws DatabaseException {
		return initializeConnectables(null, null);
	}

	/**
	 * Creates the connectables, then runs every initialize concurrently and waits for all of them.
	 * If any task fails or the wait is interrupted, all connectables created here are closed
	 * quietly. A DatabaseException cause is rethrown as is and anything else is wrapped.
	 */
	private ImmutableList<Connectable> initializeConnectables(Backup theBackupSink, PrintStream theStream) throws DatabaseException {
		ImmutableList<Connectable> aConnectables = createConnectables(theBackupSink, theStream);

		final ExecutionGroup grp = ExecutionGroup.concurrent(DrasatorExecutor.get());
		for (final Connectable aConnectable : aConnectables) {
			grp.add(new InitConnectable(aConnectable));
		}

		try {
			grp.executeAndWait();
		}
		catch (final ExecutionException e) {
			destroyConnectablesQuietly(aConnectables);
			Throwables.propagateIfInstanceOf(e.getCause(), DatabaseException.class);
			throw new DatabaseException(e);
		}
		catch (final InterruptedException e) {
			destroyConnectablesQuietly(aConnectables);
			throw new DatabaseException(e);
		}

		return aConnectables;
	}

	/**
	 * Destroy all relevant connectables.
	 *
	 * @param theConnectables   The connectables to destroy.
	 * @throws DatabaseException
	 */
	private void destroyConnectables(final Iterable<Connectable> theConnectables) throws DatabaseException {
		// Closes all given connectables concurrently and waits. A failure is always wrapped in a
		// new DatabaseException, even when its cause already is one.
		final ExecutionGroup grp = ExecutionGroup.concurrent(DrasatorExecutor.get());
		for (final Connectable aConnectable : theConnectables) {
			grp.add(new CloseConnectable(aConnectable));
		}

		try {
			grp.executeAndWait();
		}
		catch (final ExecutionException e) {
			throw new DatabaseException(e);
		}
		catch (final InterruptedException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Just like {@link #destroyConnectables} but just log if it has an error and continue.
	 *
	 * @param theConnectables  The connectables to destroy
	 */
	private void destroyConnectablesQuietly(final Iterable<Connectable> theConnectables) {
		// Used on cleanup paths, where a close failure must not hide the error or result already
		// in progress.
		try {
			destroyConnectables(theConnectables);
		}
		catch (final Exception e) {
			LOGGER.error("There was an ignored error while destroying the connectables", e);
		}
	}

	/**
	 * Initialize the transaction manager which handles all transactions with the database.
	 *
	 * @throws com.selrobex.drasator.db.DatabaseException
	 */
	private void initializeTransactionManager() throws DatabaseException, DatabaseConsistencyException {
		// Durable databases keep their log at <name>.log in the index HOME directory. Otherwise a
		// no-op log is used and no recovery is attempted.
		if (mOptions.get().is(DatabaseOptions.TRANSACTIONS_DURABLE)) {
			File aLogFile = new File(mIndex.getOptions().get(IndexOptions.HOME), mName + ".log");

			// With no log file there is nothing to recover, so recovery is skipped and a new log
			// is created below.
			if (aLogFile.exists()) {
				LogicalLog aLog;
				try {
					final LogicalLog.Builder aLogBuilder = LogicalLog.builder();
					new DiskTxLogReader().read(Files.asByteSource(aLogFile), aLogBuilder);
					aLog = aLogBuilder.build();
				}
				catch (IOException e) {
					// check the marker byte for the obsolete log format; such a log is copied aside and ignored
					try {
						// Only the first byte is inspected. If it is the obsolete-format marker,
						// the file is copied to <name>.log.old and startup continues with an empty
						// log. Any other first byte, or an IO failure during the check, aborts
						// with the original read error.
						FileInputStream aStream = new FileInputStream(aLogFile);
						byte aByte;
						try {
							aByte = (byte) aStream.read();
						}
						finally {
							aStream.close();
						}

						if (aByte != 0x05) {
							throw new DatabaseException("There was an error while reading the transaction log, cannot initialize database", e);
						}

						File aFile = new File(mIndex.getOptions().get(IndexOptions.HOME), mName + ".log.old");

						Files.copy(aLogFile, aFile);
						LOGGER.warn(String.format("The transaction log for %s appears to use an obsolete format and cannot be parsed; this file has been copied to %s.  If the database was previously shut down without error, this can safely be ignored.  If you believe this to be an error, save this that file and contact Drasator support.", mName, aFile));
						try {
							// Building from an empty builder gives a log with no recoverable
							// transactions, so the recovery block below is skipped.
							aLog = LogicalLog.builder().build();
						}
						catch (IncompleteLogException e1) {
							throw new AssertionError(); // this should not actually be possible.
						}
					}
					catch (IOException e1) {
						throw new DatabaseException("There was an error while reading the transaction log, cannot initialize database", e);
					}
				}
				catch (IncompleteLogException e) {
					// An incomplete log aborts startup, since whether its transactions completed
					// cannot be determined.
					throw new DatabaseException("The transaction log appears to be incomplete, recovery status cannot be determined, cannot initialize database", e);
				}

				if (aLog.hasRecoverableTransactions()) {
					LOGGER.debug("Attempting recovery of any incomplete transactions of {}", getName());
					// Recovery uses its own connection and transaction manager, backed by a no-op
					// log, so replay does not append to the log being read.
					DatabaseConnection aConnection = createConnectionForRecovery();

					RecoveryResult aResult;
					try {
						// Failed commits are retried and rollbacks must succeed. The connection is
						// closed in the finally whatever the outcome.
						aResult = Recovery.initiate()
						                        .withCommitFailurePolicy(CommitFailurePolicy.RetryCommit)
						                        .withRollbackFailurePoliciy(RollbackFailurePolicy.MustRollback)
						                        .recover(aLog, new DatabaseRecoveryContext(aConnection.createRecoveryContext()));
					}
					finally {
						aConnection.close();
					}

					if (!aResult.isSuccess()) {
						LOGGER.debug("Recovery of {} failed.", getName());
						LOGGER.error("Recovery of {} failed, reasons specified for each failure were:", getName());

						// On failure every recoverable transaction is logged with its error code
						// and message. The DatabaseConsistencyException then makes initialize,
						// restore or online fail.
						for (final LogicalLog.MasterTx aTx : aLog.getRecoverableTransactions()) {
							final RecoveryError aError = Optionals.require(aResult.getCause(aTx.getId()));

							LOGGER.error(String.format("Recovery of tx %s failed with code %s due to %s.", aTx.getId(), aError.getCode(), aError.getMessage()));
						}

						throw new DatabaseConsistencyException("Database cannot be initialized, state is in-doubt and the recovery process was not successful");
					}
					else {
						LOGGER.debug("Recovery of {} successfully completed.", getName());
					}
				}
			}

			try {
				// Rotation is off unless the configuration sets rotate.old.tx.logs. When on, the
				// existing file is rotated before a new log is opened at the same path.
				if (mConfiguration.getPropertyAsBoolean("rotate.old.tx.logs", false)) {
					Files2.rotate(aLogFile);
				}
			}
			catch (IOException e) {
				throw new DatabaseException("Failed to rotate old log file", e);
			}

			try {
				// The writer uses protobuf format V1 and a 1024 × 1024 = 1,048,576 byte buffer. A
				// new manager is built on every initialize, restore and online.
				mTxMgr = new PerThreadTransactionManager(TxLogs.buildDiskLog()
				                                               .format(ProtobufLogFormat.V1)
				                                               .bufferSize(1024 * 1024)
				                                               .build(new File(mIndex.getOptions().get(IndexOptions.HOME), mName + ".log")), mTransactionStatusFactory);
			}
			catch (IOException e) {
				throw new DatabaseException("Unable to open transaction log for writing", e);
			}
		}
		else {
			mTxMgr = new PerThreadTransactionManager(TxLogs.noOp(), mTransactionStatusFactory);
		}
	}

	/**
	 * An implementation of a recovery context which delegates to the connection created by the Database for when it must recover.
	 */
	private class DatabaseRecoveryContext implements RecoveryContext {

		private final RecoveryContext mRecoveryContext;

		private final byte[] mReasonerResourcePrefix;

		private final byte[] mReasonerResourceId;

		/**
		 * The recovery connection is opened with ReasoningType.NONE. This context points every
		 * logged resource id that starts with the UTF-8 bytes of "reasoner" followed by the
		 * database name at the one id made of that prefix plus the NONE type's string.
		 */
		private DatabaseRecoveryContext(final RecoveryContext theRecoveryContext) {
			mRecoveryContext = theRecoveryContext;

			mReasonerResourcePrefix = Bytes.concat("reasoner".getBytes(Charsets.UTF_8), mName.getBytes(Charsets.UTF_8));

			mReasonerResourceId = Bytes.concat(mReasonerResourcePrefix, ReasoningType.NONE.toString().getBytes(Charsets.UTF_8));
		}

		/**
		 * A byte-wise prefix test. Ids shorter than the prefix, or differing within it, pass
		 * through unchanged. Any id beginning with the prefix maps to the fixed id whatever
		 * follows. For database db, both reasonerdbX and reasonerdb become reasonerdb plus NONE's
		 * string, while reasonX stays as it is.
		 */
		private byte[] id(final byte[] theByte) {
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
		public Optional<RollbackFailurePolicy> getRollbackPolicyForResource(final byte[] theId) {
			// Every delegating method applies the same mapping, so policy lookups, joins, redo and
			// undo all reach the same resource.
			return mRecoveryContext.getRollbackPolicyForResource(id(theId));
		}

		@Override
		public boolean hasResource(final byte[] theId) {
			return mRecoveryContext.hasResource(id(theId));
		}

		@Override
		public void join(final byte[] theId, final Transaction theTransaction) throws RecoveryContextException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
			mRecoveryContext.join(id(theId), theTransaction);
		}

		@Override
		public void redo(final byte[] theId, final Iterable<TransactionData> theChanges) throws RecoveryContextException {
			mRecoveryContext.redo(id(theId), theChanges);
		}

		@Override
		public void undo(final byte[] theId, final Iterable<TransactionData> theChanges) throws RecoveryContextException {
			mRecoveryContext.undo(id(theId), theChanges);
		}
	}

	/**
	 * Initializes, by opening, the database.
	 *
	 * @throws com.selrobex.drasator.db.DatabaseException
	 */
	@Override
    public void initialize() throws DatabaseException, DatabaseConsistencyException {
		// Connectables and the transaction manager are opened even for an offline database, so log
		// recovery always runs at startup. An offline database is then closed again. If any step
		// throws, initialized stays false.
		Preconditions.checkState(!initialized, String.format("%s is initialized, cannot re-initialize", getName()));
		LOGGER.debug("Beginning initialization of {}", getName());

		mConnectables = initializeConnectables();
		
		initializeTransactionManager();

		// An offline database holds nothing open; online() opens everything again.
		if (mState == Database.OnlineState.Offline) {
			try {
				destroyConnectables(mConnectables);
			}
			finally {
				mConnectables = ImmutableList.of();
				// The transaction manager is closed even if closing the connectables throws.
				mTxMgr.close();
			}
		}

		initialized = true;
	}

	/**
	 * Create a new database from the supplied backup source and a print stream for verbose messages.
	 *
	 * @param theBackupSink		 The backup source
	 * @param theStream			 The information on the restore progress
	 * @throws DatabaseException
	 */
	@Override
	public void restore(final Backup theBackupSink, PrintStream theStream) throws DatabaseException, DatabaseConsistencyException {
		// Builds the connectables from the backup instead of creating them afresh, then sets up
		// the transaction manager as initialize does. Unlike initialize, it leaves them open
		// whatever the starting state.
		Preconditions.checkState(!initialized, String.format("%s is initialized, cannot restore", getName()));
		LOGGER.debug("Beginning restore of {}", getName());

		mConnectables = initializeConnectables(theBackupSink, theStream);

		initializeTransactionManager();

		initialized = true;
	}

	/**
	 * Returns the name of the database.
	 *
	 * @return  The name of the database
	 */
	@Override
	public String getName() {
		return mName;
	}

	/**
	 * Returns the options of the database.
	 *
	 * @return  The options of the database
	 */
	@Override
	public Metadata getOptions() {
		// Returns the index's options, not those given to the constructor, which is why setOptions
		// updates the index.
		Preconditions.checkState(initialized, String.format("%s is has not been initialized, cannot get options", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot get options", getName()));

		return mIndex.getOptions().immutable();
	}

	/**
	 * Returns the state of the database.
	 *
	 * @return  The state of the database
	 */
	@Override
	public Database.OnlineState getState() {
		// Read without the lock, so callers may observe the transitional GoingOffline or
		// ComingOnline states.
		return mState;
	}

	/**
	 * Returns {@code true} if there are any open connections.
	 *
	 * @return      {@code true} if there are open connections, {@code false} otherwise.
	 */
	private boolean hasOpenConnections() {
		// Counts cache entries. Guava's size may include entries that have expired but not yet
		// been cleaned up.
		return mOpenConnections.size() > 0;
	}

	/**
	 * Return the number of connections open.
	 *
	 * @return  The number of open connections
	 */
	@Override
	public int getOpenConnectionCount() {
		Preconditions.checkState(initialized, String.format("%s is has not been initialized, cannot get connection count", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot get connection count", getName()));

		// The cache reports a long size, narrowed here to int.
		return (int) mOpenConnections.size();
	}

	/**
	 * Returns {@code true} if there are any running SchedulerJobs of the database.
	 *
	 * @return  {@code true} if there are running SchedulerJobs for the database, {@code false} otherwise.
	 * @throws org.quartz.SchedulerException
	 */
	private boolean hasRunningJobs() throws SchedulerException {
		// Jobs belong to this database when their Quartz job group equals the database name. Only
		// currently executing jobs count, not scheduled ones.
		for (JobExecutionContext jec : mScheduler.getCurrentlyExecutingJobs()) {
			if (jec.getJobDetail().getKey().getGroup().equals(getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Destroy all open connections.
	 */
	private void cleanUpConnections() {
		// Each invalidated entry goes through the removal listener, which closes its connection.
		mOpenConnections.invalidateAll();
	}

	/**
	 * Optimizes the database.  The database must be offline.
	 *
	 * @throws DatabaseException
	 */
	@Override
	public void optimize() throws DatabaseException {
		Preconditions.checkState(initialized, String.format("%s is not initialized, cannot optimize", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is closed, cannot optimize", getName()));

		ImmutableList<Connectable> aConnectables = ImmutableList.of();

		mLock.writeLock().lock();

		try {
			// The check sits inside the try, so calling this on a database that is not offline
			// yields a DatabaseException wrapping the IllegalStateException. The temporary
			// connectables are created here under the write lock, so the database cannot come
			// online meanwhile.
			Preconditions.checkState(mState == OnlineState.Offline, "You can only optimize a database which is offline.");

			aConnectables = initializeConnectables();

			final ExecutionGroup grp = ExecutionGroup.concurrent(DrasatorExecutor.get());
			for (final Connectable aConnectable : aConnectables) {
				grp.add(new OptimizeConnectable(aConnectable));
			}

			try {
				grp.executeAndWait();
			}
			catch (final ExecutionException e) {
				Throwables.propagateIfInstanceOf(e.getCause(), DatabaseException.class);
				throw new DatabaseException(e);
			}
			catch (final InterruptedException e) {
				throw new DatabaseException(e);
			}
		}
		catch (final Exception e) {
			throw new DatabaseException(String.format("There was an error while attempting to optimize the database %s.", getName()), e);
		}
		finally {
			// Also runs when creation failed. The list is then still empty, and
			// initializeConnectables has already closed its own connectables.
			destroyConnectablesQuietly(aConnectables);
			mLock.writeLock().unlock();
		}
	}

	/**
	 * Close and clean up database connectables, connects, jobs etc.
	 *
	 * @throws com.selrobex.drasator.db.DatabaseException
	 */
	@Override
	public void close() throws DatabaseException {
		// Repeated calls return at once. Open connections are closed through the cache, then the
		// transaction manager, with errors only logged, then the connectables. Jobs are cleaned up
		// and the index closed even if a connectable fails to close.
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

			try {
				mIndex.close();
			}
			catch (IndexException e) {
				throw new DatabaseException(e);
			}
		}
	}

	/**
	 * Clean up all jobs which might be running or scheduled.
	 */
	private void cleanUpJobs() {
		try {
			// The job keys are copied into a list first. Every job in the database's group,
			// whether running or only scheduled, is interrupted and then deleted. A failure is
			// logged and the next job is still handled.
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

	/**
	 * Opens and returns a {@link com.selrobex.drasator.db.DatabaseConnection}.  This entails all connectables who require connections making connections.
	 *
	 * @param theContext   The context which will be used by the connection
	 * @return              The connection constructed by the opening of the connection
	 * @throws DatabaseException
	 */
	@Override
	public DatabaseConnection openConnection(final ConnectionContext theContext) throws DatabaseException {
		Preconditions.checkState(initialized, String.format("%s is not initialized, cannot open a connection", getName()));
        Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot open a connection", getName()));

		Preconditions.checkNotNull(theContext, "Cannot open a connection with a null context");

		try {
			// The read lock lets many opens run together while excluding offline, optimize and
			// backup. Because the state is checked only after the lock is held, a concurrent
			// offline has either finished, which gives the error below, or not yet started.
			mLock.readLock().lock();

			if (mState != OnlineState.Online) {
				throw new DatabaseException("Cannot open connections. The database is not online.");
			}

			final long start = System.currentTimeMillis();

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Opening connection to {}", mName);
			}

			// The context gives the connectables the database name and this database's transaction
			// manager.
			final ConnectionContext aContext = theContext.append("name", getName()).append(TransactionManager.class, mTxMgr);
			final ConnectableConnection aConn = connect(aContext);
			final Iterable<Namespace> aNamespaces = mOptions.get().get(DatabaseOptions.NAMESPACES);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Connection successfully opened in {}", (System.currentTimeMillis() - start));
			}

			DatabaseConnection aDbConn = new DatabaseConnectionImpl(mName, aNamespaces, aConn, mTxMgr, mLock.writeLock());

			// The caller gets the wrapper, which is also the cache key, while the real connection
			// is the cache value. Expiry or the wrapper's close therefore closes the real
			// connection through the removal listener.
			final DBConnectionWrapper aConnToReturn = new DBConnectionWrapper(aDbConn);

			mOpenConnections.put(aConnToReturn, aDbConn);

			return aConnToReturn;
		}
		catch (final Exception e) {
			// A DatabaseException, including the not-online one above, is rethrown unchanged. Any
			// other exception is wrapped.
			Throwables.propagateIfInstanceOf(e, DatabaseException.class);
			throw new DatabaseException(e);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	/**
	 * Open a connection to each of the connectables.  The index connection is made first so that the other connectables
	 * can access it through the context.
	 *
	 * @param theContext   The context with which each connectable will have access to
	 * @return             The connectable connection to write to
	 * @throws DatabaseException
	 */
	private ConnectableConnection connect(final ConnectionContext theContext) throws DatabaseException {
		// Only the first ConnectableIndex among the connectables is used. Without one, no
		// connection can be made.
		ConnectionContext aContext = theContext;

		final List<ConnectableConnection> aConns = Lists.newArrayListWithExpectedSize(mConnectables.size());
		try {
			ConnectableIndex aConnectableIndex = null;
			for (final Connectable aConnectable : mConnectables) {
				if (aConnectable instanceof ConnectableIndex) {
					aConnectableIndex = (ConnectableIndex) aConnectable;
					break;
				}
			}

			if (aConnectableIndex == null) {
				throw new DatabaseException("RDF index is not available, cannot open connection");
			}

			// The index connection is opened with the context as given. The other connectables
			// receive a context extended with its IndexConnection view, which must be present.
			final ConnectableIndexConnection aIdxConn = aConnectableIndex.openConnection(theContext);
			aConns.add(aIdxConn);

			// then make the other connections
			aContext = aContext.append(IndexConnection.class, Optionals.require(aIdxConn.as(IndexConnection.class), "IndexConnection must be present"));

			for (final Connectable aConnectable : mConnectables) {
				if (aConnectable != aConnectableIndex) {
					aConns.add(aConnectable.openConnection(aContext));
				}
			}

			// The index connection comes first in the collection, followed by the others in
			// connectable order.
			return new ConnectableConnectionCollection(aConns);
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, DatabaseException.class);
			throw new DatabaseException(e);
		}
	}

	/**
	 * Create a connection to the database to recover after a potential crash.  This open the connection to all the
	 * connectables and returns it.
	 *
	 * @return  The connection to the database
	 * @throws DatabaseException
	 */
	private DatabaseConnection createConnectionForRecovery() throws DatabaseException {
		// Uses a separate manager with a no-op log, built without the status factory, because
		// mTxMgr is not built yet when recovery runs. The context fixes ReasoningType.NONE, and
		// the connection has no namespaces. mConnectables must already be initialized.
		PerThreadTransactionManager aTxMgr = new PerThreadTransactionManager(TxLogs.noOp());

		try {
			final ConnectionContext aContext = ConnectionContext.builder().put("name", getName())
			                                                    .put(ReasoningType.class, ReasoningType.NONE)
			                                                    .put(TransactionManager.class, aTxMgr)
			                                                    .build();
			final ConnectableConnection aConn = connect(aContext);

			return new DatabaseConnectionImpl(mName, Sets.<Namespace>newHashSet(), aConn, aTxMgr, mLock.writeLock());
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, DatabaseException.class);
			throw new DatabaseException(e);
		}
	}

	/**
	 * Database objects are considered equal if and only if their names are equal.
	 *
	 * @param theObj	The object to test for equality
	 * @return 			True if the object is equal to this object, false otherwise
	 */
	@Override
    public boolean equals(final Object theObj) {
        // Equality and hashCode use only the name, so two instances for the same database name are
        // interchangeable in sets and maps.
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

	/**
	 * Writes a copy of all the necessary files to a backup sink.  A new database can be created from these.
	 *
	 * @param theBackupSink        The backup sink or source from which to retrieve and write data.
	 * @throws DatabaseException   If there was an error
	 */
	@Override
	public void backup(final Backup.BackupSink theBackupSink) throws DatabaseException {

		Preconditions.checkState(initialized, String.format("%s is not initialized, cannot open a connection", getName()));
		Preconditions.checkState(!mClosed, String.format("%s is has been closed, cannot open a connection", getName()));

		mLock.writeLock().lock();

		// The write lock keeps connections from opening and offline from starting while the backup
		// runs. Online databases back up their live connectables, which stay open. Offline ones
		// use temporary connectables that the finally block destroys.
		boolean aIsOnline = (mState == OnlineState.Online);
		Iterable<Connectable> aConnectables = ImmutableList.of();
		try {
			if (!aIsOnline) {
				aConnectables = initializeConnectables();
			}
			else {
				aConnectables = mConnectables;
			}

			final ExecutionGroup grp = ExecutionGroup.concurrent(DrasatorExecutor.get());
			for (final Connectable aConnectable : aConnectables) {
				grp.add(new BackupConnectable(aConnectable, theBackupSink));
			}

			grp.executeAndWait();
		}
		catch(final ExecutionException e) {
			// A DatabaseException raised by a connectable's backup is rethrown as is.
			Throwables.propagateIfInstanceOf(e.getCause(), DatabaseException.class);
			throw new DatabaseException(e);
		}
		catch(final InterruptedException e){
			throw new DatabaseException(e);
		}
		finally {
			if (!aIsOnline) {
				destroyConnectablesQuietly(aConnectables);
			}
			mLock.writeLock().unlock();
		}
	}

	/**
	 * Forced offline with zero timeout, used after a consistency failure. It skips both waits and
	 * posts the offline event with the hard flag set. Its own failure is logged rather than
	 * thrown, so the caller's handling of the original error continues.
	 */
	private void hardOffline() {
		try {
			if (mState == OnlineState.Online) {
				_offline(0, TimeUnit.MILLISECONDS, true);
			}
		}
		catch (DatabaseException e) {
			LOGGER.error("Failed to hard offline database {} after a fatal transaction failure.", getName(), e);
		}
	}

	/**
	 * Wraps each returned connection so most calls refresh its cache entry. A consistency failure
	 * in add, clearAll, clearContext, commit, remove or rollback takes the whole database offline
	 * before the exception reaches the caller.
	 */
	private final class DBConnectionWrapper extends DelegatingDatabaseConnection implements DatabaseConnection {

		private DBConnectionWrapper(final DatabaseConnection theConn) {
			super(theConn);
		}

		@Override
		public <T> Optional<T> as(final Class<T> theType) {
			used();
			return getConnection().as(theType);
		}

		@Override
		public Options getConnectionProperties() {
			used();
			return getConnection().getConnectionProperties();
		}

		@Override
		public RecoveryContext createRecoveryContext() {
			used();
			return getConnection().createRecoveryContext();
		}

		@Override
		public boolean isOpen() {
			used();
			return getConnection().isOpen();
		}

		@Override
		public void add(final StatementSource theSource) throws DatabaseException,
		                                                        DrasatorSecurityException,
		                                                        DatabaseConsistencyException {
			try {
				used();
				getConnection().add(theSource);
			}
			catch (DatabaseConsistencyException e) {
				// Going offline also invalidates every cached connection, this one included, so
				// the caller's connection is closed as well.
				hardOffline();
				throw e;
			}
		}

		@Override
		public void begin(final UUID theId) throws DatabaseException,
		                                           DrasatorSecurityException {
			used();
			getConnection().begin(theId);
		}

		@Override
		public void begin() throws DatabaseException, DrasatorSecurityException {
			used();
			getConnection().begin();
		}

		@Override
		public void clearAll() throws DatabaseException,
		                              DrasatorSecurityException,
		                              DatabaseConsistencyException {
			try {
				used();
				getConnection().clearAll();
			}
			catch (DatabaseConsistencyException e) {
				hardOffline();
				throw e;
			}
		}

		@Override
		public void clearContext(final Resource theRes) throws DatabaseException,
		                                                       DrasatorSecurityException,
		                                                       DatabaseConsistencyException {
			try {
				used();
				getConnection().clearContext(theRes);
			}
			catch (DatabaseConsistencyException e) {
				hardOffline();
				throw e;
			}
		}

		@Override
		public void close() {
			// Closing removes the cache entry instead of closing the delegate directly, and the
			// removal listener closes the real connection. cleanUp runs pending cache maintenance
			// now rather than at a later access.
			mOpenConnections.invalidate(this);
			mOpenConnections.cleanUp();
		}

		@Override
		public boolean supportsCaching() {
			used();
			return getConnection().supportsCaching();
		}

		@Override
		public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
			used();
			getConnection().optimize(theOptimizationPipeline);
		}

		@Override
		public void commit() throws DatabaseException, DrasatorSecurityException, DatabaseConsistencyException {
			try {
				used();
				// A consistency error on commit takes the database offline, which also closes this
				// connection through the cache.
				getConnection().commit();
			}
			catch (DatabaseConsistencyException e) {
				hardOffline();
				throw e;
			}
		}

		@Override
		public <T> Query<T> createQuery(final ParsedOperation theQuery,
		                                final String theQueryStr,
		                                final String theBase) throws MalformedQueryException {
			used();
			return getConnection().createQuery(theQuery, theQueryStr, theBase);
		}

		@Override
		public IndexQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQueryException {
			used();
			return getConnection().ask(theQuery, theBaseURI);
		}

		@Override
		public IndexQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQueryException {
			used();
			return getConnection().graph(theQuery, theBaseURI);
		}

		@Override
		public IndexQuery<TupleQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQueryException {
			used();
			return getConnection().select(theQuery, theBaseURI);
		}

		@Override
		public UpdateQuery update(final String theQuery, final String theBaseURI) throws MalformedQueryException {
			used();
			return getConnection().update(theQuery, theBaseURI);
		}

		@Override
		public String getName() {
			used();
			return getConnection().getName();
		}

		@Override
		public Iterable<Namespace> getNamespaces() throws DatabaseException,
		                                                  DrasatorSecurityException {
			return getConnection().getNamespaces();
		}

		@Override
		public void remove(final StatementSource theSource) throws DatabaseException,
		                                                           DrasatorSecurityException,
		                                                           DatabaseConsistencyException {
			try {
				used();
				getConnection().remove(theSource);
			}
			catch (DatabaseConsistencyException e) {
				hardOffline();
				throw e;
			}
		}

		@Override
		public void rollback() throws DatabaseException, DrasatorSecurityException, DatabaseConsistencyException {
			try {
				used();
				getConnection().rollback();
			}
			catch (DatabaseConsistencyException e) {
				hardOffline();
				throw e;
			}
		}

		@Override
		public UUID getTxId() {
			used();
			return getConnection().getTxId();
		}

		@Override
		public long size() throws DatabaseException, DrasatorSecurityException {
			used();
			return getConnection().size();
		}

		@Override
		public void join(final Transaction theTransaction) throws FatalException,
		                                                          HeuristicRollbackException,
		                                                          IllegalTransactionStateException,
		                                                          ResourceTransactionException {
			used();
			getConnection().join(theTransaction);
		}

		@Override
		public StatementSource export(final Collection<URI> theContexts) {
			used();
			return getConnection().export(theContexts);
		}

		/**
		 * Touches the cache entry so the connection does not expire while in use.
		 */
		private void used() {
			// For expireAfterAccess, getIfPresent counts as an access and resets the idle timer. A
			// connection that has already been evicted is not added back.
			mOpenConnections.getIfPresent(this);
		}

	}
}
