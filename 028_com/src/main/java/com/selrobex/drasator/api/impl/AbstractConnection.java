package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.drasator.stark.query.BooleanQueryResult;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.Path;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.common.view.View;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.Getter;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.Remover;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.drasator.stark.Statement;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.Namespaces;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;
import org.openrdf.rio.ParserConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An abstract base class for a client implementation.</p>
 *
 * <p>This abstract base class provides the infrastructure necessary to implement a JDBC-style Connection
 * abstraction for a database.  All basic operations which are communicated to the server are abstract and must be
 * defined by a child implementation.</p>
 */
public abstract class AbstractConnection implements Connection {

	/**
	 * The {@link Logger logger} for connection operations
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);

	private static final long THRESHOLD = SystemUtil.getPropertyAsLong("drasator.api.connection.pending.stmts.threshold", 100000);

	/**
	 * Keep track of any open query result objects so they can be cleaned up and closed at disconnect-time.
	 */
	private final Collection<QueryResult<?>> mOpenQueryResults = Collections.<QueryResult<?>> synchronizedSet(Sets.newHashSet());

	private final StreamStatementSources.StatementSourceCreator mStreamSourceCreator;

	/**
	 * Whether this connection is open
	 */
	private boolean mOpen = true;

	/**
	 * If there is currently a transaction in progress 
	 */
	private boolean mInTx = false;
	
	/**
	 * Process against database changes.
	 */
	protected final ChangeCollector mCollector;

	/**
	 * Class for managing different views of this connection object
	 */
	protected final Views<Connection> mConnectionViews;
	
	/**
	 * Database that this connection is connected to.
	 */
	private final String mDb;

	/**
	 * Constructor
	 */
	protected AbstractConnection(final String theDb, final Views<Connection> theConnectionViews, final Options theOptions, final StreamStatementSources.StatementSourceCreator theStreamSourceCreatorSupplier) {
		mDb = theDb;
		mConnectionViews = theConnectionViews;
		mStreamSourceCreator = theStreamSourceCreatorSupplier;
		
		// A TX option means this connection is created already inside that transaction, so begin()
		// refuses and commit() or rollback() work at once.
		mInTx = theOptions.get(ConnectionConfiguration.TX) != null;
		
		// The option value is unboxed to int here, so a null value would throw before any
		// collector is built.
		final int aBufferSize = theOptions.get(ConnectionConfiguration.CLIENT_BUFFER_SIZE);
		// The collector is chosen once and cannot change, since mCollector is final. Both kinds
		// get the same client buffer size.
		mCollector = theOptions.is(ConnectionConfiguration.OPTIMIZE_MIXED_UPDATES)
					 ? new MixedChangeCollector(this, aBufferSize)
					 : new OrderedChangeCollector(this, aBufferSize);
	}

	public StreamStatementSources.StatementSourceCreator statementSourceCreator() {
		return mStreamSourceCreator;
	};

	protected static ParserConfig getDefaultParserConfig(final Options theOptions) {
		return ParserConfigs.create(theOptions);
	}

	public abstract boolean isStrictParsing();
	
	protected final void assertOpen() {
		if (!mOpen) {
			throw new IllegalStateException("Cannot perform operations on an closed connection");
		}
	}

	@Override
	public String name() {
		return mDb;
	}

	@Override
	public final <T extends Connection> T as(final Class<T> theView) throws DrasatorException {
		assertOpen();

		// A view this object already implements is returned as is, without asking the view
		// registry.
		if (theView.isInstance(this)) {
			return (T) this;
		}

		try {
			return mConnectionViews.as(this, theView);
		}
		catch (final View.ViewException e) {
			// The match is on the simple class name only, so any view class named SearchConnection
			// gets the search-disabled message.
			if (theView.getSimpleName().equals("SearchConnection")) {
				throw new DrasatorException("The database has search functionality disabled; please enable it if you want literal search enabled as a service or in SPARQL query evaluation.");
			} else {
				throw new DrasatorException(String.format("Could not find an appropriate view implementation of this connection for '%s'.", theView.getName()));
			}
		}
	}

	@Override
	public final void close() throws DrasatorException {
		// A plain close rolls back an open transaction and never commits it.
		close(true);
	}


	/**
	 * Close the current connection.  If there is a pending transaction, roll it back when requested, otherwise
	 * push the outstanding changes.
	 */
	public final void close(final boolean isRollback) throws DrasatorException {
		// Each successful path through this block clears mInTx, so a second close skips it and
		// only runs the open check.
		if (mInTx) {
			if (isRollback) {
				rollback();
			}
			else {
				// Buffered changes go to the open transaction before closing, but no commit is
				// sent here.
				pushOutstanding();
				cleanupTx(true);
			}
		}

		if (mOpen) {
			try {
				_close();
			} finally {
				// The connection is marked closed even if _close throws, so it cannot be used
				// after a failed close.
				mOpen = false;

				// The set holds the raw server results, not the wrappers. Closing them here does
				// not run the untrack hooks, so the set is not changed while it is iterated.
				mOpenQueryResults.forEach(AbstractConnection::closeQuietly);
			}
		}
	}

	@Override
	public UUID begin() throws DrasatorException {
		LOGGER.debug("Begin transaction");
		assertOpen();
		assertNotInTransaction();

		final UUID aTxId;
		// mInTx is set only after _begin returns, so a failed begin leaves the connection outside
		// a transaction.
		aTxId = _begin();

		mInTx = true;

		return aTxId;
	}

	/**
	 * Actually begin the transaction that all further operations should be contained within.
	 * @throws DrasatorException 
	 */
	protected abstract UUID _begin() throws DrasatorException;

	@Override
	public final void rollback() throws DrasatorException {
		assertOpen();

		// Rollback with no transaction is a no-op, not an error.
		if (!mInTx) {
			return;
		}

		try {
			_rollback();
		}
		catch (final UnknownTransactionException e) {
			// exceptions that the server did not know about the given transaction are ignored; local state is still cleaned up
			return;
		}
		finally {
			// Local transaction state and buffered changes are dropped whether the server rollback
			// succeeds, fails or does not know the transaction.
			cleanupTx(true);
		}
	}

	/**
	 * Rollback the transaction specifically.  This is the method that any implementation should define
	 * with the core functionality of stopping the transaction.
	 * @throws DrasatorException 
	 */
	protected abstract void _rollback() throws DrasatorException;


	@Override
	public final CommitResult commit() throws DrasatorException {
		assertOpen();
		assertInTransaction();

		try {
			// Buffered changes must reach the server before _commit. cleanupTx discards whatever
			// is still pending, so any change left unpushed would be lost.
			pushOutstanding();

			return _commit();
		}
		catch (final Exception e) {
			// A DrasatorException passes through unchanged, and any other exception is wrapped in
			// one.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			// The transaction ends locally even when the commit fails, so it cannot be retried or
			// rolled back from this connection.
			cleanupTx(true);
		}
	}

	protected void cleanupTx(final boolean theClose) {
		mInTx = false;
		cleanupPendingChanges(theClose);
	}

	/**
	 * Submit the actual request to commit the given transaction.
	 */
	protected abstract CommitResult _commit() throws DrasatorException;

	/**
	 * Underlying connection close method that must be defined by the implementing class.
	 * @throws DrasatorException 
	 */
	protected abstract void _close() throws DrasatorException;

	@Override
	public boolean isOpen() throws IllegalStateException {
		return mOpen;
	}

	protected final boolean isInTransaction() {
		return mInTx;
	}

	protected final void assertInTransaction() throws DrasatorException {
		if (!isInTransaction()) {
			throw new DrasatorException("Unable to complete operation, a transaction has not been initiated.");
		}
	}

	protected final void assertNotInTransaction() throws DrasatorException {
		if (isInTransaction()) {
			throw new DrasatorException("A transaction is already open");
		}
	}

	/**
	 * Push any currently pending transactional change requests to the underlying connection
	 * so that they are visible to the transaction.
	 * @throws DrasatorException 
	 */
	protected void pushOutstanding() throws DrasatorException {
		// Outside a transaction there is nothing buffered to push.
		if (mInTx) {
			mCollector.pushOutstanding(false);
		}
	}

	/**
	 * Cleanup any pending changes, if they are already contained within the pending change 
	 * set to apply. 
	 * @param theClosePending 
	 */
	protected void cleanupPendingChanges(final boolean theClosePending) {
		mCollector.cleanupPendingChanges(theClosePending);
	}

	final void apply(final ConnectionChangeType theChangeType, final Statement theChange) throws DrasatorException {
		if (!isInTransaction()) {
			throw new DrasatorException("Unable to complete operation, a transaction has not been initiated.");
		}

		try {
			mCollector.apply(theChangeType, theChange);
		}
		catch (final Exception e) {
			// Any failure while buffering a change ends the transaction locally and drops its
			// pending changes, so the caller must begin again.
			cleanupTx(true);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	final void apply(final ConnectionChangeType theChangeType, final Collection<Statement> theChange) throws DrasatorException {
		if (!isInTransaction()) {
			throw new DrasatorException("Unable to complete operation, a transaction has not been initiated.");
		}
		try {
			// Same failure rule as the single-statement form.
			mCollector.apply(theChangeType, theChange);
		}
		catch (final Exception e) {
			cleanupTx(true);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	final void apply(final Change<ConnectionChangeType, Object> theChange) throws DrasatorException {
		if (!isInTransaction()) {
			throw new DrasatorException("Unable to complete operation, a transaction has not been initiated.");
		}
		try {
			// Same failure rule as the single-statement form.
			mCollector.apply(theChange);
		}
		catch (final Exception e) {
			cleanupTx(true);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Apply the given set of changes to the database side
	 */
	protected abstract CommitResult applyChanges(ChangeList<ConnectionChangeType, Object> theChanges, boolean theCommit) throws DrasatorException;

	/**
	 * The raw result is registered so that close() can close it even if the caller never does.
	 */
	private <T, R extends QueryResult<T>> R trackQueryResult(R theOpen) {
		mOpenQueryResults.add(theOpen);
		return theOpen;
	}

	private static void closeQuietly(final QueryResult<?> theResult) {
		try {
			theResult.close();
		}
		catch (final RuntimeException e) {
			LOGGER.warn("Error closing a query result", e);
		}
	}

	private void untrackQueryResult(QueryResult<?> theOpen) {
		mOpenQueryResults.remove(theOpen);
	}

	protected final SelectQueryResult executeSelect(final SelectQuery theSelectQuery) {
		assertOpen();

		// The wrapper untracks the raw result when it is closed, and it refuses iteration once the
		// connection is closed.
		return new ConnectionSelectQueryResult(trackQueryResult(_select(theSelectQuery)), this);
	}

	protected final SelectQueryResult executeSelectPlan(final com.selrobex.drasator.api.SelectPlanQuery theQuery) {
		assertOpen();

		return new ConnectionSelectQueryResult(trackQueryResult(_selectPlan(theQuery)), this);
	}

	/**
	 * Runs a query plan given as text. A connection whose server runs no query plans (the embedded kernel's query
	 * engine takes SPARQL only) refuses it.
	 */
	protected SelectQueryResult _selectPlan(final com.selrobex.drasator.api.SelectPlanQuery theQuery) {
		throw new DrasatorException("Query plans are not executed by this connection: give the SPARQL query instead");
	}

	protected final GraphQueryResult executeGraph(final GraphQuery theQuery) {
		assertOpen();

		return new ConnectionGraphQueryResult(trackQueryResult(_graph(theQuery)), this);
	}

	final PathQueryResult executePaths(final PathQuery theQuery) {
		assertOpen();

		return new ConnectionPathsQueryResult(trackQueryResult(_paths(theQuery)), this);
	}

	protected final BooleanQueryResult executeAsk(final BooleanQuery theQuery) {
		assertOpen();

		return new ConnectionBooleanQueryResult(trackQueryResult(_ask(theQuery)), this);
	}

	protected final void executeUpdate(final UpdateQuery theQuery) {
		assertOpen();
		// Updates produce no result object, so nothing is tracked.
		_update(theQuery);
	}

	protected abstract SelectQueryResult _select(final SelectQuery theQuery);

	protected abstract GraphQueryResult _graph(final GraphQuery theQuery);

	protected abstract BooleanQueryResult _ask(final BooleanQuery theQuery);

	protected abstract PathQueryResult _paths(final PathQuery theQuery);

	protected abstract void _update(final UpdateQuery theQuery);

	protected abstract String explain(Query<?> theQuery);

	@Override
	public final SelectQuery select(final String theQuery) throws DrasatorException {
		// A query with no base given uses "tag:drasator:api:" as its base.
		return select(theQuery, "tag:drasator:api:");
	}

	@Override
	public final GraphQuery graph(final String theQuery) throws DrasatorException {
		return graph(theQuery, "tag:drasator:api:");
	}

	@Override
	public final PathQuery paths(final String theQuery) throws DrasatorException {
		return paths(theQuery, "tag:drasator:api:");
	}

	@Override
	public final BooleanQuery ask(final String theQuery) throws DrasatorException {
		return ask(theQuery, "tag:drasator:api:");
	}

	@Override
	public final UpdateQuery update(final String theQuery) throws DrasatorException {
		return update(theQuery, "tag:drasator:api:");
	}

	@Override
	public final Adder add() throws DrasatorException {
		assertOpen();

		return new AdderImpl(this);
	}

	@Override
	public final Remover remove() throws DrasatorException {
		assertOpen();

		return new RemoverImpl(this);
	}

	@Override
	public final Getter get() throws DrasatorException {
		assertOpen();

		return new GetterImpl(this);
	}

	private static class ConnectionSelectQueryResult extends ConnectionQueryResult<BindingSet> implements SelectQueryResult {

		protected ConnectionSelectQueryResult(final SelectQueryResult theResult, final AbstractConnection theConnection) {
			super(theResult, theConnection);
		}

		@Override
		public List<String> variables() throws QueryExecutionFailure {
			assertOpen();

			return ((SelectQueryResult) mResult).variables();
		}
	}

	private static class ConnectionGraphQueryResult extends ConnectionQueryResult<Statement> implements GraphQueryResult {

		protected ConnectionGraphQueryResult(final GraphQueryResult theResult, final AbstractConnection theConnection) {
			super(theResult, theConnection);
		}

		@Override
		public Namespaces namespaces() throws QueryExecutionFailure {
			assertOpen();

			return ((GraphQueryResult) mResult).namespaces();
		}
	}

	private static class ConnectionBooleanQueryResult extends ConnectionQueryResult<Boolean> implements BooleanQueryResult {

		protected ConnectionBooleanQueryResult(final BooleanQueryResult theResult, final AbstractConnection theConnection) {
			super(theResult, theConnection);
		}
	}

	private static class ConnectionPathsQueryResult extends ConnectionQueryResult<Path> implements PathQueryResult {

		ConnectionPathsQueryResult(final PathQueryResult theResult, final AbstractConnection theConnection) {
			super(theResult, theConnection);
		}

		@Override
		public List<String> getPathStartVariableNames() {
			return ((PathQueryResult) mResult).getPathStartVariableNames();
		}

		@Override
		public List<String> getPathEndVariableNames() {
			return ((PathQueryResult) mResult).getPathEndVariableNames();
		}

		@Override
		public List<String> getEdgeVariableNames() {
			return ((PathQueryResult) mResult).getEdgeVariableNames();
		}
	}

	/**
	 * Wraps a tracked result. hasNext, next and remove throw IllegalStateException once the owning
	 * connection is closed, while close is always allowed.
	 */
	private static class ConnectionQueryResult<T> extends OnCloseQueryResult<T> {

		/**
		 * The connection that created this query result
		 */
		protected final AbstractConnection mConn;

		protected ConnectionQueryResult(QueryResult<T> theResult, AbstractConnection theConnection) {
			// The hook removes the raw result, which is the same object that was added to
			// mOpenQueryResults.
			super(theResult, () -> theConnection.untrackQueryResult(theResult));
			mConn = theConnection;
		}

		protected void assertOpen() {
			if (!mConn.isOpen()) {
				throw new IllegalStateException("Cannot perform operations on an closed connection");
			}
		}

		@Override
		public final boolean hasNext() throws QueryExecutionFailure {
			assertOpen();
			return super.hasNext();
		}

		@Override
		public final T next() throws QueryExecutionFailure {
			assertOpen();
			return super.next();
		}

		@Override
		public final void remove() throws QueryExecutionFailure {
			assertOpen();
			super.remove();
		}
	}
	
	/**
	 * Delegates to the wrapped result and runs a hook after that result is closed.
	 */
	private static class OnCloseQueryResult<T> implements QueryResult<T> {
		protected final QueryResult<T> mResult;
		
		private final Runnable mOnClose;

		public OnCloseQueryResult(final QueryResult<T> theResult, final Runnable theOnClose) {
			mResult = theResult;
			mOnClose = theOnClose;
		}

		@Override
		public final void close() throws QueryExecutionFailure {
			try {
				mResult.close();
			}
			finally {
				// The hook runs even if closing the wrapped result throws, so the result is always
				// untracked.
				mOnClose.run();
			}
		}

		@Override
		public boolean hasNext() throws QueryExecutionFailure {
			return mResult.hasNext();
		}

		@Override
		public T next() throws QueryExecutionFailure {
			return mResult.next();
		}

		@Override
		public void remove() throws QueryExecutionFailure {
			mResult.remove();
		}
	}
}
