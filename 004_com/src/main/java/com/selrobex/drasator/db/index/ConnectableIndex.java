/*
 * Wraps an Index so it can act as a database-level Connectable, with repair, optimize and backup
 * passed on to the index and its IndexIO. Callers must call initialize() before optimize, backup
 * or openConnection, and close() blocks all further use, including another initialize().
 * openConnection builds a transactional connection from the connectable metadata and the caller's
 * ConnectionContext. The static of(...) and txnFor(...) helpers wrap an existing IndexConnection
 * directly: of gives a limited connection that only passes queries through, txnFor gives the same
 * transactional connection type that openConnection returns.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Backupable;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.db.Repairable;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.impl.UncloseableIndexConnection;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.io.IoBuilder;

/**
 * <p>
 * Basic {@link com.selrobex.drasator.db.Connectable} implementation using just an {@link com.selrobex.drasator.index.Index}.
 * </p>
 */
public final class ConnectableIndex implements Connectable, Optimizable, Backupable, Repairable {

	/**
	 * The underlying index
	 */
	private final Index mIndex;

	/**
	 * The database options.
	 */
	private final ConnectableMetadata mDbOptions;

	/**
	 * The index IO implementation.
	 */
	private final IndexIO mIndexIO;

	/**
	 * True if initialized
	 */
	private boolean mInitialized = false;

	/**
	 * True if closed
	 */
	private boolean mClosed = false;

	/**
	 * Stores the collaborators as given. The instance starts neither initialized nor closed, so
	 * initialize() has to run before most other calls.
	 */
	public ConnectableIndex(ConnectableMetadata theMetadata, IndexIO theIndexIO, Index theIndex) {
		mDbOptions = theMetadata;
		mIndex = theIndex;
		mIndexIO = theIndexIO;
	}

	/**
	 * Needs only that the instance is not closed, so it also works before initialize(). Holding
	 * the index's monitor stops it from overlapping other code that synchronizes on the same Index
	 * object. The IO layer gets the index location as a File, plus a PrintStream that sends its
	 * output to the log4j logger for this class; its boolean result is returned unchanged.
	 */
	@Override
	public boolean repair() throws Exception {
		Preconditions.checkState(!mClosed, "Cannot use a closed index");

		synchronized (mIndex) {
			return mIndexIO.repair(mIndex.getLocation().toFile(), IoBuilder.forLogger(ConnectableIndex.class).buildPrintStream());
		}
	}

	/**
	 * Only sets flags. Because of the closed check, an instance that has been closed cannot be
	 * initialized again.
	 */
	@Override
	public void initialize() throws Exception {
		Preconditions.checkState(!mClosed, "Cannot use a closed index.");

		mInitialized = true;
		mClosed = false;
	}

	/**
	 * Only resets the two flags. The index and any connections already opened from it are not
	 * touched here.
	 */
	@Override
	public void close() throws Exception {
		mClosed = true;
		mInitialized = false;
	}

	@Override
	public void optimize(final Metadata options) throws Exception {
		Preconditions.checkState(mInitialized, "Must be initialized");
		Preconditions.checkState(!mClosed, "Cannot use a closed index.");

		mIndex.optimize(options);
	}

	/**
	 * IndexException and IOException from the IO layer are wrapped in DatabaseException, so
	 * callers only handle one checked type.
	 */
	@Override
	public void backup(final Backup.BackupSink theBackupSink) throws DatabaseException {
		Preconditions.checkState(mInitialized, "Must be initialized");
		Preconditions.checkState(!mClosed, "Cannot use a closed index");
		Preconditions.checkNotNull(theBackupSink);

		try {
			mIndexIO.backup(mIndex, theBackupSink);
		}
		catch (IndexException | IOException e) {
			throw new DatabaseException(e);
		}
	}

	@Override
	public String toString() {
		// Reads the name from the current metadata options each time it is called.
		return "RDFIndex(" + mDbOptions.get().get(DatabaseOptions.NAME) + ")";
	}

	/**
	 * Each call opens a fresh IndexConnection and hands it to a new connection object. Parser
	 * options come from the metadata, and the caller's context then adds two settings on top. The
	 * memory context is read from the "memory.cxt" key and is null when that key is absent.
	 */
	@Override
	public ConnectableIndexRWConnection openConnection(final ConnectionContext theConnectionContext) throws DrasatorException {
		Preconditions.checkState(mInitialized, "Must be initialized");
		Preconditions.checkState(!mClosed, "Cannot open a connection to a closed index.");
		Preconditions.checkNotNull(theConnectionContext, "Connection properties must not be null");

		try {
			IndexConnection aConn = mIndex.openConnection();

			Metadata aMetadata = mDbOptions.get();

			Options aOpts = DatabaseOptions.getParserOptions(aMetadata);
			// The caller's ConnectionContext values override whatever the parser options held for
			// these two keys.
			aOpts.set(ConnectionContext.REQUIRES_CLEARED_DATA, theConnectionContext.get(ConnectionContext.REQUIRES_CLEARED_DATA));
			aOpts.set(ConnectionContext.COMMIT_RESULT, theConnectionContext.get(ConnectionContext.COMMIT_RESULT));

			// If the metadata has no NAME, the name comes from the index's own options. For
			// example, metadata without NAME over an index whose options name it "db1" gives a
			// connection named "db1".
			final String aName = aMetadata.contains(DatabaseOptions.NAME)
			                     ? aMetadata.get(DatabaseOptions.NAME)
			                     : mIndex.getOptions().get(DatabaseOptions.NAME);

			return new ConnectableIndexRWConnectionImpl(aName,
			                                            ImmutableNamespaces.of((Iterable)aMetadata.get(DatabaseOptions.NAMESPACES)),
			                                            aConn,
			                                            aOpts,
			                                            (MemoryContext)theConnectionContext.get("memory.cxt").orElse(null));
		}
		catch (IndexException e) {
			// Index failures reach callers only as DrasatorException.
			throw new DrasatorException(e);
		}
	}

	/**
	 * Creates a {@link ConnectableIndexConnection} that uses an underlying {@link com.selrobex.drasator.index.IndexConnection} but only implements
	 * {@link com.selrobex.drasator.db.Connectable} with very limited functionality; joining a transaction does nothing.
	 */
	public static ConnectableIndexConnection of(final IndexConnection theConnection) {
		// Uses Namespaces.EXTENDED when the caller gives no mapping.
		return of(theConnection, Namespaces.EXTENDED);
	}

	/**
	 * Returns an anonymous connection over theConnection. Most methods reject use after close()
	 * through _closed. Query creation, isOpen and getNamespaces skip that check.
	 */
	public static ConnectableIndexConnection of(final IndexConnection theConnection, final Namespaces theNamespaces) {
		return new ConnectableIndexConnection() {

			private boolean _closed = false;
			// Built with the wrapper itself, so queries created here run against this connection.
			private final QueryFactory mQueryFactory = new DefaultQueryFactory(this, null);

			@Override
			public long size() throws DrasatorException {
				Preconditions.checkState(!_closed);

				return theConnection.getIndex().size();
			}

			@Override
			public MemoryContext getMemoryContext() {
				return null;
			}

			// The checks run in this order, and isAssignableFrom tests whether the requested type
			// is a supertype. So as(Object.class) matches the first branch and returns the
			// IndexConnection wrapper, not this. The raw connection is handed out only inside an
			// UncloseableIndexConnection.
			@Override
			public <T> Optional<T> as(final Class<T> theType) {
				Preconditions.checkState(!_closed);

				if (IndexConnection.class.isAssignableFrom(theType)) {
					return Optional.of((T)new UncloseableIndexConnection(theConnection));
				} else if (IndexReader.class.isAssignableFrom(theType)) {
					return Optional.of((T)theConnection.getReader());
				} else if (theType.isInstance(this)) {
					return Optional.of((T)this);
				} else {
					return Optional.empty();
				}
			}

			// Reports the underlying connection's state, not _closed.
			@Override
			public boolean isOpen() {
				return theConnection.isOpen();
			}

			// Failures while closing the underlying connection are suppressed, so _closed is still
			// set afterwards.
			@Override
			public void close() {
				IndexUtils.closeQuietly(theConnection);
				_closed = true;
			}

			@Override
			public Set<String> getQueryRewritings() {
				Preconditions.checkState(!_closed);

				return ImmutableSet.of();
			}

			// Only checks its arguments and leaves the pipeline unchanged.
			@Override
			public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
				Preconditions.checkState(!_closed);
				Preconditions.checkNotNull(theOptimizationPipeline);
			}

			@Override
			public Options getConnectionProperties() {
				Preconditions.checkState(!_closed);

				return Options.empty();
			}

			// Only checks its arguments. The connection is not tied to the transaction.
			@Override
			public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
				Preconditions.checkState(!_closed);
				Preconditions.checkNotNull(theTransaction);
			}

			@Override
			public Namespaces getNamespaces() {
				return theNamespaces;
			}

			// Every call throws, whatever graphs are passed.
			@Override
			public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs) throws DrasatorException {
				throw new UnsupportedOperationException();
			}

			// This and the query methods below pass straight to the shared factory, with no closed
			// check.
			@Override
			public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) throws MalformedQuery  {
				return mQueryFactory.createQuery(theQuery, theBaseURI);
			}

			@Override
			public IndexQuery<SelectQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQuery {
				return mQueryFactory.select(theQuery, theBaseURI);
			}

			@Override
			public IndexQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQuery {
				return mQueryFactory.graph(theQuery, theBaseURI);
			}

			@Override
			public IndexQuery<PathQueryResult> paths(final String theQuery, final String theBaseURI) throws MalformedQuery {
				return mQueryFactory.paths(theQuery, theBaseURI);
			}

			@Override
			public IndexQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQuery {
				return mQueryFactory.ask(theQuery, theBaseURI);
			}

			@Override
			public UpdateQuery update(final String theQuery, final String theBaseURI) throws MalformedQuery {
				return mQueryFactory.update(theQuery, theBaseURI);
			}
		};
	}

	/**
	 * Wraps the specified {@link IndexConnection} to give a connection instance that supports transactions.
	 */
	public static TransactionalConnectableConnection txnFor(final IndexConnection theConnection) {
		// Uses Namespaces.EXTENDED when the caller gives no mapping.
		return txnFor(theConnection, Namespaces.EXTENDED);
	}

	/**
	 * Wraps the specified {@link IndexConnection} to give a connection instance that supports transactions.
	 */
	public static TransactionalConnectableConnection txnFor(final IndexConnection theConnection, final Namespaces theNamespaces) {
		// Unlike openConnection, no metadata is involved. The name comes from the index, the
		// options are empty and there is no memory context.
		return new ConnectableIndexRWConnectionImpl(theConnection.getIndex().getName(),
		                                            theNamespaces,
		                                            theConnection,
		                                            Options.empty(),
		                                            null /* no memory context here */);
	}
}
