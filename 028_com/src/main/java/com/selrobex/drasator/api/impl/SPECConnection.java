/*
 * Runs a client and server connection through a SPECClient, passing a SPECMessageContext with
 * every client call. The select, graph, ask and update builders first check that the connection is
 * open and push outstanding changes. They then hand the client and the current context to a new
 * query object, while add, remove and get return builders bound to this connection. Transaction
 * steps replace mContext with the context the client returns, and a failed client call clears the
 * context's transaction before it is rethrown as a DrasatorException. applyChanges replays a
 * ChangeList onto the client by change type. An admin connection is opened on demand from the
 * context's credentials and is closed together with the client.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.Getter;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.Remover;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

/**
 * <p>Base class for the SPEC Connection Types</p>
 *
 */
public abstract class SPECConnection extends AbstractConnection implements Connection {

	/**
	 * Client
	 */
	private final SPECClient<SPECMessageContext> mClient;

	/**
	 * Context
	 */
	private SPECMessageContext mContext;

	/**
	 * Server URL
	 */
	private final String mServerURL;

	/**
	 * DBMS Connection, opened on demand
	 */
	private AdminConnection mDBMS;

	/**
	 * Create a new SPECConnection.
	 *
	 * @param theServerURL the server URL
	 * @param theViews the connection views
	 * @param theClient the client
	 * @param theContext the context
	 * @param theStreamSourceCreator the creator for stream statement sources
	 */
	protected SPECConnection(String theServerURL,
	                         Views<Connection> theViews,
	                         SPECClient<SPECMessageContext> theClient,
	                         SPECMessageContext theContext,
	                         StreamStatementSources.StatementSourceCreator theStreamSourceCreator) throws DrasatorException {
		super(theViews, theStreamSourceCreator);
		mClient = theClient;
		// mContext is not final because begin, commit and rollback replace it with the context the
		// client returns.
		mContext = theContext;
		mServerURL = theServerURL;
	}

	/**
	 * Get the {@link com.selrobex.drasator.protocols.client.SPECClient} associated with this connection.
	 *
	 * @return the client
	 */
	public SPECClient<SPECMessageContext> getClient() {
		return mClient;
	}

	/**
	 * Returns the {@link com.selrobex.drasator.protocols.SPECMessageContext} used for server communication.
	 *
	 * @return the context
	 */
	public SPECMessageContext getContext() {
		return mContext;
	}

	/**
	 * Accessor fields
	 */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getServerURL() {
		return mServerURL;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isReasoningEnabled() throws DrasatorException {
		// The flag is read from whichever context is current, so it follows any context swapped in
		// by a transaction step.
		return mContext.isReasoningEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isStrictParsing() {
		// The context stores the setting under the STRICT_PARSING key, and the Boolean is unboxed
		// to the primitive return.
		return mContext.<Boolean>get(ParserConfigs.STRICT_PARSING);
	}

	/**
	 * Builders
	 */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Exporter export() throws DrasatorException {
		return new SPECExporter(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AdminConnection admin() throws DrasatorException {
		// The cached admin connection is reused while it is open. A new one is connected when none
		// exists yet or the old one was closed, using the username and password from the context's
		// auth token.
		if (mDBMS == null || !mDBMS.isOpen()) {
			final AuthToken aToken = mContext.getAuth();
			mDBMS = AdminConnectionConfiguration.toServer(mServerURL).credentials(aToken.getUsername(), new String(aToken.getPassword())).connect();
		}

		return mDBMS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Namespaces namespaces() throws DrasatorException {
		// This may open an admin connection as a side effect, and the namespaces are scoped to the
		// context's database.
		return new DatabaseNamespaces(admin(), mContext.getDatabase());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Adder add() throws DrasatorException {
		// Only the open check runs here, and outstanding changes are not pushed, unlike the query
		// builders.
		assertOpen();

		return new AdderImpl(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Remover remove() throws DrasatorException {
		assertOpen();

		return new RemoverImpl(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Getter get() throws DrasatorException {
		assertOpen();

		return new GetterImpl(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SelectQuery select(String theQuery) throws DrasatorException {
		// "tag:drasator:api:" is the base used when none is given. The overloads for graph, ask and
		// update, and removeWithPattern, use the same base.
		return select(theQuery, "tag:drasator:api:");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SelectQuery select(String theQuery, String theBase) throws DrasatorException {
		assertOpen();
		// Outstanding changes are pushed before the query object is built. The query keeps the
		// mContext reference passed now, so a context later swapped in by begin or commit is not
		// seen by that query.
		pushOutstanding();

		return new SPECSelectQuery(this, mClient, mContext, theQuery, theBase);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public GraphQuery graph(String theQuery) throws DrasatorException {
		// Delegates with the default base.
		return graph(theQuery, "tag:drasator:api:");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public GraphQuery graph(String theQuery, String theBase) throws DrasatorException {
		assertOpen();
		pushOutstanding();

		return new SPECGraphQuery(this, mClient, mContext, theQuery, theBase);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BooleanQuery ask(String theQuery) throws DrasatorException {
		// Delegates with the default base.
		return ask(theQuery, "tag:drasator:api:");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BooleanQuery ask(String theQuery, String theBase) throws DrasatorException {
		assertOpen();
		pushOutstanding();

		return new SPECBooleanQuery(this, mClient, mContext, theQuery, theBase);
	}

	@Override
	public UpdateQuery update(String theQuery) throws DrasatorException {
		// Delegates with the default base; the two-argument form also pushes outstanding changes.
		return update(theQuery, "tag:drasator:api:");
	}

	@Override
	public UpdateQuery update(String theQuery, String theBase) throws DrasatorException {
		assertOpen();
		pushOutstanding();

		return new SPECUpdateQuery(this, mClient, mContext, theQuery, theBase);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void _begin() throws DrasatorException {
		try {
			// The context returned by begin replaces the old one, so later calls that pass
			// mContext go through this transaction.
			mContext = (SPECMessageContext) mClient.begin(mContext);
		}
		catch (ClientException e) {
			// On failure mContext is left as it was; only rollback, commit and applyChanges clear
			// the transaction.
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void _rollback() throws DrasatorException {
		try {
			mContext = (SPECMessageContext) mClient.rollback(mContext);
		}
		catch (ClientException e) {
			// The transaction is cleared from the context so later calls are not tied to the
			// failed one, and then the error is rethrown.
			mContext = (SPECMessageContext) mContext.toBuilder().tx(null).build();

			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void _commit() throws DrasatorException {
		try {
			mContext = (SPECMessageContext) mClient.commit(mContext);
		}
		catch (ClientException e) {
			// Same clearing as in rollback, so after a failed commit the connection no longer
			// carries the transaction.
			mContext = (SPECMessageContext) mContext.toBuilder().tx(null).build();

			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isOpen() throws IllegalStateException {
		// The connection reports closed once the client is closed, even if the base class still
		// thinks it is open.
		return super.isOpen() && !mClient.isClosed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void _close() throws DrasatorException {
		// The client is closed first; the admin connection is closed only if admin() ever created
		// one.
		mClient.close();

		if (mDBMS != null) {
			mDBMS.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void applyChanges(ChangeList<ConnectionChangeType, Object> theChanges) throws DrasatorException {
		try {
			for (final Change<ConnectionChangeType, Object> aChange : theChanges) {
				final Object aValue = aChange.getChange();

				// Add and Remove share change(), and the other types call the matching client
				// operation. Each value is cast to the type its change type implies, so a
				// mismatched value fails with a ClassCastException.
				switch (aChange.getChangeType()) {
					case Add:
					case Remove:
						change((StatementSource) aValue, aChange.getChangeType());
						break;
					case RemoveWithPattern:
						removeWithPattern((Statement) aValue);
						break;
					case RemoveContext:
						mClient.removeContext(mContext, (Resource) aValue);
						break;
					case RemoveAll:
						mClient.removeAll(mContext);
						break;
					default:
						// An IllegalArgumentException is not a ClientException, so it leaves the
						// transaction in the context untouched.
						throw new IllegalArgumentException(aChange.getChangeType() + " is not supported");
				}
			}
		}
		catch (ClientException e) {
			// Changes earlier in the list were already sent before the failing one; the
			// transaction is cleared and the error is rethrown.
			mContext = (SPECMessageContext) mContext.toBuilder().tx(null).build();

			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * Private utility method for a change in data
	 *
	 * @param theSource the data to change.
	 * @param theT the type of change. Assumed to be either: Add, Remove.
	 * @throws ClientException the transaction could not be completed.
	 */
	private void change(StatementSource theSource, ConnectionChangeType theT) throws ClientException {
		switch (theT) {
			case Add:
				// A false return from the client becomes a ClientException, which applyChanges
				// turns into a cleared transaction and a DrasatorException.
				if (!mClient.add(mContext, theSource)) {
					throw new ClientException("Adding data to connection failed for unspecified reasons, see server logs");
				}
				break;
			case Remove:
				if (!mClient.remove(mContext, theSource)) {
					throw new ClientException("Removing data to connection failed for unspecified reasons, see server logs");
				}
				break;
			default:
				throw new IllegalArgumentException(theT + " is not supported");
		}
	}

	/**
	 * Private utility method for removing all data for a {@link org.openrdf.model.Statement statement} pattern.
	 *
	 * @see com.selrobex.common.rdf.query.SPARQLUtil#buildRemoveQuery(org.openrdf.model.Statement)
	 * @param theStmt the {@link org.openrdf.model.Statement statement} to remove from the database.
	 * @throws ClientException the transaction could not be completed.
	 */
	private void removeWithPattern(Statement theStmt) throws ClientException {
		final String aErrorMsg = "Removing data to connection failed for unspecified reasons, see server logs";

		// The statement pattern becomes a SPARQL removal update, run with the default base, no
		// bindings and no dataset.
		boolean isUpdateSuccessful = mClient.update(mContext,
		                                                  SPARQLUtil.buildRemoveQuery(theStmt),
		                                                  "tag:drasator:api:",
		                                                  ImmutableMap.<String, String>of(),
		                                                  Datasets.NO_DATASET);
		if (!isUpdateSuccessful) {
			throw new ClientException(aErrorMsg);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size() throws DrasatorException {
		try {
			// Pending changes are pushed first, so the count includes them.
			pushOutstanding();

			return mClient.size(mContext);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}
}
