/*
 * Binds one database connection to the transaction system. begin creates a per-thread transaction,
 * or join attaches an outer one. Either way the connectable connections and, when a log is
 * configured, a log writer are registered in it; begin then suspends it, and later calls resume it
 * around their work. Writes check the graph filter, wrap the statements as transaction data
 * (materializing a one-shot quad source when needed) and hand it through apply to the connectables
 * and then the log writer. prepare, commit and rollback drive the transaction and map its failures
 * to database exceptions; commit and rollback then clear the transaction and release the optional
 * exclusive-transaction semaphore.
 */
package com.selrobex.drasator.db;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.AtomicState;
import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.ContextCopyStatementSource;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.db.index.StatementSourceChunkProcessor;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.QuadSource;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.Sink;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.impl.PerThreadTransactionManager;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Bytes;
import com.drasator.common.metrics.Metrics;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main implementation of a database connection
 */
final class DatabaseConnectionImpl implements DatabaseConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConnectionImpl.class);

	/**
	 * Passed as the context by add, remove and clearAll; only clearContext passes a real graph to
	 * materialization.
	 */
	private static final Resource NO_CONTEXT = null;

	/**
	 * Held in an AtomicState: close moves Open to Closed through a transition, and isOpen already
	 * reports false while that transition runs.
	 */
	private static enum ConnectionState {
		Open,
		Closed
	}

	/**
	 * The mutable index view of the connectable connections, resolved once at construction; size,
	 * clearAll and clearContext read it directly, and as() hands it out.
	 */
	private final ConnectableIndexRWConnection mIndexConn;

	/**
	 * The database log.
	 */
	private final TxLog mTxLog;

	/**
	 * What writes the current transaction to the database log, if the log is written here.
	 */
	private TxLogTransaction mTxLogTx;

	/**
	 * The Resource Transaction Manager this database uses.
	 */
	private final PerThreadTransactionManager mTxMgr;

	/**
	 * Appears in log and error messages, prefixes the metrics reported by currentStatus, and forms
	 * the tail of getId.
	 */
	private final String mName;

	/**
	 * The current connection status.
	 */
	private final AtomicState<ConnectionState> mState = AtomicState.newState(ConnectionState.Open);

	/**
	 * The namespaces
	 */
	private final Namespaces mNamespaces;

	/**
	 * The connectable connections
	 */
	private final ConnectableConnection mConnections;

	/**
	 * Whether the transaction has been joined or not.
	 */
	private boolean mJoined = false;

	/**
	 * The existing transaction.
	 */
	private Transaction mTx;

	/**
	 * Used for creating StatementSource objects for user data.
	 */
	private final StreamStatementSources.StatementSourceCreator mStatementSourceCreator;

	/**
	 * General lock that can be used for correctly applying updates after commit.
	 */
	private final ReentrantLock mCommitLock;

	/**
	 * Optional lock that makes transactions exclusive
	 */
	private final Optional<Semaphore> mTxLock;

	/**
	 * Whether this connection currently holds the tx lock
	 */
	private AtomicBoolean mAcquiredTxLock = new AtomicBoolean(false);

	/**
	 * Supplies the graph filter, the cleared-data flag, the shared commit result reference and the
	 * tx-lock timeout.
	 */
	private final Options mOptions;

	private final MetricRegistry mMetrics;

	/**
	 * An atomic reference to the result of the last commit.
	 */
	private final AtomicReference<CommitResult> mCommitResult;

	/**
	 * Write methods call assertWritable before any data is applied, and the export methods narrow
	 * requested graphs to readable ones.
	 */
	private final GraphFilterChecker mGraphFilterChecker;

	/**
	 * A supplier of the metadata for the database for which this is a connection.
	 */
	private final Supplier<Metadata> mMetadata;

	/**
	 * A cached value about whether connectables require the data of non-add changes
	 */
	private final boolean mRequiresClearedData;

	/**
	 * Built with this connection as its target, so queries created here run against this
	 * connection.
	 */
	private final QueryFactory mQueryFactory;

	/**
	 * Construction fails with IllegalArgumentException when the connectable connection cannot be
	 * viewed as a ConnectableIndexRWConnection; the commit result reference comes from the
	 * options, not from the arguments.
	 */
	DatabaseConnectionImpl(final String theName, final Namespaces theNamespaces, final ConnectableConnection theConn,
						   final TxLog theTxLog, final PerThreadTransactionManager theMgr, final ReentrantLock theCommitLock,
						   final Optional<Semaphore> theTxLock, final Options theOptions, final ServiceRegistry theServiceRegistry,
						   final MetricRegistry theMetricsRegistry, final MemoryContext theMemoryContext,
						   Supplier<Metadata> theMetadata) {

		mName = theName;
		mOptions = theOptions;
		mTxLog = theTxLog;
		mTxMgr = theMgr;
		mNamespaces = theNamespaces;
		mConnections = theConn;

		// The same filter feeds the write checker and the query factory, so writes here and
		// queries through the factory follow one filter.
		final GraphFilter aGraphFilter = theOptions.get(Plans.GRAPH_FILTER);
		mGraphFilterChecker = new GraphFilterChecker(aGraphFilter);

		mQueryFactory = new DefaultQueryFactory(this, theServiceRegistry, aGraphFilter, theOptions, theMemoryContext);

		mIndexConn = theConn.as(ConnectableIndexRWConnection.class).orElseThrow(
				() -> new IllegalArgumentException("There must be a mutable connection to the index"));

		mRequiresClearedData = mOptions.is(ConnectionContext.REQUIRES_CLEARED_DATA);
		// Reusable creator that writes statements in the binary RDF format; materializeIfNeeded
		// uses it to copy one-shot sources.
		mStatementSourceCreator = StreamStatementSources.reusable(RDFFormats.BINARY, ParserConfigs.create(theOptions));

		// Shared reference whose value commit returns once the transaction has committed.
		mCommitResult = mOptions.get(ConnectionContext.COMMIT_RESULT);

		mCommitLock = theCommitLock;
		mTxLock = theTxLock;

		mMetrics = theMetricsRegistry;

		mMetadata = theMetadata;
	}

	@VisibleForTesting
	PerThreadTransactionManager getTransactionManager() {
		return mTxMgr;
	}

	@VisibleForTesting
	Transaction getTransaction() {
		return mTx;
	}

	@Override
	public MemoryContext getMemoryContext() {
		return mQueryFactory.getMemoryContext();
	}

	@Override
	public Map<String, Object> currentStatus() {
		// Example: a database named "sales" reports every metric whose name starts with
		// "databases.sales".
		final String aPrefix = String.format("%s.%s", "databases", mName);

		return Metrics.toMap(mMetrics, (theName, theMetric) -> theName.startsWith(aPrefix), TimeUnit.SECONDS, TimeUnit.SECONDS);
	}

	@Override
	public String toString() {
		return String.format("DatabaseConnection(%s)", mName);
	}

	@Override
	public UUID getTxId() {
		// Null when there is no transaction; commit and rollback reset mTx to null, so the id is
		// gone afterwards.
		return mTx == null ? null : mTx.getId();
	}

	@Override
	public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		Preconditions.checkNotNull(theOptimizationPipeline, "Cannot have a null pipeline");

		// assertOpen fails with IllegalStateException through Preconditions.checkState.
		assertOpen();

		mConnections.optimize(theOptimizationPipeline);
	}

	@Override
	public Set<String> getQueryRewritings() {
		assertOpen();

		return mConnections.getQueryRewritings();
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public boolean isOpen() {
		// Both checks are needed: during close the state may still read Open while the transition
		// is in progress.
		return mState.get() == ConnectionState.Open && !mState.isInTransition();
	}

	@Override
	public Namespaces getNamespaces() {
		return mNamespaces;
	}

	@Override
	public boolean isTransactionActive() {
		// Only the Active state counts; a Prepared or finished transaction reports false.
		return mTx != null && (mTx.getState() == TxState.Active);
	}

	/**
	 * Does nothing without a semaphore. Otherwise each attempt waits up to the configured timeout
	 * for a permit. A timeout ends in DatabaseException. An interrupt is remembered and the wait
	 * restarts unless the connection has closed. The thread's interrupt status is restored on
	 * every exit.
	 */
	private void acquireTxLock() throws DatabaseException {
		if (mTxLock.isPresent()) {
			boolean isInterrupted = false;

			try {
				while (true) {
					try {
						// Example: a 30-second timeout gives 30000 ms per attempt, and each
						// interrupt starts a new full wait.
						final long aTimeoutDuration = mOptions.get(DrasatorConfiguration.DATABASE_CONNECTION_TIMEOUT).getMillis();

						final boolean isAcquired = mTxLock.get().tryAcquire(aTimeoutDuration, TimeUnit.MILLISECONDS);

						if (!isAcquired) {
							throw new DatabaseException("Timed out while waiting to acquire the tx lock");
						}

						// Records ownership so releaseTxLock gives the permit back only for a
						// permit this connection took.
						mAcquiredTxLock.set(true);

						return;
					}
					catch (InterruptedException e) {
						isInterrupted = true; // propagate the interrupt but keep on trying to get the semaphore

						// Closure is checked only after an interrupt; a plain timeout reports the
						// timeout error instead.
						if (!isOpen()) {
							throw new DatabaseException("Connection was closed while waiting to acquire the tx lock");
						}
					}
				}
			}
			finally {
				if (isInterrupted) {
					// Re-asserts the interrupt swallowed by the retry loop, whether the permit was
					// acquired or an exception escapes.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private void releaseTxLock() {
		// compareAndSet lets commit, rollback and close all call this while releasing the permit
		// at most once per acquisition; the flag is only ever true when the semaphore is present,
		// so get() has a value.
		if (mAcquiredTxLock.compareAndSet(true, false)) {
			mTxLock.get().release();
		}
	}

	@Override
	public boolean isTransactionsExclusive() {
		return mTxLock.isPresent();
	}

	/**
	 * Order: open check, nested check, tx lock, create, begin, join connectables, join log writer.
	 * On any failure the new transaction is rolled back where possible, cleared and the lock
	 * released before the error is wrapped.
	 */
	@Override
	public synchronized void begin(final UUID theId) throws DatabaseException {
		assertOpen();

		if (isTransactionActive()) {
			throw new DatabaseException("Cannot open nested transactions");
		}

		acquireTxLock();

		mTx = mTxMgr.create(theId);
		try {
			mTx.begin();
			mConnections.join(mTx);
			joinTxLog(mTx);

			LOGGER.debug("{} began transaction {}", getName(), getTxId());
		}
		catch (Exception e) {
			// A rollback failure is ignored so the error reported is the one that stopped the
			// start.
			try {
				mTx.rollback();
			}
			catch (final Exception e1) {
				// Swallow it.
			}
			mTx = null;
			releaseTxLock();
			LOGGER.error("There was an error starting the transaction", e);
			throw new DatabaseException("There was an error starting the transaction", e);
		}
		finally {
			// Runs on success and failure, leaving the thread without an attached transaction;
			// prepare, commit, rollback and writes resume it themselves.
			mTxMgr.suspend();
		}
	}

	/**
	 * Attaches an outer transaction without taking the tx lock and without resume or suspend; with
	 * mJoined set, write methods leave the thread association to the caller.
	 */
	@Override
	public void join(final Transaction theTransaction) throws FatalException,
															  HeuristicRollbackException,
															  IllegalTransactionStateException,
															  ResourceTransactionException {
		LOGGER.debug("{} is joining transaction {}", getName(), getTxId());
		assertOpen();

		Preconditions.checkNotNull(theTransaction, "Cannot join a null transaction ");
		// The nested check goes through isJoined, so a previous joined transaction blocks a new
		// join only while it is still Active.
		if (isJoined()) {
			throw new ResourceTransactionException("Cannot open nested connections");
		}

		mTx = theTransaction;
		mJoined = true;

		mConnections.join(theTransaction);
		joinTxLog(theTransaction);
	}

	/**
	 * Joins the transaction with one that writes it to the database log, when this connection writes the log.
	 */
	private void joinTxLog(final Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException {
		// A new log writer is created for each transaction and joined to it, carrying the
		// transaction's id into the log records.
		if (mTxLog != null) {
			mTxLogTx = new TxLogTransaction(theTransaction.getId());
			theTransaction.join(mTxLogTx);
		}
	}

	/**
	 * Writes a transaction that changes data to the database log as the readers of the log take it: its start, its
	 * changes in chunks of statements, its commit or rollback, and its end. A transaction that changes nothing (a
	 * query's) is not written.
	 */
	private final class TxLogTransaction extends BaseResourceTransaction {
		/**
		 * The database transaction's id, written in the started and done records; the update,
		 * commit and rollback records carry getId() instead.
		 */
		private final UUID mUUID;

		/**
		 * Set by the first log call; end writes commit or rollback and done records only when set,
		 * so a transaction that applied no data leaves no records.
		 */
		private boolean mStarted = false;

		TxLogTransaction(final UUID theUUID) {
			super(META_TRANSACTION);
			mUUID = theUUID;
		}

		/**
		 * Example: the first apply writes a started record and one update record per statement
		 * chunk; later applies add update records only.
		 */
		void log(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) {
			if (!mStarted) {
				mStarted = true;
				write(TxLogRecord.started(mUUID, getId()));
			}
			new StatementSourceChunkProcessor(theData).apply(theChunk -> write(TxLogRecord.update(theChunk, getId())));
		}

		@Override
		protected PrepareResult prepare() {
			// Always votes success, so the log writer never fails a prepare.
			return PrepareResult.success();
		}

		@Override
		protected void commit() {
			end(TxLogRecord.commit(getId()));
		}

		@Override
		protected void rollback() {
			end(TxLogRecord.rollback(getId()));
		}

		private void end(final TxLogRecord theRecord) {
			// Skipped for transactions that never logged data, matching the absent started record.
			if (mStarted) {
				write(theRecord);
				write(TxLogRecord.done(mUUID, getId()));
			}
		}

		/**
		 * An IOException from append or flush surfaces as an unchecked DatabaseException from log,
		 * commit or rollback; only a Done record triggers a flush.
		 */
		private void write(final TxLogRecord theRecord) {
			try {
				mTxLog.append(theRecord);
				// a transaction's records reach the file with its end
				if (theRecord.getType() == TxLogRecord.RecordType.Done) {
					mTxLog.flush();
				}
			}
			catch (IOException e) {
				throw new DatabaseException("Could not write to transaction log", e);
			}
		}
	}

	/**
	 * Resumes, prepares and suspends, but keeps mTx and the tx lock, so commit or rollback must
	 * follow. A fatal failure becomes DatabaseConsistencyException; the other transaction errors
	 * become DatabaseException.
	 */
	@Override
	public synchronized void prepare() throws DatabaseException, DatabaseConsistencyException {
		LOGGER.debug("Preparing transaction {} on {}", getTxId(), getName());
		assertOpen();
		assertTransaction();

		try {
			mTxMgr.resume(mTx);
			mTx.prepare();
		}
		catch (IllegalTransactionStateException e) {
			LOGGER.error("There was an error preparing the transaction", e);
			throw new DatabaseException(e);
		}
		catch (HeuristicRollbackException e) {
			LOGGER.error("There was an error preparing the transaction, all changes were rolled back successfully", e);
			throw new DatabaseException(e);
		}
		catch (FatalException e) {
			LOGGER.error("There was a fatal error preparing the transaction", e);
			throw new DatabaseConsistencyException("There was a fatal exception while committing the transaction and the database "
												   + mName + " is no longer available", e);
		}
		finally {
			try {
				// An IllegalStateException from suspend is dropped so it cannot replace the
				// prepare outcome.
				mTxMgr.suspend();
			}
			catch (IllegalStateException e) {
				// Swallow it.
			}
		}
	}

	/**
	 * Commit errors map by severity: illegal state and heuristic rollback give DatabaseException;
	 * a mixed or fatal outcome gives DatabaseConsistencyException; any other Throwable is wrapped
	 * in DatabaseException. The finally block clears the transaction, the joined flag and the tx
	 * lock on every path.
	 */
	@Override
	public synchronized CommitResult commit() throws DatabaseException, DatabaseConsistencyException {
		LOGGER.debug("Committing transaction {} to {}", getTxId(), getName());
		assertOpen();
		assertTransaction();

		try {
			mTxMgr.resume(mTx);
			mTx.commit();

			LOGGER.debug("Successfully committed transaction {} to {}", getTxId(), getName());

			// Read after mTx.commit() returns, so the value is whatever the shared reference holds
			// at that point.
			return mCommitResult.get();
		}
		catch (IllegalTransactionStateException e) {
			LOGGER.error("There was an error committing the transaction", e);
			throw new DatabaseException(e);
		}
		catch (HeuristicRollbackException e) {
			LOGGER.error("There was an error committing the transaction, all changes were rolled back successfully", e);
			throw new DatabaseException(e);
		}
		catch (HeuristicMixedException e) {
			LOGGER.error("There was an error committing the transaction and rollback failed too", e);
			throw new DatabaseConsistencyException("There was a mixed exception while committing the transaction, " +
												   "some data was not persisted and the database " + mName + " requires recovery.", e);
		}
		catch (FatalException e) {
			LOGGER.error("There was a fatal error committing the transaction", e);
			throw new DatabaseConsistencyException("There was a fatal exception while committing the transaction and the database "
												   + mName + " is no longer available", e);
		}
		catch (Throwable e) {
			throw new DatabaseException(e);
		}
		finally {
			mTx = null;
			mJoined = false;

			releaseTxLock();
		}
	}

	@Override
	public ReentrantLock commitLock() {
		return mCommitLock;
	}

	@Override
	public Metadata getMetadata() {
		return mMetadata.get();
	}

	/**
	 * Passes when a transaction is set or joined. With exclusive transactions it also demands that
	 * this connection holds the permit; otherwise it throws DatabaseException.
	 */
	private void assertTransaction() throws DatabaseException {
		if (mTx == null && !isJoined()) {
			throw new DatabaseException(new UnknownTransactionException("There is no current transaction"));
		}

		if (mTxLock.isPresent()) {
			if (!mAcquiredTxLock.get()) {
				throw new DatabaseException("Has not acquired the serializable lock");
			}
		}
	}

	@Override
	public synchronized void rollback() throws DatabaseException, DatabaseConsistencyException {
		LOGGER.debug("Rolling back transaction {} on {}", getTxId(), getName());
		assertOpen();
		assertTransaction();

		_rollback();
	}

	/**
	 * Shared by rollback and close; it has no open check, so close can call it while the state is
	 * in transition. The finally block clears state, releases the permit and suspends even when
	 * the rollback throws.
	 */
	private void _rollback() {
		try {
			mTxMgr.resume(mTx);
			mTx.rollback();
		}
		catch (IllegalTransactionStateException e) {
			LOGGER.error("There was an error rolling back the transaction", e);
			throw new DatabaseException(e);
		}
		catch (FatalException e) {
			LOGGER.error("There was a fatal error rolling back the transaction", e);
			throw new DatabaseConsistencyException("There was a fatal exception while rolling back the transaction " +
												   "and the database is no longer available", e);
		}
		finally {
			mTx = null;
			mJoined = false;

			releaseTxLock();

			mTxMgr.suspend();
		}
	}

	private void assertOpen() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
	}

	@Override
	public synchronized void close() throws DatabaseException, DatabaseConsistencyException {
		// Makes close idempotent: a second call, or a call during an ongoing close, returns at
		// once.
		if (mState.isInTransition() || mState.get() == ConnectionState.Closed) {
			return;
		}

		// From here isOpen reports false, so assertOpen rejects other calls while the rollback
		// below runs.
		mState.beginTransitionFrom(ConnectionState.Open);

		try {
			LOGGER.debug("Closing a connection to {}", getName());
			// A Prepared transaction is rolled back too, not only an Active one.
			if (mTx != null && (mTx.getState() == TxState.Active || mTx.getState() == TxState.Prepared)) {
				LOGGER.debug("While closing a connection to {}, an active transaction was found. Rolling back", getName());
				_rollback();
			}
		}
		finally {
			// Reached even when the rollback throws; an exception thrown later in this block
			// replaces the rollback's.
			mState.endTransition(ConnectionState.Closed);

			releaseTxLock();

			try {
				mConnections.close();
			}
			catch (Exception e) {
				LOGGER.error("There was an error closing the connection", e);
				// DatabaseException and DatabaseConsistencyException are rethrown unchanged;
				// anything else is wrapped.
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				throw new DatabaseException(e);
			}
		}
	}

	@Override
	public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) throws MalformedQuery {
		assertOpen();

		return mQueryFactory.createQuery(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<BooleanQueryResult> ask(String theQuery, String theBaseURI) throws MalformedQuery {
		// The typed query builders pass straight to the query factory.
		return mQueryFactory.ask(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<SelectQueryResult> select(String theQuery, String theBaseURI) throws MalformedQuery {
		return mQueryFactory.select(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<GraphQueryResult> graph(String theQuery, String theBaseURI) throws MalformedQuery {
		return mQueryFactory.graph(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<PathQueryResult> paths(String theQuery, String theBaseURI) throws MalformedQuery {
		return mQueryFactory.paths(theQuery, theBaseURI);
	}

	@Override
	public UpdateQuery update(String theQuery, String theBaseURI) throws MalformedQuery {
		return mQueryFactory.update(theQuery, theBaseURI);
	}

	/**
	 * Outside a transaction, a short index transaction is opened and rolled back around the count,
	 * so the read leaves no changes; inside one, the count is taken in the current transaction.
	 */
	@Override
	public long size() throws DatabaseException {
		assertOpen();
		try {
			final boolean inTx = isTransactionActive();
			if (!inTx) {
				mIndexConn.begin();
			}
			try {
				return mIndexConn.size();
			}
			finally {
				if (!inTx) {
					mIndexConn.rollback();
				}
			}
		}
		catch (DrasatorException e) {
			throw new DatabaseException(e);
		}
	}

	@Override
	public long exactSize() throws DatabaseException {
		// Metadata is read on each call. Only under LAST_COMMIT_WINS is the SPARQL count over all
		// contexts run; any other strategy returns size().
		if (mMetadata.get().get(IndexOptions.WRITE_CONFLICT_STRATEGY) != IndexOptions.WriteConflictStrategy.LAST_COMMIT_WINS)
			return size();

		assertOpen();
		try (final SelectQueryResult r = mQueryFactory.select("select (count(*) as ?c) { ?s ?p ?o }", "http://api" +
																														   ".drasator.com/")
				.dataset(Datasets.of(Contexts.ALL))
				.execute()) {
			// The single row's "c" binding holds the count as a literal; try-with-resources closes
			// the result.
			return Literal.longValue((Literal) r.next().get("c"));
		}
		catch (DrasatorException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Checks run in order: the mutable index connection for that type or its subtypes, then this
	 * connection or a decorator type it implements, then the connectables. Example: asking for
	 * DatabaseConnection returns this.
	 */
	@Override
	public <T> Optional<T> as(Class<T> theType) {
		assertOpen();

		// If the request is for the mutable index connection then return it.
		if (ConnectableIndexRWConnection.class.isAssignableFrom(theType)) {
			return Optional.of((T) mIndexConn);
		}

		// If they are asking for me or one of my decorators, return so
		if (theType.isInstance(this)) {
			return Optional.of((T) this);
		}

		return mConnections.as(theType);
	}

	@Override
	public Options getConnectionProperties() {
		return Options.combine(mOptions, mConnections.getConnectionProperties());
	}

	/**
	 * Length is 6 plus the name's UTF-8 byte count, e.g. 8 bytes for a name "db"; connections to
	 * databases with equal names get equal ids.
	 */
	public byte[] getId() {
		// fixed prefix followed by the database name
		final byte[] uuidSuffix = {0x04, 0x05, 0x08, 0x14, 0x16, 0x21};
		return Bytes.concat(uuidSuffix, mName.getBytes(Charsets.UTF_8));
	}

	/**
	 * Unwrap any InvalidRDF errors, which extend DrasatorException, out of DrasatorException chains to find the root cause problem
	 * which can be a nicer UX.
	 * 
	 * @param e exception to unwrap
	 * @return never returns normally; declared so callers can use it in a throw statement
	 * @throws DatabaseException always, wrapping the root InvalidRDF cause if there is one, otherwise the given exception
	 */
	private DatabaseException throwDatabaseException(DrasatorException e) throws DatabaseException {
		final Throwable aRoot = Throwables.getRootCause(e);
		// Example: a DrasatorException caused by an InvalidRDF is reported through the InvalidRDF;
		// if the root cause is anything else, the whole DrasatorException is wrapped. An exception
		// without a cause is its own root.
		final Throwable aCause = aRoot instanceof InvalidRDF ? aRoot : e;
		throw new DatabaseException(aCause);
	}

	/**
	 * A DrasatorException is reported by its InvalidRDF root when it has one; any other failure is
	 * wrapped in a DatabaseException.
	 */
	@Override
	public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) {
		try {
			// Connectables see the change before the log writer, so a failure here leaves that
			// change out of the log.
			mConnections.apply(theData);
			// Null when no log is configured or before any transaction has been begun or joined.
			if (mTxLogTx != null) {
				mTxLogTx.log(theData);
			}
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error adding data", e);
			throw throwDatabaseException(e);
		}
		catch (Exception e) {
			LOGGER.error("There was an error adding data", e);
			throw new DatabaseException(e);
		}
	}

	/**
	 * Resumes and suspends the transaction only when not joined, since a joined caller owns the
	 * thread association. The filter check runs before any data is applied.
	 */
	@Override
	public void add(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException {
		// estimatedCount is only an estimate, used here just for the debug message.
		LOGGER.debug("Adding data to {}, inserting {} triples", getName(), theSource.estimatedCount());

		assertOpen();
		assertTransaction();

		try {
			if (!isJoined()) {
				mTxMgr.resume(mTx);
			}

			mGraphFilterChecker.assertWritable(theSource);

			apply(createTransactionData(theSource, IndexChange.Add, NO_CONTEXT));
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error adding data", e);
			throw throwDatabaseException(e);
		}
		catch (Exception e) {
			LOGGER.error("There was an error adding data", e);
			throw new DatabaseException(e);
		}
		finally {
			if (!isJoined()) {
				mTxMgr.suspend();
			}
		}
	}

	/**
	 * Same resume, filter check, apply and suspend sequence as add, with a Remove change.
	 */
	@Override
	public void remove(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();

		try {
			if (!isJoined()) {
				mTxMgr.resume(mTx);
			}

			mGraphFilterChecker.assertWritable(theSource);

			apply(createTransactionData(theSource, IndexChange.Remove, NO_CONTEXT));
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error removing data", e);
			throw throwDatabaseException(e);
		}
		catch (Exception e) {
			LOGGER.error("There was an error removing data", e);
			throw new DatabaseException(e);
		}
		finally {
			if (!isJoined()) {
				mTxMgr.suspend();
			}
		}
	}

	/**
	 * Checks that every context is writable, then exports the whole index from the mutable index
	 * connection so the ClearAll change carries the statements being cleared. Only
	 * DrasatorException and IOException are wrapped here.
	 */
	@Override
	public void clearAll() throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();
		try {
			if (!isJoined()) {
				mTxMgr.resume(mTx);
			}

			mGraphFilterChecker.assertWritable(Contexts.ALL);

			// Copies the full context set into an immutable collection before asking the index to
			// export it.
			final Collection<Resource> aGraphs = ImmutableSet.<Resource>copyOf(ContextSets.ALL);

			final StatementSource aGraphSource = mIndexConn.export(aGraphs).get();
			apply(createTransactionData(aGraphSource, IndexChange.ClearAll, NO_CONTEXT));
		}
		catch (DrasatorException | IOException e) {
			throw new DatabaseException(e);
		}
		finally {
			if (!isJoined()) {
				mTxMgr.suspend();
			}
		}
	}

	@Override
	public Set<IndexChange> getTrackedIndexChanges() {
		return mConnections.getTrackedIndexChanges();
	}

	@Override
	public Optional<com.drasator.model.DataModelBuilder> generateDataModel(final com.drasator.model.DataModelBuilder theBuilder, final Options theOpts) {
		return mConnections.generateDataModel(theBuilder, theOpts);
	}

	/**
	 * Create a {@link TransactionData} object for the given index change over the statements in a {@link StatementSource}. A
	 * non-reusable {@link QuadSource} is materialized with the given context first if the connectables require the data.
	 * 
	 * @param theSource the statement collection
	 * @param theChange the change to make
	 * @param theContext the context of the statements in the collection
	 * @return the framed transaction data
	 */
	private TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> createTransactionData(final StatementSource theSource,
																							final IndexChange theChange,
																							final Resource theContext) throws IOException {
		final StatementSource aSource = materializeIfNeeded(theSource, theChange, theContext);

		return TransactionData.create(TxFormats.RDF.Format, Change.of(theChange, aSource));
	}

	/**
	 * Only a non-reusable QuadSource whose change some consumer needs is copied. Example: a
	 * one-shot source under an Add with no tracking and no log passes through untouched; with a
	 * log it is copied into a reusable binary source. A context-copy source keeps its
	 * source-to-target context mapping on the copy.
	 */
	private StatementSource materializeIfNeeded(StatementSource theSource, IndexChange theChange, Resource theContext)
			throws IOException {
		if (theSource instanceof QuadSource && !((QuadSource)theSource).isReusable() && isRequiredByConnectables(theChange)) {
			// materialize the statements
			try {
				StatementSource aMaterializedSource = mStatementSourceCreator.create(theSource.statements(), theContext);
				if (theSource instanceof ContextCopyStatementSource) {
					ContextCopyStatementSource aCopySource = (ContextCopyStatementSource) theSource;
					aMaterializedSource = StatementSources.copyContext(aMaterializedSource, aCopySource.getSourceContext(),
							aCopySource.getTargetContext());
				}
				return aMaterializedSource;
			}
			finally {
				// The original source is closed even when copying fails, since a one-shot source
				// cannot be read again.
				StatementSources.closeQuietly(theSource);
			}
		}
		return theSource;
	}

	/**
	 * Example: with cleared data required, a Remove or ClearContext needs materializing even if
	 * untracked; an Add needs it only when some connectable tracks Add, or when this connection writes the log.
	 */
	private boolean isRequiredByConnectables(IndexChange theChange) {
		return (mRequiresClearedData && theChange != IndexChange.Add) || mConnections.getTrackedIndexChanges().contains(theChange) || mTxLog != null;
	}

	/**
	 * If nothing can be exported for the graph, no change is applied, and the finally block still
	 * suspends the transaction when it is not joined.
	 */
	@Override
	public void clearContext(Resource theResource) throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();

		try {
			if (!isJoined()) {
				mTxMgr.resume(mTx);
			}

			mGraphFilterChecker.assertWritable(theResource);

			// Exports from the mutable index directly, not through the readable-graph filter, so
			// the change carries the graph's current statements.
			final StatementSource aGraphSource = mIndexConn.export(ImmutableSet.of(theResource)).orElse(null);
			if (aGraphSource == null) {
				return;
			}

			apply(createTransactionData(aGraphSource, IndexChange.ClearContext, theResource));
		}
		catch (DrasatorException | IOException e) {
			throw new DatabaseException(e);
		}
		finally {
			if (!isJoined()) {
				mTxMgr.suspend();
			}
		}
	}

	@Override
	public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs) throws DrasatorException {
		// Requested graphs are narrowed to readable ones before the connectables export them.
		return mConnections.export(mGraphFilterChecker.getReadableGraphs(theNamedGraphs));
	}

	@Override
	public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs, final Sink theSink, final CancelCheck theCancelCheck) throws DrasatorException {
		return mConnections.export(mGraphFilterChecker.getReadableGraphs(theNamedGraphs), theSink, theCancelCheck);
	}

	@Override
	public boolean canExport(Resource theNamedGraph) throws DrasatorException {
		return mConnections.canExport(theNamedGraph);
	}

	private boolean isJoined() {
		// Joined status lapses once the joined transaction leaves Active, e.g. after it is
		// prepared; from then on write methods resume and suspend mTx themselves.
		return mJoined && mTx.getState() == TxState.Active;
	}
}
