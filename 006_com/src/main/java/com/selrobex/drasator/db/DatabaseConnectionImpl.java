/*
 * Wraps a database's transactional resources and its mutable index behind a single connection.
 * begin gets a transaction from the per-thread manager, joins every resource to it and then
 * suspends it. Each later write and prepare, commit or rollback resumes it, does its work and
 * suspends it again. join instead attaches a transaction owned elsewhere, and mJoined tracks it
 * until that transaction's close event clears the flag. Writes and size go to the mutable index
 * connection. Each export takes an index reader that stays held until the returned source is
 * closed, and query creation is handed to a DefaultQueryFactory built over this connection.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Optionals;
import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.StatementIterations;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.IteratorBuilder;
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

import java.io.IOException;
import java.util.Arrays;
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
 * <p>Vanilla connection for a database</p>
 */
final class DatabaseConnectionImpl implements DatabaseConnection, QueryFactory {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConnectionImpl.class);

	/**
	 * The database currently connected to
	 */
	private final String mName;

	/**
	 * The manager for this transaction
	 */
	private final PerThreadTransactionManager mTxMgr;

	/**
	 * If the connection is open or closed
	 */
	private boolean mIsOpen = true;

	/**
	 * The namespace prefixes
	 */
	private final Iterable<Namespace> mNamespaces;

	/**
	 * The connection used to connect to the transactional resources
	 */
	private final ConnectableConnection mConnections;

	/**
	 * Reference to the underlying mutable index 
	 */
	private final ConnectableIndexRWConnection mIndexConn;

    /**
	 * The open transaction
	 */
	private Transaction mTx;

	/**
	 * Factory for generating queries
	 */
	private final QueryFactory mQueryFactory;

	/**
	 * If a joined transaction has been created for this connection
	 */
	private boolean mJoined = false;

	/**
	 * Lock for serializing updates to the TX log and updates to the index.
	 */
	private final Lock mCommitLock;

	/**
	 * Create a new {@link com.selrobex.drasator.db.DatabaseConnectionImpl} for the specified database
	 *
	 * @param theName       the name of the database
	 * @param theNamespaces the namespaces defined for the database
	 * @param theConn       the connection factory
	 * @param theMgr        the manager used to coordinate the connection
	 */
	DatabaseConnectionImpl(String theName, Iterable<Namespace> theNamespaces, ConnectableConnection theConn, PerThreadTransactionManager theMgr, Lock theCommitLock) {
		this.mName = theName;
		this.mTxMgr = theMgr;
		this.mNamespaces = theNamespaces;
		this.mConnections = theConn;
		this.mQueryFactory = new DefaultQueryFactory(this);
		// The constructor fails at once if the resources cannot be viewed as a mutable index
		// connection, so every later write can use mIndexConn without an absence check.
		this.mIndexConn = Optionals.require(theConn.as(ConnectableIndexRWConnection.class), "There must be a mutable connection to the index");
		this.mCommitLock = theCommitLock;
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
	public UUID getTxId() {
		// Returns null rather than throwing when nothing was begun; a joined transaction is never
		// reported here because join leaves mTx null.
		return (mTx == null) ? null : mTx.getId();
	}

	@Override
	public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		Preconditions.checkNotNull(theOptimizationPipeline, "Cannot have a null pipeline");
		assertOpen();

		mConnections.optimize(theOptimizationPipeline);
	}

	@Override
	public boolean supportsCaching() {
		assertOpen();

		return mConnections.supportsCaching();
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
		begin(UUID.randomUUID());
	}

	@Override
	public void begin(final UUID theId) throws DatabaseException {
		assertOpen();

		// An own or a joined transaction each block begin, since join refuses when mTx is set and
		// begin refuses when mJoined is set; a connection therefore holds at most one transaction,
		// and a joined one always has mTx null.
		if (mTx != null || mJoined) {
			throw new DatabaseException("Cannot open nested transactions");
		}
		else {
			// Create the transaction
			mTx = mTxMgr.create(theId);

			try {
				mTx.begin();

				// Open all the resources for the transaction
				mConnections.join(mTx);

				// After the resources have joined, the transaction is detached from the calling
				// thread, so every later operation must resume mTx explicitly before it acts.
				mTxMgr.suspend();
			}
			catch (Exception e) {
				// A failure while rolling back is swallowed so the error that stopped the start is
				// the one reported, and mTx is cleared so begin can be tried again.
				try {
					mTx.rollback();
				}
				catch (Exception eek) {
					// empty
				}

				mTx = null;

				LOGGER.error("There was an error starting the transaction", e);
				throw new DatabaseException("There was an error starting the transaction", e);
			}
		}
	}

	@Override
	public void join(final Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		assertOpen();

		Preconditions.checkNotNull(theTransaction, "Cannot join a null transaction ");

		if (mJoined || mTx != null) {
			throw new ResourceTransactionException("Cannot open nested connections");
		}
		else {
			// Clearing mJoined when the external transaction closes is what lets begin or join be
			// called again on this connection afterwards; nothing else resets the flag.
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
	}

	@Override
	public synchronized void prepare() throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();

		try {
			// Resuming rebinds mTx to the current thread so the prepare reaches the resources that
			// joined it in begin.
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
			// The message says committing although this path is prepare; a FatalException is
			// reported as a consistency failure rather than an ordinary DatabaseException.
			throw new DatabaseConsistencyException("There was a fatal exception while committing the transaction and the database " + mName + " is no longer available", e);
		}
		finally {
			// An IllegalStateException from suspend is ignored so it cannot replace the exception
			// the try block is already propagating.
			try {
				mTxMgr.suspend();
			} catch (IllegalStateException unused) {
				// ignored
			}
		}
	}

	@Override
	public void commit() throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();

		// The lock is passed in from outside, so every connection built with the same Lock commits
		// one at a time; it is taken before resume so the whole commit runs inside it.
		mCommitLock.lock(); // Lock before we commit to ensure thread safety

		try {
			mTxMgr.resume(mTx);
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
			throw new DatabaseConsistencyException("There was a mixed exception while committing the transaction, some data was not persisted and the database " + mName + " requires recovery.",  e);
		}
		catch (FatalException e) {
			LOGGER.error("There was a fatal error committing the transaction", e);
			throw new DatabaseConsistencyException("There was a fatal exception while committing the transaction and the database " + mName + " is no longer available", e);
		}
		catch (Throwable th) {
			throw new DatabaseException(th);
		}
		finally {
			// mTx is cleared whatever the outcome, so after a failed commit the connection can
			// begin again, and the unlock in the same finally means a failure never leaves other
			// committers blocked.
			mTx = null;
			mCommitLock.unlock(); // Unlock after we've finalized the commit to allow other threads to begin their commit
		}
	}

	private void assertTransaction() throws DatabaseException {
		// A joined connection passes this check even though mTx is null.
		if (mTx == null && !mJoined) {
			throw new DatabaseException(new UnknownTransactionException("There is no current transaction"));
		}
	}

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
			// Cleared even when rollback throws, so the connection never keeps a transaction it
			// could not end.
			mTx = null;
		}
	}

	private void assertOpen() {
		Preconditions.checkState(mIsOpen, "Cannot use a closed connection");
	}

	@Override
	public void close() throws DatabaseException, DatabaseConsistencyException {
		// Closing twice is harmless: the second call returns here.
		if (!mIsOpen) {
			return; // nothing to do
		}
		
		try {
			// An own open transaction is rolled back before the resources are closed, so
			// uncommitted changes are discarded; a joined transaction is left alone.
			if (mTx != null) {
				rollback();
			}
		}
		catch (Throwable e) {
			// When the rollback fails the connection is still marked closed and its resources
			// closed; an error from that close takes precedence, otherwise the rollback error is
			// rethrown.
			mIsOpen = false;

			try {
				mConnections.close();
			}
			catch (Exception eek) {
				LOGGER.error("There was an error closing the connection", eek);
				// Declared exception types are rethrown unchanged; any other failure is wrapped as
				// a DatabaseException.
				Throwables.propagateIfInstanceOf(eek, DatabaseException.class);
				Throwables.propagateIfInstanceOf(eek, DatabaseConsistencyException.class);
				throw new DatabaseException(eek);
			}

			throw e;
		}

		// The flag is cleared before closing the resources, so even if that close throws the
		// connection counts as closed and a second close does nothing.
		mIsOpen = false;

		try {
			mConnections.close();
		}
		catch (Exception e) {
			LOGGER.error("There was an error closing the connection", e);
			Throwables.propagateIfInstanceOf(e, DatabaseException.class);
			Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
			throw new DatabaseException(e);
		}
	}

	@Override
	public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		assertOpen();

		return mQueryFactory.createQuery(theQuery, theBaseURI);
	}

	@Override
	public <T> Query<T> createQuery(final ParsedOperation theQuery, final String theQueryStr, final String theBaseURI) throws MalformedQueryException {
		assertOpen();

		return mQueryFactory.createQuery(theQuery, theQueryStr, theBaseURI);
	}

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
		return mConnections.createRecoveryContext();
	}

	@Override
	public <T> Optional<T> as(Class<T> theType) {
		// Returns this connection when it already has the requested type, for example QueryFactory
		// or DatabaseConnection, before asking the underlying resources.
		if (theType.isInstance(this)) {
			return Optional.of(this);
		}		
		
		return mConnections.as(theType);
	}

	@Override
	public Options getConnectionProperties() {
		return mConnections.getConnectionProperties();
	}

    public byte[] getId() {
        // A fixed six-byte prefix followed by the UTF-8 bytes of the database name, so two
        // connections to databases with the same name yield equal ids.
        return Bytes.concat(new byte[] {0x04, 0x05, 0x08, 0x14, 0x16, 0x21}, mName.getBytes(Charsets.UTF_8));
    }

    private DatabaseException throwDatabaseException(DrasatorException e) throws DatabaseException {
		// A parse error is reported by its root RDFParseException so the caller sees the parse
		// message; other failures keep the outer DrasatorException. This method always throws, and
		// the return type only lets callers write "throw throwDatabaseException(e)".
		Throwable aRoot = Throwables.getRootCause(e);

		Throwable aCause = aRoot instanceof RDFParseException ? aRoot : e;

		throw new DatabaseException(aCause);
	}

	@Override
	public void add(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();

		try {
			// When joined, mTx is null, so resume and suspend are skipped and the write runs in
			// whatever transaction context the caller has bound.
			if (!mJoined) {
				mTxMgr.resume(mTx);
			}

			mIndexConn.add(theSource);
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error adding data", e);
			// Going through throwDatabaseException means a parse failure is reported by its
			// RDFParseException rather than by the wrapper around it.
			throw throwDatabaseException(e);
		}
		catch (FatalException e) {
			LOGGER.error("There was a fatal error adding data", e);
			// A FatalException from the index is reported as a consistency failure, which callers
			// treat as the database no longer being usable.
			throw new DatabaseConsistencyException("There was an error applying the change and the database is no longer available", e);
		}
        catch (Exception e) {
			LOGGER.error("There was an error adding data", e);
            throw new DatabaseException(e);
        }
		finally {
			if (!mJoined) {
				// Suspending in finally keeps the thread unbound after every call, so the next
				// operation can resume mTx whether this one succeeded or failed.
				mTxMgr.suspend();
			}
		}
	}

	@Override
	public void remove(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();

		try {
			if (!mJoined) {
				mTxMgr.resume(mTx);
			}

			// Follows the same resume, act, suspend pattern as add, with the same mapping of
			// failures.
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

			// Unlike add and remove, failures here are wrapped without logging and without the
			// parse-error unwrapping.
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
	public void clearContext(Resource theRes) throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertTransaction();

		try {
			if (!mJoined) {
				mTxMgr.resume(mTx);
			}

			// Clears only the statements in the given context, inside the current transaction,
			// with the same resume and suspend handling as clearAll.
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
	public StatementSource export(final Collection<URI> theContexts) {
		// ALL wins outright; NAMED together with DEFAULT covers everything and so also exports
		// all; NAMED alone exports every named graph; otherwise only the listed contexts are
		// exported. For example {NAMED, DEFAULT} goes to exportAll and {NAMED} to exportAllNamed.
		if (theContexts.contains(Contexts.ALL)) {
			return exportAll();
		}
		else if (theContexts.contains(Contexts.NAMED)) {
			if (theContexts.contains(Contexts.DEFAULT)) {
				return exportAll();
			}
			else {
				return exportAllNamed();
			}
		}
		else {
			return exportNamed(theContexts);
		}
	}

	private StatementSource exportAll() {
		/*
		* This type of export holds the index reader for the lifetime of the export and releases it on close
		*/

		final IndexReader aReader = mIndexConn.as(IndexConnection.class).get().getReader();

		return new AbstractStatementSource() {
			@Override
			public <E extends Exception> StatementIteration<E> iteration() throws IOException {
				// Namespaces are attached so consumers of the iteration see the database's
				// prefixes along with its statements.
				return StatementIterations.withNamespaces(StatementIterations.create(Indexes.statements(aReader, false).iterator()), getNamespaces());
			}

			@Override
			public void close() {
				IndexUtils.closeQuietly(aReader);
			}
		};
	}

	private StatementSource exportAllNamed() {
		/*
		* This type of export holds the index reader for the lifetime of the export and releases it on close
		*/

		final IndexReader aReader = mIndexConn.as(IndexConnection.class).get().getReader();

		return new AbstractStatementSource() {
			@Override
			public <E extends Exception> StatementIteration<E> iteration() throws IOException {
				// The context filter is Contexts.NAMED with subject, predicate and object unbound,
				// so only statements in named graphs are returned.
				return StatementIterations.withNamespaces(StatementIterations.create(Indexes.statements(aReader, null, null, null, Contexts.NAMED, false)), getNamespaces());
			}

			@Override
			public void close() {

				IndexUtils.closeQuietly(aReader);
			}
		};
	}

	private StatementSource exportNamed(final Collection<URI> theContexts) {
		/*
		* This type of export holds the index reader for the lifetime of the export and releases it on close
		*/

		final IndexReader aReader = mIndexConn.as(IndexConnection.class).get().getReader();

		return new AbstractStatementSource() {

			@Override
			public <E extends Exception> StatementIteration<E> iteration() throws IOException {
				// build up an array of the actual ids
				long[] aContexts = new long[theContexts.size()];

				int aIndex = 0;
				for (URI aContext : (Collection<URI>)theContexts) {
					if (Contexts.isDefaultGraph(aContext)) {
						aContexts[aIndex] = -1L;
					}

					else {
						aContexts[aIndex] = aReader.getMappings().getID(aContext);
					}

					aIndex++;
				}

				// Ids are sorted ascending before they reach the iterator builder, for example a
				// context with id 12 and the default graph become [-1, 12].
				Arrays.sort(aContexts);

				// Scans the index in SPO order restricted to those context ids, and the mappings
				// turn the ids back into statements.
				return StatementIterations.withNamespaces(StatementIterations.create(Indexes.statements(aReader.getMappings(), IteratorBuilder.create(aReader, IndexOrder.SPO)
						.contexts(aContexts)
						.iterator(), false)), getNamespaces());
			}

			@Override
			public void close() {
				IndexUtils.closeQuietly(aReader);
			}
		};
	}
}
