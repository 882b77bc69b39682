/*
 * Runs every connection operation through a shared SPECClient and a SPECMessageContext that holds
 * the current database, credentials, reasoning and transaction. Transaction calls (_begin,
 * _commit, _rollback) and applyChanges replace the stored context with the one the client returns,
 * or drop its transaction on failure. Queries and the exporter receive the context as it is at
 * their creation, so later operations use whatever context the last transaction call left. An
 * admin connection is opened on demand from the same server URL and credentials, and it is closed
 * together with the client.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Namespaces;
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
import com.selrobex.drasator.reasoning.api.ReasoningType;

import org.openrdf.model.Resource;

/**
 * Connection that performs its operations through a {@link SPECClient}
 */
public abstract class SPECConnection extends AbstractConnection implements Connection {

	/**
	 * Connection to the server
	 */
	private final SPECClient<SPECMessageContext> mClient;
	/**
	 * Context for each operation
	 */
	private SPECMessageContext mContext;
	/**
	 * URL where this connection will be opened against
	 */
	private final String mServerURL;
	/**
	 * DBMS connection used for admin ops
	 */
	private AdminConnection mDBMS;

	protected SPECConnection(String theServerURL, Views<Connection> theViews, SPECClient<SPECMessageContext> theClient, SPECMessageContext theContext, StreamStatementSources.StatementSourceCreator theStreamSourceCreator) throws DrasatorException {
		super(theViews, theStreamSourceCreator);
		mClient = theClient;
		mContext = theContext;
		mServerURL = theServerURL;
	}

	public SPECClient<SPECMessageContext> getClient() {
		return mClient;
	}

	public SPECMessageContext getContext() {
		return mContext;
	}
	
	/**
	 * When the context is not reasoning, NONE is reported whatever reasoning type the context may
	 * still hold.
	 */
	@Override
	public ReasoningType reasoning() throws DrasatorException {
		return mContext.isReasoning() ? mContext.getReasoning() : ReasoningType.NONE;
	}

	@Override
	public boolean isStrictParsing() {
		return mContext.get(ParserConfigs.STRICT_PARSING);
	}
	
	@Override
	public Exporter export() throws DrasatorException {
		return new SPECExporter(this);
	}

	@Override
	public AdminConnection admin() throws DrasatorException {
		// The admin connection is created on first use and again whenever the previous one has
		// been closed, so callers always get an open one. The username and password come from the
		// context's auth token.
		if (mDBMS == null || !mDBMS.isOpen()) {
			AuthToken aToken = mContext.getAuth();
			mDBMS = AdminConnectionConfiguration.toServer(mServerURL)
			                                    .credentials(aToken.getUsername(), new String(aToken.getPassword()))
			                                    .connect();
		}
		
		return mDBMS;
	}

	@Override
	public Namespaces namespaces() throws DrasatorException {
		// This calls admin(), so asking for namespaces can open an admin connection as a side
		// effect.
		return new DatabaseNamespaces(admin(), mContext.getDatabase());
	}
	
	@Override
	public Adder add() throws DrasatorException {
		assertOpen();
		return new AdderImpl(this);
	}
	
	@Override
	public Remover remove() throws DrasatorException {
		assertOpen();
		return new RemoverImpl(this);
	}
	
	@Override
	public Getter get() throws DrasatorException {
		assertOpen();
		return new GetterImpl(this);
	}

	@Override
	public SelectQuery select(String theQuery) throws DrasatorException {
		// Each overload without a base URI uses the fixed base "tag:drasator:api:".
		return select(theQuery, "tag:drasator:api:");
	}

	@Override
	public SelectQuery select(String theQuery, String theBase) throws DrasatorException {
		// The order is: check the connection is open, then pushOutstanding, then build the query.
		// The query captures mClient and the current mContext, so a query built before begin()
		// keeps the pre-transaction context.
		assertOpen();
		pushOutstanding();
		return new SPECSelectQuery(this, mClient, mContext, theQuery, theBase);
	}
	
	@Override
	public GraphQuery graph(String theQuery) throws DrasatorException {
		return graph(theQuery, "tag:drasator:api:");
	}

	@Override
	public GraphQuery graph(String theQuery, String theBase) throws DrasatorException {
		assertOpen();
		pushOutstanding();
		return new SPECGraphQuery(this, mClient, mContext, theQuery, theBase);
	}
	
	@Override
	public BooleanQuery ask(String theQuery) throws DrasatorException {
		return ask(theQuery, "tag:drasator:api:");
	}

	@Override
	public BooleanQuery ask(String theQuery, String theBase) throws DrasatorException {
		assertOpen();
		pushOutstanding();
		return new SPECBooleanQuery(this, mClient, mContext, theQuery, theBase);
	}

    @Override
    public UpdateQuery update(String theQuery) throws DrasatorException {
        return update(theQuery, "tag:drasator:api:");
    }

    @Override
    public UpdateQuery update(String theQuery, String theBase) throws DrasatorException {
        assertOpen();
        pushOutstanding();
        return new SPECUpdateQuery(this, mClient, mContext, theQuery, theBase);
    }

	@Override
	protected void _begin() throws DrasatorException {
		try {
			// The context returned by the client replaces the stored one, so operations and
			// queries created after this run against it.
			mContext = mClient.begin(mContext);		
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	protected void _rollback() throws DrasatorException {
		try {
			mContext = mClient.rollback(mContext);
		}
		catch (ClientException e) {
			// On failure the transaction is removed from the context, so later calls made with it
			// carry no transaction from this failed rollback.
			mContext = mContext.toBuilder()
			                   .tx(null)
			                   .build();

			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	protected void _commit() throws DrasatorException {
		try {
			mContext = mClient.commit(mContext);
		}
		catch (ClientException e) {
			// As in _rollback, a failed commit still removes the transaction from the stored
			// context before the error is rethrown.
			mContext = mContext.toBuilder()
			                   .tx(null)
			                   .build();

			throw SPECClientUtil.toDrasatorException(e);
		}
	}
	
	@Override
	public boolean isOpen() throws IllegalStateException {
		// The connection counts as open only while both the base class state and the client are
		// open.
		return super.isOpen() && !mClient.isClosed();
	}

	@Override
	protected void _close() throws DrasatorException {
		// The client is closed first. The admin connection is closed only if admin() ever created
		// it.
		mClient.close();
		if (mDBMS != null) {
			mDBMS.close();
		}
	}

	@Override
	protected void applyChanges(ChangeList<ConnectionChangeType, Object> theChanges) throws DrasatorException {
		try {
			// Changes go to the server in list order. If one fails, the ones before it have
			// already been sent and the rest are skipped.
			for (Change<ConnectionChangeType, Object> aChange : theChanges) {
				Object o = aChange.getChange();

				switch (aChange.getChangeType()) {
					case Add:
					case Remove:
						StatementSource ss = (StatementSource) o;

						change(ss, aChange.getChangeType());
						break;
					case RemoveContext:
						mClient.removeContext(mContext, (Resource) o);					
						break;
					case RemoveAll:
						mClient.removeAll(mContext);
						break;
					default:
						// An unsupported change type throws IllegalArgumentException, which the
						// ClientException handler below does not catch, so the context keeps its
						// transaction in that case.
						throw new IllegalArgumentException(aChange.getChangeType() + " is not supported");
				}
			}
		}
		catch (ClientException e) {
			// Any client failure, including a false result from change(), clears the transaction
			// from the context before being rethrown as a DrasatorException.
			mContext = mContext.toBuilder()
			                   .tx(null)
			                   .build();

			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	private void change(final StatementSource theSource, final ConnectionChangeType theT) throws ClientException {
		switch (theT) {
			case Add:
				// A false result from the client becomes a ClientException, so it goes through the
				// same transaction-clearing handler in applyChanges as a thrown error.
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

	@Override
	public long size() throws DrasatorException {
		try {
			return mClient.size(mContext);
		} catch (ClientException cle) {
			throw SPECClientUtil.toDrasatorException(cle);
		}
	}
}
