/*
 * Owns one named database: brings it up, takes it online and offline, repairs, optimizes, backs it
 * up, closes it, and opens connections to it. State moves through an AtomicReference:
 * Offline→ComingOnline→Online on online(), Online→GoingOffline→Offline on offline, and
 * Offline→Disabled→Offline during repair. initialize or restore must run once before most other
 * calls, and close ends the instance. Each connection is built from the connectables by connect(),
 * wrapped in a DatabaseConnectionImpl, optionally metered, then wrapped in DBConnectionWrapper.
 * The wrapper registers itself in mOpenConnections and mOpenTransactions, drives an inactivity
 * timer, and calls hardOffline when a write or transaction step reports a consistency failure.
 */
package com.selrobex.drasator.db;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.SizeRotationStrategy;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.ImmutableTxInfo;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.TxStatus;
import com.selrobex.drasator.db.event.DatabaseConnectionEvent;
import com.selrobex.drasator.db.event.DatabaseOfflineEvent;
import com.selrobex.drasator.db.event.DatabaseOnlineEvent;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.pack.replication.PackModule;
import com.selrobex.drasator.index.AggregateIndexes;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.index.statistics.SelectivityStatisticsOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.DelegatingUpdateQuery;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.search.SearchIndexOptions;
import com.selrobex.drasator.search.SearchOptions;
import com.selrobex.drasator.security.SecurityOptions;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.server.InvalidDatabaseStateException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.timeout.QuartzTimerManager;
import com.selrobex.drasator.util.timeout.Timer;
import com.selrobex.drasator.util.timeout.TimerManager;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.impl.PerThreadTransactionManager;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;
import com.google.common.base.Joiner;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.drasator.common.metrics.BackUpdatingGaugeSet;
import com.drasator.common.metrics.Metrics;
import com.drasator.common.metrics.NativeMetrics;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;

import java.io.File;
import java.nio.file.Path;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.io.IoBuilder;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static java.lang.String.format;

/**
 * The main database class. Contains the lifecycle methods for initialization and destruction of the database and the main instance
 * for opening connections via {@link #openConnection(ConnectionContext)}.
 */
public final class DatabaseImpl implements Database {

	/**
	 * The logger instance
	 */
	private static Logger LOGGER = LoggerFactory.getLogger(DatabaseImpl.class);

	/**
	 * The RDF(+equality) index that this manages.
	 */
	private final Index mIndex;

	/**
	 * The database name.
	 */
	private final String mName;

	/**
	 * Used only by checkAndVerify, to open a read transaction for looking up the native database
	 * during construction; that transaction is rolled back before the constructor continues.
	 */
	private final TransactionOracle mTransactionOracle;

	/**
	 * Looks up the native database by name inside a Txn, both for the statistics gauges and for
	 * the validity check at construction; a null result means no native database exists under this
	 * name.
	 */
	private final NativeStorageKernel mNativeStorageKernel;
	/**
	 * Repairs the index at construction, and serves verify() and drop(); none of these go through
	 * the connectables.
	 */
	private final IndexIO mIndexIO;

	/**
	 * The factory to create the transaction subsystem.
	 */
	private TransactionStatusFactory mTransactionStatusFactory;

	/**
	 * The transaction log
	 */
	private TxLog mTxLog;
	/**
	 * Rebuilt by initializeTransactionManager on each initialize, restore and online, with a no-op
	 * log of its own; the disk log is kept separately in mTxLog and handed to connections.
	 */
	private PerThreadTransactionManager mTxMgr;

	/**
	 * The options for this database.
	 */
	private final ConnectableMetadata mOptions;

	/**
	 * The event bus
	 */
	private final EventBus mEventBus;

	/**
	 * Open connections map.
	 */
	private final ConcurrentMap<UUID, DBConnectionWrapper> mOpenConnections;
	/**
	 * Holds the IDs of connections that have an active transaction. Each of these IDs is also a
	 * key in mOpenConnections, mapped to the wrapper that owns the transaction, so that a later
	 * openConnection or getTransactions can find that wrapper.
	 */
	private final Set<UUID> mOpenTransactions;

	/**
	 * Creates the inactivity timers of the connections.
	 */
	private final TimerManager mTimerManager;

	/** database status */
	private AtomicReference<ConnectableState> mState;

	/**
	 * The quartz scheduler for background jobs.
	 */
	private final Scheduler mScheduler;
	/** used for any background jobs (optimize, backup) which may be running */
	private final AtomicInteger mAdditionalJobs = new AtomicInteger(0);

	/** whether or not the database has been initialized */
	private boolean initialized = false;

	/** The list of the connectables. */
	private ImmutableList<Connectable> mConnectables = ImmutableList.of();

	/**
	 * Copied once from the injected set; createConnectables consults the factories in this order,
	 * so mConnectables keeps the same order and connect opens the non-index connectables in it.
	 */
	private final ImmutableList<ConnectableFactory> mConnectableFactories;

	/** Service Registry */
	private final ServiceRegistry mServiceRegistry;

	/** closed */
	private boolean mClosed = false;

	/** The drasator configuration */
	private final DrasatorConfiguration mConfiguration;

	/**
	 * A single lock object handed to every DatabaseConnectionImpl opened by this database, so all
	 * its connections share it.
	 */
	private final ReentrantLock mCommitLock = new ReentrantLock();

	/**
	 * Always present with one permit; openConnection gives it to connections only when the
	 * isolation option is not SNAPSHOT, and gives Optional.empty() otherwise.
	 */
	private final Optional<Semaphore> mTxLock;

	/**
	 * Holds this database's counters, timers, gauges and the transaction-size histogram; close
	 * removes every name under the database prefix from it.
	 */
	private final MetricRegistry mMetricRegistry;

	/**
	 * Set to true while an optimize runs; optimize uses compareAndSet on it, so a second
	 * concurrent call fails at once instead of waiting.
	 */
	private final AtomicBoolean mOptimizeBarrier = new AtomicBoolean(false);

    /**
     * Updated after each successful commit through DBConnectionWrapper with the sum of added and
     * removed statements.
     */
    private final Histogram mTxSizeHistogram;

    /**
     * The name option is required. The initial state comes from the ONLINE option, but the
     * connectables only come into use once initialize runs. Metrics are registered next, and a
     * failure there is only logged. The index is checked last, and possibly repaired, so mIndex
     * can be a different instance from theIndex. Example: with ONLINE false, the state starts as
     * Offline, and initialize will build and then close the transaction resources.
     */
    @Inject
	public DatabaseImpl(Set<ConnectableFactory> theConnectableFactories,
	                    Scheduler theScheduler,
	                    DrasatorConfiguration theConfiguration,
	                    TransactionStatusFactory theTransactionStatusFactory,
                        ServiceRegistry theServiceRegistry,
                        MetricRegistry theMetricRegistry,
                        TransactionOracle theTransactionOracle,
                        NativeStorageKernel theNativeStorageKernel,
                        IndexIO theIndexIO,
                        @Assisted ConnectableMetadata theDbOptions,
	                    @Assisted Index theIndex) {
        mIndexIO = theIndexIO;
        // Fails with IllegalArgumentException before any other option is read, because mName and
        // every metric name depend on the name.
        checkArgument(theDbOptions.get().contains(DatabaseOptions.NAME), "Database name must be specified");
		mOptions = theDbOptions;
		mName = theDbOptions.get(DatabaseOptions.NAME);
		mScheduler = theScheduler;
		mConnectableFactories = ImmutableList.copyOf(theConnectableFactories);
		mTransactionStatusFactory = theTransactionStatusFactory;
		// Only Online or Offline can be an initial state; the transitional states are set later by
		// online, offline and repair.
		mState = new AtomicReference<>(theDbOptions.get().is(DatabaseOptions.ONLINE) ? ConnectableStates.Online : ConnectableStates.Offline);
		// A private bus, so only objects passed to register() receive the online, offline and
		// connection-count events; Guava's EventBus delivers them on the posting thread.
		mEventBus = new EventBus();
		mConfiguration = theConfiguration;
		// Inactivity timers run on the same Quartz scheduler as the background jobs whose group is
		// named after this database.
		mTimerManager = new QuartzTimerManager(mScheduler);
		mOpenConnections = Maps.newConcurrentMap();
		mOpenTransactions = Sets.newConcurrentHashSet();
        // Built with a single permit; the same Optional instance is reused by every non-snapshot
        // connection.
        mTxLock = Optional.of(new Semaphore(1));
        mServiceRegistry = theServiceRegistry;
        mMetricRegistry = theMetricRegistry;
        mTransactionOracle = theTransactionOracle;
        mNativeStorageKernel = theNativeStorageKernel;

        // MetricRegistry.counter and timer return an existing metric or create it, so calling them
        // here makes the per-database metrics exist, at zero, before the first connection;
        // MonitoredDbConnection later fetches the counters and timer by name.
        theMetricRegistry.counter(Metrics.Naming.Database.openConnections(mName));
        theMetricRegistry.counter(Metrics.Naming.Database.openTransactions(mName));

        theMetricRegistry.counter(Metrics.Naming.Database.runningQueries(mName));

        theMetricRegistry.timer(Metrics.Naming.Database.queries(mName));
        theMetricRegistry.timer(Metrics.Naming.Database.txTimer(mName));

        mTxSizeHistogram = theMetricRegistry.histogram(Metrics.Naming.Database.txSize(mName));

		// Gauge registration in Dropwizard fails on a name that is already registered, for example
		// when a second instance with the same database name is built; this block only logs a
		// warning in that case, so construction still proceeds.
		try {
            // Both gauges are lambdas that are evaluated at each report, so they show the current
            // state and index size rather than values captured at construction.
            Gauge<String> aStateGauge = () -> mState.get().toString();
            theMetricRegistry.register(Metrics.Naming.Database.state(mName), aStateGauge);
            Gauge<Long> aSizeGauge = theIndex::size;
            theMetricRegistry.register(Metrics.Naming.Database.size(mName), aSizeGauge);

            // Reads the native statistics under a Txn built directly, without mTransactionOracle,
            // so there is nothing to commit or roll back afterwards. It returns null when the
            // native database does not exist, and wraps an IOException in the unchecked
            // DrasatorException.
            final Supplier<NativeDatabaseStatistics> aReloader = () -> {
                final Txn aTxn = new TxnImpl(1, -1, IsolationLevel.READ_UNCOMMITTED, Txn.State.ACTIVE, false);
                    try {
                        final NativeDatabase nativeDb = mNativeStorageKernel.getDatabase(mName, aTxn);
                        if (nativeDb == null) return null;

                        final NativeDatabaseStatistics aNativeStats = nativeDb.statistics();
                        if (LOGGER.isDebugEnabled()) {
                            // The guard avoids joining the whole statistics map into a string when
                            // debug logging is off.
                            LOGGER.debug("Native statistics:\n{}", Joiner.on("\n")
                                    .withKeyValueSeparator("=")
                                    .join(aNativeStats.getAllStatistics()));
                        }
                        return aNativeStats;
                    } catch (IOException theE1) {
                        throw new DrasatorException(theE1);
                    }

            };

            // The reporting-interval option, in milliseconds, becomes the builder's timeout, and
            // aReloader supplies fresh statistics; every gauge added below is built from this one
            // builder.
            BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> nativeStatsBuilder =
                    new BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics>()
                            .setTimeout(theDbOptions.get(DatabaseOptions.NATIVE_METRICS_REPORTING_INTERVAL).getMillis(), TimeUnit.MILLISECONDS)
                            .reloadWith(aReloader);

            // report total native metrics
			NativeMetrics.totalNativeMetrics(mName, nativeStatsBuilder);

			//Report ternary metrics by general index type
			NativeMetrics.takeNativeMetrics(mName, "ternary", nativeStatsBuilder, NativeDatabaseStatistics.IndexType::isTernary);
            // Dictionary and value index statistics are reported under separate names, each
            // selected by an exact IndexType match.
            NativeMetrics.addNativeMetrics(mName, "dictionary.dict", nativeStatsBuilder, theIndexType -> theIndexType == NativeDatabaseStatistics.IndexType.DICTIONARY);
            NativeMetrics.addNativeMetrics(mName, "dictionary.value", nativeStatsBuilder, theIndexType -> theIndexType == NativeDatabaseStatistics.IndexType.VALUES);

            // report binary metrics by binary index type
            if (theDbOptions.get(IndexOptions.INDEXES_AGGREGATE) == AggregateIndexes.Context) {
                // With Context aggregation only the context index group is reported; binary and
                // unary groups are reported only when aggregation is On, and any other setting
                // adds none of the three.
                NativeMetrics.addNativeMetrics(mName, "context", nativeStatsBuilder, theIndexType -> theIndexType.equals(NativeDatabaseStatistics.IndexType.CONTEXT));
            } else if (theDbOptions.get(IndexOptions.INDEXES_AGGREGATE) == AggregateIndexes.On) {
                NativeMetrics.addNativeMetrics(mName, "binary", nativeStatsBuilder, NativeDatabaseStatistics.IndexType::isBinary);
                NativeMetrics.addNativeMetrics(mName, "unary", nativeStatsBuilder, NativeDatabaseStatistics.IndexType::isUnary);
                NativeMetrics.addNativeMetrics(mName, "context", nativeStatsBuilder, theIndexType -> theIndexType.equals(NativeDatabaseStatistics.IndexType.CONTEXT));
            }

            // report equality metrics, if equality is off
			if (theDbOptions.get(DatabaseOptions.EQUALITY_REASONING) != EqualityReasoningLevel.ON) {
                // Equality index statistics are added only when equality reasoning is not ON,
                // following the comment above.
                NativeMetrics.addNativeMetrics(mName, "equality", nativeStatsBuilder, NativeDatabaseStatistics.IndexType::isEquality);
			}

			// report stats metrics
			NativeMetrics.addNativeMetrics(mName, "stats", nativeStatsBuilder, NativeDatabaseStatistics.IndexType::isStatistics);

			// Must come after all add calls, since only the metrics already added to the builder
			// are registered.
			theMetricRegistry.registerAll(nativeStatsBuilder.build());
		}
		catch (Exception e) {
			// Covers the state gauge and every native gauge; construction goes on without
			// whichever of them failed to register.
			LOGGER.warn("Cannot register the database state metric", e);
		}

        // Runs after the metrics so that the state gauge exists even if repair fails; a failed
        // check or repair ends construction with no instance returned.
        try {
            mIndex = checkAndVerify(theIndexIO, theIndex);
        } catch (IOException | IndexException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Opens a transaction through the oracle and looks up the native database. With no native
     * database, the given index is used as it is. A database flagged invalid is repaired through
     * IndexIO, with the repair output sent to a log print stream, and then flagged valid; if
     * repair gives no usable index, an IndexException is thrown. The transaction is rolled back in
     * finally on every path.
     */
    private Index checkAndVerify(IndexIO theIndexIO, Index theIndex) throws IOException, IndexException {
        Txn aTxn = null;
	    try {
            aTxn = mTransactionOracle.beginTransaction(false);
            final NativeDatabase aNativeDatabase = mNativeStorageKernel.getDatabase(mName, aTxn);

            // No native database under this name means there is nothing to validate, so the index
            // passes through unchanged.
            if (aNativeDatabase == null) return theIndex;

            if (!aNativeDatabase.isDatabaseValid()) {
                // IoBuilder turns the ConnectableIndex logger into a PrintStream, so the repair's
                // progress lines end up in the log rather than on the console.
                Index aRepairedIndex = theIndexIO.repairIndex(theIndex, IoBuilder.forLogger(ConnectableIndex.class).buildPrintStream());

                if (aRepairedIndex != mIndex) {
                    // Clearing the invalid flag means the next construction of this database skips
                    // repair.
                    aNativeDatabase.setDatabaseValid(true);
                    return aRepairedIndex;
                }

                throw new IndexException("Can't repair index");
            }

            return theIndex;
        } finally {
            // aTxn is still null only when beginTransaction itself threw; in every other case the
            // read transaction is rolled back, including after an early return.
            if (aTxn != null) mTransactionOracle.rollback(aTxn);
        }

    }

    /**
	 * Create all the wrapped connectables for the given database, restoring them from the backup if one is given.
	 *
	 * @throws DatabaseException
	 */
	private ImmutableList<Connectable> createConnectables(Backup theBackupSink) throws DatabaseException {
		// Each factory either creates a new connectable or restores one from the backup, writing
		// restore progress to System.out. A factory returning empty contributes nothing, and the
		// result keeps factory order. The connectables are not initialized here.
		try {
			ImmutableList.Builder<Connectable> aBuilder = ImmutableList.builder();

			for (ConnectableFactory aConnectableFactory : mConnectableFactories) {
				Optional<? extends Connectable> aOptional;

				// A null backup selects fresh creation for every factory; a non-null one selects
				// restore for every factory.
				if (theBackupSink == null) {
					aOptional = aConnectableFactory.create(mOptions, mIndex);
				}
				else {
					aOptional = aConnectableFactory.restore(mOptions, mIndex, theBackupSink, System.out);
				}

				if (aOptional.isPresent()) {
					aBuilder.add(aOptional.get());
				}
			}

			return aBuilder.build();
		}
		catch (Exception e) {
            // ObsoleteConnectableException passes through unchanged so callers can tell it apart;
            // every other failure becomes a DatabaseException.
            Throwables.propagateIfInstanceOf(e, ObsoleteConnectableException.class);
            throw new DatabaseException(e);
		}
    }

    @Override
	public void offline(long theTime, TimeUnit theUnit, boolean theHardOffline) throws DatabaseException {
		// The public path marks the offline as external; hardOffline calls _offline with false.
		_offline(theTime, theUnit, theHardOffline, true);
	}

	/**
	 * Rejects a negative wait, then moves Online to GoingOffline by compareAndSet, so only one
	 * caller proceeds and openConnection starts refusing new connections. It waits first for jobs
	 * and then for connections, on one shared stopwatch, and then closes everything. The finally
	 * block always leaves the database Offline with no connectables and posts the event, even when
	 * closing fails.
	 */
	private void _offline(long theTime, TimeUnit theUnit, boolean theHardOffline, boolean theIsExternal) throws DatabaseException {
		checkState(initialized, "%s is has not been initialized, cannot offline", getName());
		checkState(!mClosed, "%s is has been closed, cannot offline", getName());

		// Checked before the state change, so a negative time leaves the state untouched.
		if (theTime < 0) {
			LOGGER.error("Timeout must be equal or greater than 0");
			throw new DatabaseException("Timeout must be equal or greater than 0");
		}

		// Any state other than Online fails here, for example Offline or ComingOnline, and the
		// state stays as it was because the try block has not been entered.
		if (!mState.compareAndSet(ConnectableStates.Online, ConnectableStates.GoingOffline)) {
			throw new InvalidDatabaseStateException(format("Cannot offline. The database is %s.", mState));
		}

		try {
			// give a chance for the queries to complete, stop in time isn't exceeded or
			// no queries are running
			Stopwatch aStopwatch = Stopwatch.createStarted();
			// Polls every 500 ms. With theTime 0, the first elapsed check already satisfies 0 <=
			// elapsed, so the loop exits at once.
			while (hasRunningJobs()) {
				if (theTime <= aStopwatch.elapsed(theUnit)) {
					break;
				}

				Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
			}

			// give a chance for the connections to complete with their transactions,
			// transactions are not rolled back
			while (hasOpenConnections()) {
				// The budget is shared with the job loop: with theTime 10 seconds and jobs that
				// finish after 4 seconds, the connections get about 6 more seconds. Connections
				// still open after that are closed below regardless.
				if (theTime <= aStopwatch.elapsed(theUnit)) {
					break;
				}

				Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
			}

            // cleanUpJobs and every open connection wrapper go to closeTransactionsAnd, which also
            // closes the connectables, the transaction manager and the log.
            closeTransactionsAnd(Iterables.concat(ImmutableList.<AutoCloseable>of(this::cleanUpJobs), mOpenConnections.values()));
        }
        catch (SchedulerException e) {
            LOGGER.error("There was a problem offlining the DB", e);
            throw new DatabaseException(e);
        }
        finally {
            // Emptied even if closing failed, so connect cannot use connectables that were partly
            // closed.
            mConnectables = ImmutableList.of();
            mState.set(ConnectableStates.Offline);
            // theHardOffline tells listeners whether the wait was skipped, and theIsExternal
            // whether the offline was requested through the public method.
            mEventBus.post(new DatabaseOfflineEvent(getName(), theHardOffline, theIsExternal));
        }
    }

    @Override
    public void online() throws DatabaseException, DatabaseConsistencyException {
        checkState(initialized, "%s is has not been initialized, cannot online", getName());
        checkState(!mClosed, "%s is has been closed, cannot online", getName());

        // The compareAndSet allows only a single caller to bring an Offline database up; any other
        // state, including Disabled during a repair, falls to the exception below.
        if (mState.compareAndSet(ConnectableStates.Offline, ConnectableStates.ComingOnline)) {
            // Connectables are built before the transaction manager, in the same order as
            // initialize. A failed setup leaves the database Offline, as a failed repair does.
            try {
                mConnectables = initializeConnectables();
                initializeTransactionManager();
            }
            catch (Throwable e) {
                // Closes whatever list mConnectables holds at this point: the new list if the
                // transaction manager failed, or the empty list left by offline if building the
                // connectables failed.
                destroyConnectablesQuietly(mConnectables);
                mConnectables = ImmutableList.of();
                mState.set(ConnectableStates.Offline);
                // Precise rethrow lets the Throwable pass on with its original type, so callers
                // see the DatabaseException or DatabaseConsistencyException that was raised.
                throw e;
            }
            mState.set(ConnectableStates.Online);
            // Posted only after both setup steps succeeded and the state is Online.
            mEventBus.post(new DatabaseOnlineEvent(getName()));
		}
		else {
			throw new InvalidDatabaseStateException(format("Cannot online. The database is %s.", mState));
		}
	}

    @Override
	public void register(Object theObject) {
		// Listeners can be added only between initialize and close; Guava routes each posted event
		// to the listener's subscriber methods.
		checkState(initialized, "%s is has not been initialized, cannot register listener", getName());
		checkState(!mClosed, "%s is has been closed, cannot register listener", getName());
		mEventBus.register(theObject);
	}

	@Override
	public boolean setOptions(Metadata theMetadata) throws DatabaseException {
		checkState(initialized, "%s is has not been initialized, cannot set options", getName());
		checkState(!mClosed, "%s is has been closed, cannot set options", getName());

		boolean updated = false;

        Iterator<MetaProperty<Object>> aIter = theMetadata.iterator();

        Metadata aDbMetadata = Metadata.create();
        Metadata aIndexMetadata = Metadata.create();

        // check to see if any options actually changed
        while (aIter.hasNext()) {
            MetaProperty<Object> aMetaProperty = aIter.next();
            if (aMetaProperty.isIndex()) {
                aIndexMetadata.set(aMetaProperty, theMetadata.get(aMetaProperty));
            }
            else {
                aDbMetadata.set(aMetaProperty, theMetadata.get(aMetaProperty));
            }

            // Index properties are compared with the index's options and all others with the
            // database options; Objects.equals also covers null values.
            if (!Objects.equals(theMetadata.get(aMetaProperty),
                                (aMetaProperty.isIndex() ? mIndex.getOptions() : mOptions.get()).get(aMetaProperty))) {
                updated = true;
            }
        }

        if (updated) {
            try {
                mIndex.updateMetadata(aIndexMetadata);
                mOptions.setAll(aDbMetadata);
            } catch (IndexException e) {
                throw new DatabaseException("There was an error while updating the index metadata.", e);
            } catch (DrasatorException e) {
                throw new DatabaseException("There was an error while updating the database metadata.", e);
            }
        }

		// false means no value differed, and nothing was written.
		return updated;
	}

    /**
     * Creates and initializes the connectables.
     * @throws DatabaseException
     */
    private ImmutableList<Connectable> initializeConnectables() throws DatabaseException {
        return initializeConnectables(null);
    }

    /**
     * Creates and initializes the connectables, restoring them from the backup if one is given.
     * @throws DatabaseException
     */
    private ImmutableList<Connectable> initializeConnectables(Backup theBackupSink) throws DatabaseException {

        ImmutableList<Connectable> aConnectables = createConnectables(theBackupSink);
        try {
            aConnectables.parallelStream().forEach(Streams.uncheckedConsumer(Connectable::initialize));
            return aConnectables;
        } catch (Throwable e) {
            destroyConnectablesQuietly(aConnectables);
            // uncheckedConsumer wraps checked exceptions so the lambda compiles; unwrapping
            // restores the exception that the connectable threw.
            e = Streams.UncheckedException.unwrap(e);
            Throwables.propagateIfInstanceOf(e.getCause(), DatabaseException.class);
            throw new DatabaseException(e);
        }
    }

    /**
     * Used on failure and cleanup paths: close errors are logged rather than thrown, so the
     * exception already being raised is not replaced.
     */
    private void destroyConnectablesQuietly(Collection<Connectable> theConnectables) {
        try {
            AutoCloser.close(theConnectables);
        } catch (Exception e) {
            LOGGER.error("There was an ignored error while destroying the connectables", e);
        }
    }
    /**
     * Initialize the supporting transaction infrastructure and logs
     *
     * @throws DatabaseException
     * @throws DatabaseConsistencyException
     */
    private void initializeTransactionManager() throws DatabaseException, DatabaseConsistencyException {
        mTxMgr = new PerThreadTransactionManager(TxLogs.noOp(), mTransactionStatusFactory);

        if (!mOptions.get().is(DatabaseOptions.TRANSACTION_LOGGING)) {
            // Cleared so that a log from an earlier online cannot be reused; openConnection and
            // close both skip a null log.
            mTxLog = null;
            return;
        }

        File aLogLocation = mIndex.getLocation().resolve("logs").toFile();

        // mkdirs returns false on failure, so the error is raised only when the directory is
        // missing and cannot be created.
        if (!(aLogLocation.exists() || aLogLocation.mkdirs())) {
            throw new DatabaseException("Could not create the database logs.");
        }

        try {
            // configure log rotation
            final FileRotationStrategy aRotationStrategy = new SizeRotationStrategy(Memory.fromReadable(mOptions.get(DatabaseOptions.TRANSACTION_LOGGING_ROTATION_SIZE)));

            // The file path comes from getTransactionLogFile, so the writer and any reader of that
            // method agree on the location.
            mTxLog = TxLogs.buildDiskLog()
                    .format(DefaultLogFormat.V1)
                    .rotationStrategy(aRotationStrategy)
                    .preserveOldLogOnRotation(!mOptions.get(DatabaseOptions.TRANSACTION_LOGGING_ROTATION_REMOVE))
                    .bufferSize(64 * 1024) // 64K
                    .build(getTransactionLogFile());
        } catch (IOException e) {
            throw new DatabaseException("Unable to open transaction log for writing", e);
        }
    }

    @Override
    public void initialize() throws DatabaseException, DatabaseConsistencyException {

        checkState(!initialized, "%s is initialized, cannot re-initialize", getName());

        LOGGER.debug("Beginning initialization of {}", getName());

        mConnectables = initializeConnectables();

        initializeTransactionManager();

        if (mState.get() == ConnectableStates.Offline) {
            try {
                // With no extra resources, this closes only the connectables, the transaction
                // manager and the log; the finally block empties the list even when closing
                // throws.
                closeTransactionsAnd(ImmutableList.of());
            }
            finally {
                mConnectables = ImmutableList.of();
            }
        }

        initialized = true;
    }

    /**
     * Closes the connectables, the given resources, the transaction manager and the transaction log, in that order.
     * Everything is closed even if one resource fails, and the first failure is reported as a DatabaseException.
     */
    private void closeTransactionsAnd(final Iterable<? extends AutoCloseable> theResources) {
        // The log and the manager are registered first, then the given resources, then each
        // connectable. Since the method declares no throws, DatabaseException must be unchecked,
        // and the first close failure reaches the caller as one.
        AutoCloser closer = AutoCloser.create();
        closer.register(mTxLog);
        closer.register(mTxMgr);
        theResources.forEach(closer::register);
        mConnectables.forEach(closer::register);

        try {
            closer.close();
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public void restore(Backup theBackupSink) throws DatabaseException, DatabaseConsistencyException {

        checkState(!initialized, "%s is initialized, cannot restore", getName());

        LOGGER.debug("Beginning restore of {}", getName());

        mConnectables = initializeConnectables(theBackupSink);

        initializeTransactionManager();

        initialized = true;
    }

    @Override
	public String getName() {
		return mName;
	}

	@Override
	public TxLog getLog() {
		return mTxLog;
	}

	@Override
	public Metadata getOptions() {
		checkState(initialized, "%s is has not been initialized, cannot get options", getName());
		checkState(!mClosed, "%s is has been closed, cannot get options", getName());

		return MetaProperties.combine(new Metadata[] { mIndex.getOptions().copy().immutable(), mOptions.get().copy().immutable() }).immutable();
	}

	@Override
	public ConnectableState getState() {
		return mState.get();
	}

	@Override
	public Collection<TxInfo> getTransactions() {
		return mOpenTransactions.stream()
		.map(mOpenConnections::get)
		.map(DBConnectionWrapper::getTxInfo)
		.collect(Collectors.toList());
	}

	/**
	 * Returns {@code true} if there are open connections to the database.
	 *
	 * @return true if there are open connections.
	 */
	private boolean hasOpenConnections() {
		return mOpenConnections.size() > 0;
	}

	@Override
	public int getOpenConnectionCount() {
		checkState(initialized, "%s is has not been initialized, cannot get connection count", getName());
		checkState(!mClosed, "%s is has been closed, cannot get connection count", getName());

		return mOpenConnections.size();
	}

	/**
	 * Checks to see if there are any running quartz jobs or other background jobs for the given database.
	 *
	 * @return true if any job is running
	 * @throws SchedulerException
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
	 * Every change to either set posts a fresh DatabaseConnectionEvent, so listeners receive the
	 * counts after each change.
	 */
	private void addToOpenTx(UUID theTxId) {
		mOpenTransactions.add(theTxId);
		fireConnectionEvent();
	}

	private void addToOpenConn(UUID theId, DBConnectionWrapper theConn) {
		mOpenConnections.put(theId, theConn);
		fireConnectionEvent();
	}

	/**
	 * Called with a transaction ID on commit and rollback, which drops only that alias, and with a
	 * connection ID on close, which removes the connection itself.
	 */
	private void removeId(UUID theId) {
		mOpenTransactions.remove(theId);
		mOpenConnections.remove(theId);
		fireConnectionEvent();
	}

	private void fireConnectionEvent() {
		int aTxCount = mOpenTransactions.size();
		// Subtracting the transaction aliases leaves the number of connections. Example: two
		// connections, one in a transaction, give a map size of 3 and a transaction count of 1, so
		// the event reports 2 connections and 1 transaction.
		int aConnCount = mOpenConnections.size() - aTxCount;
		mEventBus.post(new DatabaseConnectionEvent(getName(), aConnCount, aTxCount));
	}

	/**
	 * Perform the necessary optimizations to all connectables.
	 */
	@Override
	public void optimize(final Metadata options) throws DatabaseException {
		checkState(initialized, "%s is not initialized, cannot optimize", getName());
		checkState(!mClosed, "%s is closed, cannot optimize", getName());

		checkState(mState.get() == ConnectableStates.Online, "You can only optimize an online database.");

		boolean aAcquired = false;
		try {
			if (!mOptimizeBarrier.compareAndSet(false, true)) {
				// Caught by the outer catch and rethrown as a DatabaseException; aAcquired stays
				// false, so the barrier held by the running optimize is not released.
				throw new IllegalStateException("Another optimize process has bee already run");
			}
			aAcquired = true;

            mAdditionalJobs.incrementAndGet();

            Metadata optimizeOptions;
            if (options.is(IndexOptions.OPTIMIZE_VACUUM_DICTIONARY)) {
                Metadata vacuumOptions = Metadata.create();
                // Every property whose name starts with "optimize" is cast to a Boolean property
                // and turned off, so the index pass does nothing but the vacuum.
                Iterables.filter(MetaProperties.allProperties(), theProperty -> theProperty.getName().startsWith("optimize"))
                        .forEach(p -> vacuumOptions.set((MetaProperty<Boolean>) p, Boolean.FALSE));

                vacuumOptions.set(IndexOptions.OPTIMIZE_VACUUM_DICTIONARY, true);
                optimizeOptions = options.copy().set(IndexOptions.OPTIMIZE_VACUUM_DICTIONARY, false);

                // Runs directly on the index, before any connectable is optimized and outside the
                // parallel stream.
                mIndex.optimize(vacuumOptions);
            } else {
                optimizeOptions = options;
            }

			try {
                // Only connectables that implement Optimizable take part, and they run in parallel
                // with no fixed order among them.
                mConnectables.parallelStream()
                        .filter(theConnectable -> theConnectable instanceof Optimizable)
                        .map(theConnectable -> (Optimizable) theConnectable)
                        .forEach(Streams.uncheckedConsumer(theOptimizable -> theOptimizable.optimize(optimizeOptions)));
			} catch (Throwable e) {
				e = Streams.UncheckedException.unwrap(e);
				// A DatabaseException cause is rethrown here and then wrapped again by the outer
				// catch, so callers always see the message naming the database.
				Throwables.propagateIfInstanceOf(e.getCause(), DatabaseException.class);
				throw new DatabaseException(e);
			}
		} catch (Exception theE) {
			throw new DatabaseException(format("There was an error while attempting to optimize the database %s.", getName()), theE);
		} finally {
			// only the caller that passed the barrier releases it
			if (aAcquired) {
				mAdditionalJobs.decrementAndGet();
				mOptimizeBarrier.set(false);
			}
		}
	}

	@Override
	public com.selrobex.drasator.index.io.IndexVerifyResult verify() throws IndexException {
		return mIndexIO.verify(mIndex);
	}

	/**
	 * The file this database's transaction log is written to
	 */
	public Path getTransactionLogFile() {
		// Resolved from the index location on every call; DiskTxLogs picks the actual file inside
		// the logs directory.
		return DiskTxLogs.getActualLogFile(mIndex.getLocation().resolve("logs"));
	}

	@Override
	public long estimateDiskSize() throws IOException {
		return mIndex.estimateDiskSize();
	}

	@Override
	public boolean repair() throws DatabaseException {
		checkState(!mClosed, "%s is closed, cannot repair", getName());
		checkState(initialized, "%s is not initialized, cannot repair", getName());

		if (!(mState.compareAndSet(ConnectableStates.Offline, ConnectableStates.Disabled))) {
			throw new IllegalStateException("You can only repair a database which is offline.");
		}

		LOGGER.debug("Beginning repair of {}", getName());

		ImmutableList<Connectable> aConnectables = null;

		try {
			aConnectables = initializeConnectables();

			// anyMatch stops at the first repair returning true: with three Repairables where the
			// second one returns true, the third is never called.
			boolean isRepaired = aConnectables.stream()
					.filter(theConnectable -> theConnectable instanceof Repairable)
					.map(theConnectable -> (Repairable)theConnectable)
					.map(Streams.unchecked(Repairable::repair))
					.anyMatch(theResult -> theResult);

			if (isRepaired) {
				// A successful repair closes the whole database, so every later call on this
				// instance fails its closed check.
				close();
			}

			return isRepaired;
		}
		catch (Throwable e) {
			e = Streams.UncheckedException.unwrap(e);
			// Unlike initializeConnectables and optimize, this checks the unwrapped exception
			// itself rather than its cause.
			Throwables.propagateIfInstanceOf(e, DatabaseException.class);
			throw new DatabaseException(e);
		}
		finally {
            destroyConnectablesQuietly(aConnectables);
            mState.set(ConnectableStates.Offline);
        }
    }

    @Override
    public void drop() {
        mIndexIO.drop(mIndex.getName());
    }

    @Override
	public void close() throws DatabaseException {
		if (mClosed) {
			return;
		}

		mClosed = true;

        AutoCloser closer = AutoCloser.create();

        closer.register(() -> {
            // Metrics are removed by the database name prefix, which also drops the per-database
            // counters created by connections and the index metrics (databases.<name>#<index>...).
            // The prefix ends with the separator, so another database whose name begins with this
            // one keeps its metrics.
            final String dbMetricPrefix = Metrics.Naming.Database.name(mName);
            mMetricRegistry.removeMatching((name, metric) -> name.startsWith(dbMetricPrefix + '.') || name.startsWith(dbMetricPrefix + '#'));
        });

        closer.register(mIndex);

        closer.register(this::cleanUpJobs);

        mConnectables.forEach(closer::register);

        if (mTxLog != null) {
            closer.register(mTxLog);
        }

        closer.register(mTxMgr);

        // Each wrapper's close removes its own entries from mOpenConnections while the closer
        // runs; the concurrent map's values view allows that change during iteration.
        mOpenConnections.values().forEach(closer::register);

        try {
            closer.close();
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Covers every job in the group named after this database, scheduled or running. Each one is
     * interrupted and then deleted, and a failure on one job is logged without stopping the loop.
     * No SchedulerException escapes, which lets the method serve as a closer resource.
     */
    private void cleanUpJobs() {
        try {
            // The keys are copied into a list before deletion begins, so deleting jobs does not
            // change the collection being iterated.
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
    public DatabaseConnection openConnection(ConnectionContext theContext) throws DatabaseException {
        checkState(initialized, "%s is not initialized, cannot open a connection", getName());
        checkState(!mClosed, "%s has been closed, cannot open a connection", getName());

        checkNotNull(theContext, "Cannot open a connection with a null context");

        // An optional memory context under the "memory.cxt" key; when it is absent, null is passed
        // to the connection.
        Optional<MemoryContext> aMemContext = theContext.get("memory.cxt");

        Metadata aOptions = getOptions();

        Optional<UUID> theTxId = theContext.get(UUID.class);

        // If this is supposed to be an open transaction, verify that the requester
        // is the same/has proper permissions.
        if (theTxId.isPresent()) {
            UUID aTxId = theTxId.get();

            // A transaction ID finds its connection here because begin registered the wrapper
            // under the transaction ID too.
            DBConnectionWrapper aConn = mOpenConnections.get(aTxId);
            if (aConn == null) {
                throw new UnknownTransactionException(aTxId + " is not a known transaction.");
            }

            String aTxUser = aConn.getUser();
            // Users are compared as principal strings, and a connection opened with no subject
            // records "N/A".
            String aCurrUser = ShiroUtils.getAuthenticatedUsername();
            // check for super user if not the same user
            if (!aTxUser.equals(aCurrUser)) {
                try {
                    ShiroUtils.requireSuperuser();
                }
                catch (DrasatorAuthorizationException e) {
                    // The original authorization failure is replaced with one that names the
                    // transaction and the requesting user.
                    throw new DrasatorAuthorizationException("Permission to access transaction " + aTxId + " denied for " + aCurrUser);
                }

            }

            // The very same wrapper is returned, so both callers share one connection, one timer
            // and one transaction.
            return aConn;
        }

        try {
            ConnectableState aState = mState.get();
            if (aState != ConnectableStates.Online) {
                throw new DatabaseException(format("Cannot open connections. The database is %s.", aState));
            }

            long start = System.currentTimeMillis();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Opening connection to {}", mName);
            }

            // True when any Transactionable connectable reports that it requires cleared data; the
            // result becomes a connection option.
            boolean aRequiresClearedData = mConnectables.stream()
                    .filter(c -> c instanceof Transactionable)
                    .anyMatch(c -> ((Transactionable) c).requiresClearedData());

            // The same holder is placed in both the context given to the connectables and the
            // options given to the connection, so both sides work with one reference.
            final AtomicReference<CommitResult> aCommitResult = new AtomicReference<>();

            ConnectionContext aContext = theContext.append("name", getName())
                    .append(ConnectionContext.COMMIT_RESULT, aCommitResult);

            // The log goes into the context only when transaction logging is on.
            if (mTxLog != null) {
                aContext = aContext.append(ConnectionContext.TX_LOG, mTxLog);
            }

            ConnectableConnection aConn = connect(aContext);

            @SuppressWarnings("unchecked")
            Iterable<Namespace> aNamespaces = aOptions.get(DatabaseOptions.NAMESPACES);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Connection successfully opened in {}", System.currentTimeMillis() - start);
            }

            // Starts from the parser options derived from the snapshot, then sets the planner,
            // security, timeout and naming options below.
            Options aConnOptions = DatabaseOptions.getParserOptions(aOptions);

            aConnOptions.set(Plans.QUERY_ALL_GRAPHS, aOptions.get(DatabaseOptions.QUERY_ALL_GRAPHS, mConfiguration));
            aConnOptions.set(Plans.DESCRIBE, aOptions.get(DatabaseOptions.QUERY_DESCRIBE_STRATEGY));
            aConnOptions.set(Plans.REUSE_CACHED_PLANS, aOptions.get(DatabaseOptions.QUERY_PLAN_REUSE));
            aConnOptions.set(Plans.PROPERTY_PATH_CONTEXTS, aOptions.get(DatabaseOptions.PROPERTY_PATH_CONTEXTS, mConfiguration));
            aConnOptions.set(Plans.VIRTUAL_TRANSPARENCY, aOptions.get(DatabaseOptions.VIRTUAL_TRANSPARENCY));
            // A function registry or graph filter supplied in the context takes precedence;
            // without one, the shared registry and an allow-all filter are used.
            aConnOptions.set(Plans.FUNCTION_REGISTRY, theContext.get(FunctionRegistry.class).orElse(FunctionRegistry.Instance));
            aConnOptions.set(Plans.GRAPH_FILTER, theContext.get(GraphFilter.class).orElse(GraphFilters.allowAll()));
            // Sensitive properties are looked up in the context under the option's own name, and
            // default to an empty set.
            aConnOptions.set(Plans.SENSITIVE_PROPERTIES, theContext.<ImmutableSet<IRI>>get(Plans.SENSITIVE_PROPERTIES.getName()).orElse(ImmutableSet.of()));
            aConnOptions.set(Plans.MASKING_FUNCTION, aOptions.get(SecurityOptions.MASKING_FUNCTION));

            aConnOptions.set(Plans.QUERY_UPDATE_GRAPH_DIFF, aOptions.get(DatabaseOptions.QUERY_UPDATE_GRAPH_DIFF));

            aConnOptions.set(DrasatorConfiguration.DATABASE_CONNECTION_TIMEOUT, aOptions.get(DatabaseOptions.CONNECTION_TIMEOUT, mConfiguration));

            aConnOptions.set(DrasatorConfiguration.SPILLING_DIR, theContext.get(DrasatorConfiguration.SPILLING_DIR));

            aConnOptions.set(ConnectionContext.REQUIRES_CLEARED_DATA, aRequiresClearedData);
            aConnOptions.set(ConnectionContext.COMMIT_RESULT, aCommitResult);
            aConnOptions.set(ConnectionContext.EXTENDED_COMPARISON, aOptions.get(DatabaseOptions.EXTENDED_COMPARISON));
            aConnOptions.set(ConnectionContext.DATABASE_NAME, aOptions.get(DatabaseOptions.NAME));
            aConnOptions.set(SelectivityStatisticsOptions.CARDINALITY_CACHE_CAPACITY, aOptions.get(IndexOptions.CARDINALITY_CACHE_CAPACITY));
            aConnOptions.set(SearchIndexOptions.DEFAULT_LIMIT, aOptions.get(SearchOptions.SEARCH_DEFAULT_LIMIT));

            boolean isSnapshotIsolation = aOptions.get(DatabaseOptions.TRANSACTION_ISOLATION) == DatabaseOptions.TransactionIsolation.SNAPSHOT;
            // Under snapshot isolation the connection gets no semaphore; under any other isolation
            // it shares mTxLock with the other non-snapshot connections.
            Optional<Semaphore> aTxLock = isSnapshotIsolation ? Optional.empty() : mTxLock;

            // in a cluster the replication connectable writes the log (the context's TX_LOG), on a single server the connection does
            final TxLog aConnTxLog = mConfiguration.get(PackModule.PACK_ENABLED) ? null : mTxLog;
            // this::getOptions lets the connection re-read the current options later; that call
            // fails once this database is closed, because getOptions checks mClosed.
            DatabaseConnection aDbConn = new DatabaseConnectionImpl(mName, ImmutableNamespaces.of(aNamespaces), aConn, aConnTxLog, mTxMgr, mCommitLock, aTxLock, aConnOptions, mServiceRegistry, mMetricRegistry, aMemContext.orElse(null), this::getOptions);

            // The layers are DatabaseConnectionImpl, then the metrics wrapper when metrics are
            // enabled, then DBConnectionWrapper outermost, so tracking and the inactivity timer
            // apply in either case.
            DBConnectionWrapper aConnToReturn =
                    new DBConnectionWrapper( mConfiguration.get(Metrics.METRICS_ENABLED) ? new MonitoredDbConnection(aDbConn, mMetricRegistry) : aDbConn,
                            theContext.get(ConnectionClosedCallback.class));

            // Registered under the wrapper's random ID; a later begin adds a second key for its
            // transaction ID.
            addToOpenConn(aConnToReturn.getID(), aConnToReturn);

            return aConnToReturn;
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DatabaseException.class);
            throw new DatabaseException(e);
        }
    }

    /**
     * The first ConnectableIndex is opened first, and both its IndexConnection view and the
     * connection itself go into the context. Each other connectable is then opened in list order,
     * with a context that grows as connections open. If anything fails, the connections already
     * opened are closed, close errors are attached as suppressed, and the original exception is
     * raised.
     */
    private ConnectableConnection connect(ConnectionContext theContext) throws DatabaseException {
        ConnectionContext aContext = theContext;
        List<ConnectableConnection> aConns = Lists.newArrayListWithExpectedSize(mConnectables.size());

        try {
            ConnectableIndex aConnectableIndex = mConnectables.stream()
                .filter(aConnectable -> aConnectable instanceof ConnectableIndex)
                .map(aConnectable -> (ConnectableIndex) aConnectable)
                .findFirst().orElse(null);

            if (aConnectableIndex == null) {
                // Covers an offlined database too, since offline empties mConnectables.
                throw new DatabaseException("RDF index is not available, cannot open connection");
            }

            ConnectableIndexConnection aIdxConn = aConnectableIndex.openConnection(theContext);
            aConns.add(aIdxConn);

            aContext = aContext.append(IndexConnection.class,
                aIdxConn.as(IndexConnection.class)
                                       .orElseThrow(() -> new IllegalArgumentException("IndexConnection must be present")))
                               // the virtual graph and geospatial connectables take the index connection itself
                               .append(ConnectableIndexConnection.class, aIdxConn);

            for (Connectable aConnectable : mConnectables) {
                // An identity check skips the index connectable, which was already opened above.
                if (aConnectable == aConnectableIndex) continue;
                final ConnectableConnection aConn = aConnectable.openConnection(aContext);
                aConns.add(aConn);
                // the reasoner's connection is there for the connectables opened after it (virtual graphs)
                if (aConn instanceof ConnectableReasonerConnection && !aContext.has(ConnectableReasonerConnection.class)) {
                    aContext = aContext.append(ConnectableReasonerConnection.class, (ConnectableReasonerConnection) aConn);
                }
            }

            return new ConnectableConnectionCollection(aConns);
        }

        catch (Exception e) {
            try {
                AutoCloser.close(aConns);
            } catch (Exception theCloseE) {
                e.addSuppressed(theCloseE);
            }
            Throwables.propagateIfInstanceOf(e, DatabaseException.class);
            throw new DatabaseException(e);
        }
    }

	@Override
	public boolean equals(Object theObj) {
		if (this == theObj) {
			return true;
		}

		if ((theObj == null) || (getClass() != theObj.getClass())) {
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
		checkState(initialized, "%s is not initialized, cannot open a connection", getName());
		checkState(!mClosed, "%s has been closed, cannot open a connection", getName());

		ConnectableState aState = mState.get();

		final boolean aIsOnline = aState == ConnectableStates.Online;
		final boolean aIsOffline = aState == ConnectableStates.Offline;

		checkState(aIsOnline || aIsOffline, "%s is %s, cannot perform backup",
                   getName(),
                   aState);

        mAdditionalJobs.incrementAndGet();

        ImmutableList<Connectable> aConnectables = null;

        try {
            if (aIsOffline) {
                aConnectables = initializeConnectables();
            } else {
                aConnectables = mConnectables;
            }

            aConnectables.stream()
                    .filter(theConnectable -> theConnectable instanceof Backupable)
                    .map(Backupable.class::cast)
                    .forEach(Streams.uncheckedConsumer(theBackupable -> theBackupable.backup(theBackupSink)));
        } catch (Throwable e) {
            e = Streams.UncheckedException.unwrap(e);
            Throwables.propagateIfInstanceOf(e.getCause(), DatabaseException.class);
            throw new DatabaseException(e);
        } finally {
            // Only the temporary connectables built for an offline backup are closed; the live
            // ones stay open.
            if (aIsOffline) destroyConnectablesQuietly(aConnectables);

            mAdditionalJobs.decrementAndGet();
        }
    }

    /**
	 * Take the database offline immediately without waiting for currently running connections and queries to complete. This
	 * is only run when a consistency failure is detected while changing or closing a connection.
	 */
	private void hardOffline() {
		try {
			if (mState.get() == ConnectableStates.Online) {
				_offline(0, TimeUnit.MILLISECONDS, true, false);
			}
		}
		catch (DatabaseException e) {
			LOGGER.error("Failed to hard offline database {} after a fatal transaction failure.", getName(), e);
		}
	}

	/**
	 * Stop running timers while an update is computed
	 */
	private static final class TimerPauseUpdate extends DelegatingUpdateQuery {

		private final Timer mTimer;

		TimerPauseUpdate(UpdateQuery theQuery, Timer theTimer) {
			super(theQuery);
			mTimer = theTimer;
		}

		@Override
		public Void execute() throws QueryExecutionFailure {
			try {
				mTimer.pause();
				super.execute();
				return null;
			}
			finally {
				mTimer.start();
			}
		}
	}

	/**
	 * {@link DatabaseConnection} that delegates all calls to the {@link com.selrobex.drasator.db.DatabaseConnection}
	 * that is passed in, while providing collects metrics.
	 */
	private static final class MonitoredDbConnection extends DelegatingDatabaseConnection {

		private final Counter mOpenConnectionsCounter;
		private final Counter mOpenTxCounter;
		private final com.codahale.metrics.Timer mTxTimer;
		/**
		 * Holds the timer context of the transaction in progress, and is null when there is none.
		 */
		private final AtomicReference<com.codahale.metrics.Timer.Context> mTxCxtReference;

		MonitoredDbConnection(DatabaseConnection theConnection, MetricRegistry theMetricRegistry) {
			super(theConnection);
			mOpenConnectionsCounter = theMetricRegistry.counter(Metrics.Naming.Database.openConnections(theConnection.getName()));
			mOpenConnectionsCounter.inc();
            mOpenTxCounter = theMetricRegistry.counter(Metrics.Naming.Database.openTransactions(theConnection.getName()));
            mTxTimer = theMetricRegistry.timer(Metrics.Naming.Database.txTimer(theConnection.getName()));
            mTxCxtReference = new AtomicReference<>();
        }

        @Override
		public <T> Query<T> createQuery(String theQuery, String theBaseURI) throws MalformedQuery {
			// The query type is detected from the text, and each type is routed to its typed
			// method so that the delegate's handling for that type applies.
			SPARQLUtil.QueryType aQueryType = SPARQLUtil.getType(theQuery);

			switch (aQueryType) {
				case SELECT:
				case PLAN:
					// a query plan given as text runs as a select, as the query factory makes it
					return (Query<T>) select(theQuery, theBaseURI);
				case PATH:
					return (Query<T>) paths(theQuery, theBaseURI);
				case ASK:
					return (Query<T>) ask(theQuery, theBaseURI);
				case GRAPH:
					return (Query<T>)graph(theQuery, theBaseURI);
				case UPDATE:
					return (Query<T>)update(theQuery, theBaseURI);
				default:
					throw new IllegalArgumentException("Unknown query type: " + theQuery);
			}
		}

		@Override
		public void close() throws DatabaseException, DatabaseConsistencyException {
			try {
				super.close();
			}
			finally {
				// Runs even when the delegate's close throws, so the counter always goes down once
				// per connection.
				mOpenConnectionsCounter.dec();

				// stop the timer of a transaction still open on this connection
				com.codahale.metrics.Timer.Context mTxCxt = mTxCxtReference.getAndSet(null);
                if (mTxCxt != null) {
					mOpenTxCounter.dec();
					mTxCxt.stop();
				}
			}
		}

		@Override
		public void begin(UUID theId) throws DrasatorException {
			super.begin(theId);
			// Timing starts only after super.begin succeeds, so a failed begin is never counted.
			mTxCxtReference.set(mTxTimer.time());
			mOpenTxCounter.inc();
		}

		@Override
		public CommitResult commit() throws DrasatorException {
			try {
				return super.commit();
			}
			finally {
				com.codahale.metrics.Timer.Context mTxCxt = mTxCxtReference.getAndSet(null);
				if (mTxCxt != null) {
					mOpenTxCounter.dec();
					mTxCxt.stop();
				}
			}
		}

		@Override
		public void rollback() throws DrasatorException {
			try {
				super.rollback();
			}
			finally {
				com.codahale.metrics.Timer.Context mTxCxt = mTxCxtReference.getAndSet(null);
				if (mTxCxt != null) {
					mOpenTxCounter.dec();
					mTxCxt.stop();
				}
			}
		}
	}

	/**
	 * Utility class to hold onto additional information about the underlying connection such as tx id, running queries, etc.
	 */
	private final class DBConnectionWrapper extends DelegatingDatabaseConnection implements DatabaseConnection {

		private final UUID mID = UUID.randomUUID();
		private final ConnectionClosedCallback mCloseCallback;
		private final Timer mTimer;
		private final Subject mSubject;
		private final String mUser;
		/**
		 * Only begin(UUID) sets this; begin() leaves it at -1 or at an earlier value.
		 */
		private long mTxBeginTime = -1;

		DBConnectionWrapper(DatabaseConnection theConn, Optional<ConnectionClosedCallback> theCloseCallback) {
			super(theConn);

			mSubject = ThreadContext.getSubject();
			mUser = (mSubject == null || mSubject.getPrincipal() == null) ? "N/A" : mSubject.getPrincipal().toString();

			mCloseCallback = theCloseCallback.orElse(null);

			// The timeout is read once at construction, so later option changes do not affect
			// connections already open.
			long aTimeoutDuration = mOptions.get().get(DatabaseOptions.CONNECTION_TIMEOUT, mConfiguration).getMillis();

			// The timer name combines the database name and the connection ID. When the timer
			// fires, the connection is closed as the captured subject, so any security checks in
			// close run as the owner.
			mTimer = mTimerManager.newTimer(mName + '-' + mID, aTimeoutDuration, () -> ShiroUtils.executeAs(mSubject, () -> {
				LOGGER.warn("Closing connection to database {} due to inactivity for {}", mName, Durations.readable(aTimeoutDuration));
				close();
			}));
		}

		public UUID getID() {
			return mID;
		}

		public String getUser() {
			return mUser;
		}

		TxInfo getTxInfo() {
			// the inactivity timer runs while the connection is idle and is paused while an operation runs
			return new ImmutableTxInfo(getTxId(), mName, mUser, mTxBeginTime, mTimer.isStarted() ? TxStatus.IDLE : TxStatus.RUNNING);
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
		public boolean isOpen() {
			used();
			return delegate().isOpen();
		}

		/**
		 * The same pattern is used by clearAll, clearContext and remove: the timer pauses, a
		 * consistency failure offlines the database before being rethrown, and the timer restarts
		 * whatever happens.
		 */
		@Override
		public void add(StatementSource theSource) throws DrasatorException {
			mTimer.pause();
			try {
				delegate().add(theSource);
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
        public void begin(UUID theId) throws DrasatorException {
            // Rejects an ID already present as a key, whether that key is another transaction or a
            // connection ID. If the delegate's begin throws, nothing is registered, although the
            // begin time has already been recorded.
            checkState(!mOpenConnections.containsKey(theId), "Transaction with this ID already exists: %s", theId);
            mTimer.pause();
            try {
                mTxBeginTime = System.currentTimeMillis();
                delegate().begin(theId);
                addToOpenConn(theId, this);
                addToOpenTx(theId);
            } finally {
                mTimer.start();
            }
        }

        @Override
		public void begin() throws DrasatorException {
			mTimer.pause();
			try {
				delegate().begin();
				// The transaction ID is taken from the delegate after it begins, because the
				// caller supplied none.
				UUID aTxId = getTxId();
				addToOpenConn(aTxId, this);
				addToOpenTx(aTxId);
			}
			finally {
				mTimer.start();
			}
		}

		@Override
		public void clearAll() throws DrasatorException {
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
		public void clearContext(Resource theRes) throws DrasatorException {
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
		public Set<String> getQueryRewritings() {
			used();
			return delegate().getQueryRewritings();
		}

        @Override
        public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
            used();
            delegate().optimize(theOptimizationPipeline);
        }

        @Override
		public void prepare() throws DrasatorException {
			mTimer.pause();
			try {
				delegate().prepare();
			}
			finally {
				mTimer.start();
			}

		}

		@Override
		public CommitResult commit() throws DrasatorException {
			// Read before the delegate commits, and removed from both maps in finally whether or
			// not the commit succeeds; the ID is null when no transaction is active.
			final UUID aTxId = getTxId();
			mTimer.pause();
			try {
                CommitResult aResult = delegate().commit();

                // Runs only on success: a commit that added 10 statements and removed 3 records
                // 13.
                mTxSizeHistogram.update(aResult.getAdded() + aResult.getRemoved());

				return aResult;
			}
			catch (DatabaseConsistencyException e) {
				hardOffline();
				throw e;
			}
			finally {
				if (aTxId != null) {
					removeId(aTxId);
				}
				mTimer.start();
			}
		}

		@Override
		public <T> Query<T> createQuery(String theQuery, String theBaseURI) throws MalformedQuery {
			used();
			Query<T> aQuery = delegate().createQuery(theQuery, theBaseURI);
			if (aQuery instanceof UpdateQuery) {
				aQuery = (Query<T>) new TimerPauseUpdate((UpdateQuery) aQuery, mTimer);
			}
			return aQuery;
		}

		@Override
		public IndexQuery<BooleanQueryResult> ask(String theQuery, String theBaseURI) throws MalformedQuery {
			used();
			return delegate().ask(theQuery, theBaseURI);
		}

		@Override
		public IndexQuery<GraphQueryResult> graph(String theQuery, String theBaseURI) throws MalformedQuery {
			used();
			return delegate().graph(theQuery, theBaseURI);
		}

		@Override
		public IndexQuery<SelectQueryResult> select(String theQuery, String theBaseURI) throws MalformedQuery {
			used();
			return delegate().select(theQuery, theBaseURI);
		}

		@Override
		public UpdateQuery update(String theQuery, String theBaseURI) throws MalformedQuery {
			used();
			return new TimerPauseUpdate(delegate().update(theQuery, theBaseURI), mTimer);
		}

		@Override
		public String getName() {
			used();
			return delegate().getName();
		}

		@Override
		public Namespaces getNamespaces() {
			return delegate().getNamespaces();
		}

		@Override
		public void remove(StatementSource theSource) throws DrasatorException {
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
		public void rollback() throws DrasatorException {
			final UUID aTxId = getTxId();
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
					removeId(aTxId);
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
		public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
			used();
			delegate().join(theTransaction);
		}

		@Override
		public Optional<StatementSource> export(Collection<Resource> theNamedGraphs) throws DrasatorException {
			used();
			return delegate().export(theNamedGraphs);
		}

		private void used() {
			// Restarts the countdown, so the connection counts as active as of this call.
			mTimer.reset();
		}

		@Override
		public void close() {
			LOGGER.debug("Closing wrapper connection to {}", getName());
			// A repeated call, after the first one has removed the ID, returns here, so the
			// delegate close and the callback are not run again.
			if (!mOpenConnections.containsKey(mID)) {
				return;
			}

			removeId(mID);

			UUID aTxId = getTxId();
			if (aTxId != null) {
				LOGGER.debug("Wrapper connection still has transaction {} active", aTxId);
				removeId(aTxId);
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
