/*
 * Gives client code a connection to a database served over HTTP, with every remote call going
 * through one HttpClientAPIUtil. The add/remove/get builders and the select, graph, ask and update
 * query objects are all created here. The base class drives the transaction hooks, which keep the
 * server transaction id in mTransactionId, and applyChanges sends each pending change under that
 * id. Select and graph results are registered with the base class and wrapped so they check the
 * connection is open and unregister themselves on close. An admin connection is opened lazily,
 * cached, and closed together with this connection.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionViews;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.Remover;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.api.impl.AdderImpl;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.api.impl.DatabaseNamespaces;
import com.selrobex.drasator.api.impl.GetterImpl;
import com.selrobex.drasator.api.impl.RemoverImpl;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>
 * A {@link com.selrobex.drasator.api.Connection} implementation that works with a Drasator database exposed as an
 * HTTP service.
 * </p>
 * 
 */
public final class HttpConnection extends AbstractConnection implements Connection {

	/**
	 * Holds the options and the closed flag that getOptions and isOpen read, besides carrying out
	 * every server request.
	 */
	private final HttpClientAPIUtil api;
	/**
	 * Set by _begin and reset to null in a finally block by _rollback and _commit, so it is null
	 * outside a transaction; applyChanges passes it to the server and getTxId exposes it.
	 */
	private UUID mTransactionId;

	/**
	 * Cached by admin() and closed and cleared by _close.
	 */
	private AdminConnection mDBMS;

	HttpConnection(final ConnectionViews theViews, final URL theURL, final String theUsername, final String thePassphrase, final Options theOptions) {
		this(theViews, new HttpClientAPIUtil(theURL, theUsername, thePassphrase, theOptions));
	}

	HttpConnection(final ConnectionViews theViews, final HttpClientAPIUtil theAPI) {
		// The base class is given a one-time statement source set up with the default parser
		// configuration.
		super(theViews, StreamStatementSources.oneTime(DrasatorConfiguration.getDefaultParserConfig()));
		api = theAPI;
	}

	public Options getOptions() {
		return api.getOptions();
	}

	public HttpClientAPIUtil getApi() {
		return api;
	}

	public UUID getTxId() {
		return mTransactionId;
	}

	/**
	 * HttpDriver.connect calls this right after building the connection, so any exception from
	 * api.home() is raised from connect, where an AuthenticationException becomes a
	 * DrasatorAuthenticationException.
	 */
	@SuppressWarnings("unchecked")
	void home() throws DrasatorException {
		api.home();
	}

	@Override
	public Adder add() throws DrasatorException {
		// Each call checks the connection is open and returns a new builder bound to this
		// connection.
		assertOpen();
		return new AdderImpl(this);
	}

	@Override
	public Remover remove() throws DrasatorException {
		assertOpen();
		return new RemoverImpl(this);
	}

	@Override
	public GetterImpl get() throws DrasatorException {
		assertOpen();
		return new GetterImpl(this);
	}

	@Override
	public SelectQuery select(final String theQuery) throws DrasatorException {
		// The one-argument query methods all use the fixed base "tag:drasator:api:".
		return select(theQuery, "tag:drasator:api:");
	}

	@Override
	public SelectQuery select(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();
		// The query object is built only after pushOutstanding returns, and a
		// MalformedQueryException from its constructor is rethrown wrapped in a DrasatorException;
		// graph, ask and update follow the same steps.
		pushOutstanding();
		try {
			return new HttpSelectQuery(this, theQuery, theBase);
		}
		catch (MalformedQueryException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public GraphQuery graph(final String theQuery) throws DrasatorException {
		return graph(theQuery, "tag:drasator:api:");
	}

	@Override
	public GraphQuery graph(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();
		pushOutstanding();
		try {
			return new HttpGraphQuery(this, theQuery, theBase);
		}
		catch (MalformedQueryException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public BooleanQuery ask(final String theQuery) throws DrasatorException {
		return ask(theQuery,  "tag:drasator:api:");
	}

	@Override
	public BooleanQuery ask(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();
		pushOutstanding();
		try {
			return new HttpBooleanQuery(this, theQuery, theBase);
		}
		catch (MalformedQueryException e) {
			throw new DrasatorException(e);
		}
	}

    @Override
	public UpdateQuery update(final String theQuery) throws DrasatorException {
		return update(theQuery, "tag:drasator:api:");
	}

	@Override
    public UpdateQuery update(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        pushOutstanding();
        try {
            return new HttpUpdateQuery(this, theQuery, theBase);
        }
        catch (MalformedQueryException e) {
            throw new DrasatorException(e);
        }
    }

	@Override
	public long size() throws DrasatorException {
		assertOpen();
		// Unlike the query methods, size goes to the server without calling pushOutstanding first.
		return api.size();
	}

	@Override
	protected void _begin() throws DrasatorException {
		if (api != null) {
			mTransactionId = api.beginTransaction();
		}
	}

	@Override
	protected void _rollback() throws DrasatorException {
		// Rollback is sent only when a transaction id exists, and the finally block clears the id
		// even when the server call throws, so no stale id survives a failed rollback.
		if (api != null && mTransactionId != null) {
			try {
				api.rollbackTransaction(mTransactionId);
			}
			finally {
				mTransactionId = null;
			}
		}
	}

	@Override
	protected void _commit() throws DrasatorException {
		if (api != null) {
			try {
				// Commit sends whatever id is held, with no null check, and the finally block
				// clears it whether or not commitTransaction throws.
				api.commitTransaction(mTransactionId);
			}
			finally {
				mTransactionId = null;
			}
		}
	}

	@Override
	protected void cleanupPendingChanges() {
		// Every statement source among the pending changes is closed before the base cleanup runs;
		// a failure is only logged, so one bad source does not stop the others from being closed.
		for (final Change aChange : mPendingChanges) {
			if (aChange.getChange() instanceof StatementSource) {
				try {
					((StatementSource) aChange.getChange()).close();
				}
				catch (Exception e) {
					LOGGER.warn("There was an error closing a statement source, message was: " + e.getMessage());
				}
			}
		}
		super.cleanupPendingChanges();
	}

	@Override
	protected void applyChanges(final ChangeList<ConnectionChangeType, Object> theChanges) throws DrasatorException {
		// Each change is sent under the current transaction id. An add must carry a
		// StatementSource. A remove dispatches on its payload: StatementSource to appendRemove,
		// Resource to clearContext for that context, Boolean true to clear, null to clearContext
		// with null.
		for (Change<ConnectionChangeType, Object> aChange : theChanges) {
			@SuppressWarnings("unchecked")
			final boolean isAdd = aChange.getChangeType().isAdd();
			if (isAdd) {
				if (aChange.getChange() instanceof StatementSource) {
					api.appendAdd(mTransactionId, (StatementSource) aChange.getChange());
				}

				else {
					// Any add payload other than a StatementSource stops the loop, and changes
					// already sent are not undone here.
					throw new IllegalArgumentException("Unidentified change type");
				}
			}

			else {
				if (aChange.getChange() instanceof StatementSource) {
					api.appendRemove(mTransactionId, (StatementSource) aChange.getChange());
				}

				else if (aChange.getChange() instanceof Resource) {
					api.clearContext(mTransactionId, (Resource) aChange.getChange());
				}

				else if (aChange.getChange() instanceof Boolean && (Boolean) aChange.getChange()) {
					final boolean isClearAll = (Boolean) aChange.getChange();
					if (isClearAll) {
						api.clear(mTransactionId);
					}
				}

				else if (aChange.getChange() == null) {
					api.clearContext(mTransactionId, null);
				}

				else {
					throw new IllegalArgumentException("Unidentified change type");
				}
			}
		}
	}

	@Override
	protected void _close() throws DrasatorException {
		// The helper is closed first; mDBMS is then closed and set to null, so a later admin()
		// call asks for a new admin connection.
		api.close();

		if (mDBMS != null) {
			mDBMS.close();
			mDBMS = null;
		}
	}

	@Override
	public boolean isOpen() throws IllegalStateException {
		// Reports false as soon as either the helper or the base connection is closed.
		return !api.isClosed() && super.isOpen();
	}

	@Override
	public AdminConnection admin() throws DrasatorException {
		// The cached admin connection is reused while open; a missing or closed one is replaced by
		// a new one from the helper.
		if (mDBMS == null || !mDBMS.isOpen()) {
			mDBMS = api.getAdminConnection();
		}

		return mDBMS;
	}

	@Override
	public Namespaces namespaces() throws DrasatorException {
		// A new DatabaseNamespaces is built on every call, over the admin connection and the
		// DATABASE option cast to String.
		return new DatabaseNamespaces(admin(), (String)getOptions().get(ConnectionConfiguration.DATABASE));
	}

	/**
	 * Package-private entry points for the query classes; ask, explain and update return the
	 * server's value directly, with nothing tracked.
	 */
	boolean executeAsk(final UUID txId, final String query, final String theBase, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset, final Options theQueryOptions) throws DrasatorException {
		return getApi().executeAsk(txId, query, theBase, theLimit, theOffset, theBindings, theDataset, theQueryOptions);
	}

	String executeExplain(final String query, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset, final Options theQueryOptions) throws DrasatorException {
		return getApi().executeExplain(query, theBaseURI, theLimit, theOffset, theBindings, theDataset, theQueryOptions);
	}

	TupleQueryResult executeSelect(final UUID txId, final String query, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset, final Options theQueryOptions) throws DrasatorException {
		TupleQueryResult aResult = getApi().executeSelect(txId, query, theBaseURI, theLimit, theOffset, theBindings, theDataset, theQueryOptions);
		// The raw result is what gets tracked, so the wrapper must untrack that same raw object
		// when it closes.
		trackQueryResult(aResult);
		return new HTTPConnectionTupleQueryResult(aResult, this);
	}

	Boolean executeUpdate(final String query, final String theBaseURI, final Map<String, Value> theBindings, final Dataset theDataset) throws DrasatorException {
	    return getApi().executeUpdate(query, theBaseURI, theBindings, theDataset);
	}

	GraphQueryResult executeGraph(final UUID txId, final String query, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset, final Options theQueryOptions) throws DrasatorException {
		GraphQueryResult aResult = getApi().executeGraph(txId, query, theBaseURI, theLimit, theOffset, theBindings, theDataset, theQueryOptions);
        trackQueryResult(aResult);
        return new HTTPConnectionGraphQueryResult(aResult, this);
	}

	/**
	 * Shared base for the result wrappers; its assertOpen throws IllegalStateException once the
	 * owning connection is no longer open.
	 */
	protected abstract class AbstractHTTPConnectionQueryResult {

		protected final HttpConnection mConn;

		AbstractHTTPConnectionQueryResult(final HttpConnection theConnection) {
			mConn = theConnection;
		}

		protected void assertOpen() {
			if (!mConn.isOpen()) {
				throw new IllegalStateException("Cannot perform operations on an closed connection");
			}
		}
	}

	protected class HTTPConnectionTupleQueryResult extends AbstractHTTPConnectionQueryResult implements TupleQueryResult {

		protected final TupleQueryResult mResult;

		protected HTTPConnectionTupleQueryResult(final TupleQueryResult theResult, final HttpConnection theConnection) {
			super(theConnection);
			this.mResult = theResult;
		}

		/**
		 * If the connection is already closed this returns without untracking or closing the raw
		 * result, whereas the graph wrapper's close throws in that case.
		 */
		public void close() throws QueryEvaluationException {
			if (!mConn.isOpen()) {
				return;
			}

			mConn.untrackQueryResult(mResult);
			mResult.close();
		}

		/**
		 * Each iteration call checks the connection first, so reading after the connection closes
		 * throws IllegalStateException instead of reaching the raw result.
		 */
		public boolean hasNext() throws QueryEvaluationException {
			assertOpen();
			return mResult.hasNext();
		}

		public BindingSet next() throws QueryEvaluationException {
			assertOpen();
			return mResult.next();
		}

		public void remove() throws QueryEvaluationException {
			assertOpen();
			mResult.remove();
		}

		public List<String> getBindingNames() throws QueryEvaluationException {
			assertOpen();
			return mResult.getBindingNames();
		}
	}

	protected class HTTPConnectionGraphQueryResult extends AbstractHTTPConnectionQueryResult implements GraphQueryResult {

		protected final GraphQueryResult mResult;

		protected HTTPConnectionGraphQueryResult(final GraphQueryResult theResult, final HttpConnection theConnection) {
			super(theConnection);
			this.mResult = theResult;
		}

		@Override
		public void close() throws QueryEvaluationException {
			// Closing this graph result after the connection has closed throws
			// IllegalStateException, and the raw result is then neither untracked nor closed.
			assertOpen();
			mConn.untrackQueryResult(mResult);
			mResult.close();
		}

		@Override
		public boolean hasNext() throws QueryEvaluationException {
			assertOpen();
			return mResult.hasNext();
		}

		@Override
		public Statement next() throws QueryEvaluationException {
			assertOpen();
			return mResult.next();
		}

		@Override
		public void remove() throws QueryEvaluationException {
			assertOpen();
			mResult.remove();
		}

		@Override
		public Map<String, String> getNamespaces() throws QueryEvaluationException {
			assertOpen();
			return mResult.getNamespaces();
		}
	}
}
