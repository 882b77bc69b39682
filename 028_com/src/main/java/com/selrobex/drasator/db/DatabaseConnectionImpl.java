/*
 * Wraps a ConnectableConnection as a database connection, sending writes and size to its mutable
 * index view and queries to a DefaultQueryFactory built over this object. It holds a transaction
 * in one of two ways. begin creates an owned Transaction through the per-thread manager, joins the
 * wrapped connection to it, then suspends it. join enlists the wrapped connection in a caller's
 * transaction and tracks that only through mJoined. Write calls on an owned transaction resume it
 * on the calling thread, act, and suspend it again; begin and join each refuse to run while either
 * form is already held.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Optionals;
import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.plan.eval.service.Services;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.Transactions;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.event.TransactionCloseEvent;
import com.selrobex.tx.api.impl.PerThreadTransactionManager;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.primitives.Bytes;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedOperation;
import org.openrdf.rio.RDFParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An actual implementation of {@link com.selrobex.drasator.db.DatabaseConnection}, which delegates
 * to an internal {@link ConnectableConnection}.
 *
 */
final class DatabaseConnectionImpl implements DatabaseConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConnectionImpl.class);
	
	/**
	 * Typed view of mConnections taken once in the constructor; add, remove, clearAll,
	 * clearContext, size and export go to it.
	 */
	private final ConnectableIndexRWConnection mIndexConn;
	private final String mName;
	private final QueryFactory mQueryFactory;
	private final PerThreadTransactionManager mTxMgr;
	/**
	 * Set false only by close; assertOpen checks it.
	 */
	private       boolean                     mIsOpen        = true;
	private final Iterable<Namespace>         mNamespaces;
	private final ConnectableConnection       mConnections;
	/**
	 * Transaction created by begin; null when none is owned, and reset to null after commit or
	 * rollback whatever their outcome.
	 */
	private       Transaction                 mTx;
	/**
	 * True while the wrapped connection takes part in a caller's transaction through join; cleared
	 * by a TransactionCloseEvent listener, not by commit or rollback here.
	 */
	private       boolean                     mJoined        = false;
	/**
	 * Held for the whole of commit, so commits sharing this lock run one at a time.
	 */
	private final Lock                        mCommitLock;
	private final Options                     mOptions;

	DatabaseConnectionImpl(final String theName,
	                       final Iterable<Namespace> theNamespaces,
	                       final ConnectableConnection theConn,
	                       final PerThreadTransactionManager theMgr,
	                       final Lock theCommitLock,
	                       final Options theOptions) {
		mName = theName;
		mOptions = theOptions;
		mTxMgr = theMgr;
		mNamespaces = theNamespaces;
		mConnections = theConn;
		// Passes this, so queries made by the factory run over this connection.
		mQueryFactory = new DefaultQueryFactory(this, Services.Default, theOptions);
		// The wrapped connection must offer a ConnectableIndexRWConnection view; the message is
		// reported when it does not.
		mIndexConn = Optionals.require(theConn.as(ConnectableIndexRWConnection.class), "There must be a mutable connection to the index");
		mCommitLock = theCommitLock;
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
	public String toString() {
		return String.format("DatabaseConnection(%s)", mName);
	}

	@Override
	public UUID getTxId() {
		// Also null while only joined to a caller's transaction, since mTx is not set by join.
		return mTx == null ? null : mTx.getId();
	}

	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		Preconditions.checkNotNull(theOptimizationPipeline, "Cannot have a null pipeline");

		assertOpen();

		mConnections.optimize(theOptimizationPipeline);
	}

	@Override
	public boolean transformsQueryPlans() {
		assertOpen();

		return mConnections.transformsQueryPlans();
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public boolean isOpen() {
		return mIsOpen;
	}

	@Override
	public Iterable<Namespace> getNamespaces() {
		return mNamespaces;
	}

	@Override
	public boolean isTransactionActive() {
		return mTx != null;
	}

	@Override
	public void begin() throws DatabaseException {
		// Each call gets a fresh random id.
		begin(UUID.randomUUID());
	}

	@Override
	public void begin(final UUID theId) throws DatabaseException {
		assertOpen();

		// Refuses a second begin and a begin while joined, so one transaction at most is held.
		if (mTx != null || mJoined) {
			throw new DatabaseException("Cannot open nested transactions");
		}
		// mTx is set before begin so the catch block can roll it back.
		mTx = mTxMgr.create(theId);

		try {
			mTx.begin();

			mConnections.join(mTx);

			// Detaches the new transaction from this thread; later calls resume it explicitly by
			// reference.
			mTxMgr.suspend();
		}
		catch (Exception e) {
			// Best-effort rollback; its failure is ignored so the original cause is what gets
			// reported.
			try {
				mTx.rollback();
			}
			catch (Exception e2) {
				//NOP
			}
			// Clears the failed transaction so begin can be called again.
			mTx = null;
			LOGGER.error("There was an error starting the transaction", e);
			throw new DatabaseException("There was an error starting the transaction", e);
		}
	}

	@Override
	public void join(final Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		assertOpen();

		Preconditions.checkNotNull(theTransaction, "Cannot join a null transaction ");

		if (mJoined || mTx != null) {
			throw new ResourceTransactionException("Cannot open nested connections");
		}

		// Registered before joining, so mJoined drops back to false whenever the caller's
		// transaction closes and the connection can begin or join again.
		Transactions.listenFor(theTransaction, TransactionCloseEvent.class, new Function<TransactionCloseEvent, Void>() {
			@Override
			public Void apply(TransactionCloseEvent theEvent) {
				mJoined = false;
				return null;
			}
		});

		mJoined = true;

		mConnections.join(theTransaction);
	}

	/**
	 * Resumes the owned transaction only for the prepare step and suspends it again in finally,
	 * whether or not prepare succeeded.
	 */
	@Override
	public synchronized void prepare() throws DatabaseException, DatabaseConsistencyException {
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
			throw new DatabaseConsistencyException("There was a fatal exception while committing the transaction and the database " + mName + " is no longer available", e);
		}
		finally {
			// An IllegalStateException from suspend is swallowed so it cannot replace an exception
			// thrown by prepare.
			try {
				mTxMgr.suspend();
			}
			catch (IllegalStateException ise) {
				// NOP
			}
		}
	}

	@Override
	public void commit() throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();

		// Locked before the try so the finally only unlocks a lock that was actually taken.
		mCommitLock.lock();

		try {
			mTxMgr.resume(mTx);
			// A heuristic rollback means all changes were undone, so it becomes a plain
			// DatabaseException; mixed or fatal outcomes mean stored data may be inconsistent and
			// become DatabaseConsistencyException.
			mTx.commit();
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
			throw new DatabaseConsistencyException("There was a mixed exception while committing the transaction, some data was not persisted and the database " + mName + " requires recovery.", e);
		}
		catch (FatalException e) {
			LOGGER.error("There was a fatal error committing the transaction", e);
			throw new DatabaseConsistencyException("There was a fatal exception while committing the transaction and the database " + mName + " is no longer available", e);
		}
		catch (Throwable e) {
			// Any other failure, including errors, is wrapped as a DatabaseException.
			throw new DatabaseException(e);
		}
		finally {
			// The transaction is dropped on every outcome, so after a failed commit a new begin is
			// needed.
			mTx = null;
			mCommitLock.unlock();
		}
	}

	private void assertTransaction() throws DatabaseException {
		// Passes when either an owned or a joined transaction exists.
		if (mTx == null && !mJoined) {
			throw new DatabaseException(new UnknownTransactionException("There is no current transaction"));
		}
	}

	/**
	 * Like commit, mTx is cleared on every outcome; unlike commit, the commit lock is not taken.
	 */
	@Override
	public synchronized void rollback() throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();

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
			throw new DatabaseConsistencyException("There was a fatal exception while rolling back the transaction and the database is no longer available", e);
		}
		finally {
			mTx = null;
		}
	}

	private void assertOpen() {
		// Throws the unchecked IllegalStateException from Preconditions.
		Preconditions.checkState(mIsOpen, "Cannot use a closed connection");
	}

	@Override
	public void close() throws DatabaseException, DatabaseConsistencyException {
		// A second close does nothing.
		if (!mIsOpen) {
			return;
		}

		try {

			if (mTx != null) {
				// Only an active or prepared owned transaction is rolled back; a joined
				// transaction is left to its owner.
				if (mTx.getState() == TxState.Active || mTx.getState() == TxState.Prepared) {
					rollback();
				}
			}
		}
		finally {
			// In finally so the connection is marked closed and the wrapped connection closed even
			// if rollback throws.
			mIsOpen = false;
			try {
				mConnections.close();
			}
			catch (Exception e) {
				LOGGER.error("There was an error closing the connection", e);
				// Database exceptions pass through unchanged; anything else is wrapped.
				Throwables.propagateIfInstanceOf(e, DatabaseException.class);
				Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
				throw new DatabaseException(e);
			}
		}
	}

	@Override
	public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) throws MalformedQueryException{
		assertOpen();

		return mQueryFactory.createQuery(theQuery, theBaseURI);
	}

	@Override
	public <T> Query<T> createQuery(final ParsedOperation theQuery, final String theQueryStr, final String theBaseURI) throws MalformedQueryException {
		assertOpen();

		return mQueryFactory.createQuery(theQuery, theQueryStr, theBaseURI);
	}

	/**
	 * ask, select, graph and update delegate to the query factory without the open check that
	 * createQuery makes.
	 */
	@Override
	public IndexQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		return mQueryFactory.ask(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<TupleQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		return mQueryFactory.select(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		return mQueryFactory.graph(theQuery, theBaseURI);
	}

	@Override
	public UpdateQuery update(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		return mQueryFactory.update(theQuery, theBaseURI);
	}

	@Override
	public long size() throws DatabaseException {
		assertOpen();

		try {

			return mIndexConn.size();
		}
		catch (DrasatorException e) {
			throw new DatabaseException(e);
		}
	}

	@Override
	public RecoveryContext createRecoveryContext() {
		// Delegated straight to the wrapped connection.
		return mConnections.createRecoveryContext();
	}

	@Override
	public <T> Optional<T> as(final Class<T> theType) {
		assertOpen();

		// A request for ConnectableIndexRWConnection or any subtype of it, or for a type this
		// class implements, returns this wrapper so writes keep its transaction handling; other
		// types go to the wrapped connection.
		if (ConnectableIndexRWConnection.class.isAssignableFrom(theType)) {
			return Optional.of((T) this);
		}
		else if (theType.isInstance(this)) {
			return Optional.of((T) this);
		}
		else {
			return mConnections.as(theType);
		}
	}

	@Override
	public Options getConnectionProperties() {
		// Merges this connection's own options with those of the wrapped connection.
		return Options.combine(mOptions, mConnections.getConnectionProperties());
	}

	public byte[] getId() {
		// The id is a fixed byte prefix followed by the UTF-8 bytes of the name; for the name "db"
		// it is the six prefix bytes, then 0x64 0x62.
		final byte[] IDENTIFIER = { 0x04, 0x05, 0x08, 0x14, 0x16, 0x21 };

		return Bytes.concat(IDENTIFIER, mName.getBytes(Charsets.UTF_8));
	}

	/**
	 * Declared to return an exception but always throws, so callers can write throw
	 * throwDatabaseException(e) in a catch. An RDFParseException root cause is passed on directly
	 * so parse errors surface as such; any other cause is reported by wrapping e itself.
	 */
	private DatabaseException throwDatabaseException(DrasatorException e) throws DatabaseException {
		Throwable root = Throwables.getRootCause(e);
		root = root instanceof RDFParseException ? root : e;
		throw new DatabaseException(root);
	}

	@Override
	public void add(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();

		try {
			// Only an owned transaction is resumed and later suspended here; a joined transaction
			// is not touched.
			if (!mJoined) {
				mTxMgr.resume(mTx);
			}
			mIndexConn.add(theSource);
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error adding data", e);
			throw throwDatabaseException(e);
		}
		catch (FatalException e) {
			LOGGER.error("There was a fatal error adding data", e);
			throw new DatabaseConsistencyException("There was an error applying the change and the database is no longer available", e);
		}
		catch (Exception e) {
			LOGGER.error("There was an error adding data", e);
			throw new DatabaseException(e);
		}
		finally {
			if (!mJoined) {
				mTxMgr.suspend();
			}
		}
	}

	@Override
	public void remove(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();

		try {
			if (!mJoined) {
				mTxMgr.resume(mTx);
			}
			mIndexConn.remove(theSource);
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error removing data", e);
			throw throwDatabaseException(e);
		}
		catch (FatalException e) {
			LOGGER.error("There was a fatal error removing data", e);
			throw new DatabaseConsistencyException("There was an error applying the change and the database is no longer available", e);
		}
		catch (Exception e) {
			LOGGER.error("There was an error removing data", e);
			throw new DatabaseException(e);
		}
		finally {
			if (!mJoined) {
				mTxMgr.suspend();
			}
		}
	}

	@Override
	public void clearAll() throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();
		try {
			if (!mJoined) {
				mTxMgr.resume(mTx);
			}
			// Unlike add and remove, a DrasatorException here is wrapped as is, without root-cause
			// unwrapping or logging.
			mIndexConn.clearAll();
		}
		catch (DrasatorException e) {
			throw new DatabaseException(e);
		}
		catch (FatalException e) {
			throw new DatabaseConsistencyException("There was an error applying the change and the database is no longer available", e);
		}
		catch (Exception e) {
			throw new DatabaseException(e);
		}
		finally {
			if (!mJoined) {
				mTxMgr.suspend();
			}
		}
	}

	@Override
	public void clearContext(final Resource theRes) throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();
		try {
			if (!mJoined) {
				mTxMgr.resume(mTx);
			}
			// Same resume, act and suspend pattern as clearAll.
			mIndexConn.clearContext(theRes);
		}
		catch (DrasatorException e) {
			throw new DatabaseException(e);
		}
		catch (FatalException e) {
			throw new DatabaseConsistencyException("There was an error applying the change and the database is no longer available", e);
		}
		catch (Exception e) {
			throw new DatabaseException(e);
		}
		finally {
			if (!mJoined) {
				mTxMgr.suspend();
			}
		}
	}

	@Override
	public StatementSource export(final Collection<URI> theContexts) throws DrasatorException {
		// Goes straight to the index view with no open or transaction check.
		return mIndexConn.export(theContexts);
	}
}
