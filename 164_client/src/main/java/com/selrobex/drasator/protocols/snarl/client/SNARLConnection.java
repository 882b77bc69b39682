/*
 * Implements the Connection API on top of a SNARLClient and a mutable SPECConnectionContext. Query
 * methods check that the connection is open, call pushOutstanding, and build SNARL query objects
 * that hold the client and the current context. Pending adds, removes and context removals are
 * replayed through the client in applyChanges. The transaction hooks replace the stored context
 * with the one the server returns; when a commit, rollback or change fails, the transaction is
 * cleared locally. An admin connection is opened on demand with the same credentials and cached
 * until it is closed.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionViews;
import com.selrobex.drasator.api.Getter;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.Remover;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.api.impl.AdderImpl;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.api.impl.DatabaseNamespaces;
import com.selrobex.drasator.api.impl.GetterImpl;
import com.selrobex.drasator.api.impl.RemoverImpl;
import com.selrobex.drasator.protocols.SPECConnectionContext;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.client.SPECClientUtil;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;

/**
 * <p>Implementation of the {@link Connection} interface using a Snarl connection</p>
 * 
 */
@SuppressWarnings("unused")
public final class SNARLConnection extends AbstractConnection implements Connection {

	/**
	 * Owned by this connection: _close closes it, and isOpen reports false once it is closed.
	 */
	private final SNARLClient mClient;

	/**
	 * Not final: replaced after begin, commit and rollback, and rebuilt without a transaction
	 * after failures.
	 */
	private SPECConnectionContext mContext;

    /** The server URL this connection points to */
    private final String mServerURL;

    /** Cached DBMS if asked for, reused if the connection is still valid */
    private AdminConnection mDBMS;

	SNARLConnection(final String theServerURL,
                    final ConnectionViews theViews,
                    final SNARLClient theClient,
                    final SPECConnectionContext theContext) throws DrasatorException {
		// Embedded clients get reusable TRIG statement sources, and remote clients get one-time
		// sources.
		super(theViews, theClient.isEmbeddedClient()
                        ? StreamStatementSources.reusable(RDFFormat.TRIG, DrasatorConfiguration.getDefaultParserConfig())
                        : StreamStatementSources.oneTime(DrasatorConfiguration.getDefaultParserConfig()));
		mClient = theClient;
		mContext = theContext;
        mServerURL = theServerURL;
	}

	public SNARLClient getClient() {
		return mClient;
	}

	public SPECConnectionContext getContext() {
		return mContext;
	}

    @Override
    public AdminConnection admin() throws DrasatorException {
        // Opens a new admin connection when none is cached or the cached one has been closed.
        if (mDBMS == null || !mDBMS.isOpen()) {
            AuthToken aToken = mContext.getAuth();
            // The char[] password from the stored auth token is copied into a String for the admin
            // credentials builder.
            mDBMS = AdminConnectionConfiguration.toServer(mServerURL).credentials(aToken.getUsername(), new String(aToken.getPassword())).connect();
        }
        return mDBMS;
    }

    @Override
    public Namespaces namespaces() throws DrasatorException {
        // Each call builds a new DatabaseNamespaces, and may open the admin connection if none is
        // open.
        return new DatabaseNamespaces(admin(), mContext.getDatabase());
    }

	public Adder add() throws DrasatorException {
        assertOpen();
		return new AdderImpl(this);
	}

	public Remover remove() throws DrasatorException {
        assertOpen();
		return new RemoverImpl(this);
	}

	public Getter get() throws DrasatorException {
        assertOpen();
		return new GetterImpl(this);
	}

	public SelectQuery select(final String theQuery) throws DrasatorException {
		return select(theQuery, "tag:drasator:api:");
	}

	public SelectQuery select(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        pushOutstanding();
		// The query object receives mContext as it is now; a later begin or commit reassigns the
		// field but not the reference the query holds.
		return new SNARLSelectQuery(this, mClient, mContext, theQuery, theBase);
	}

	public GraphQuery graph(final String theQuery) throws DrasatorException {
		return graph(theQuery, "tag:drasator:api:");
	}

	public GraphQuery graph(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();
        pushOutstanding();
        return new SNARLGraphQuery(this, mClient, mContext, theQuery, theBase);
	}

	public BooleanQuery ask(final String theQuery) throws DrasatorException {
		return ask(theQuery, "tag:drasator:api:");
	}

	public BooleanQuery ask(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();
        pushOutstanding();
        return new SNARLBooleanQuery(this, mClient, mContext, theQuery, theBase);
	}
	
	public UpdateQuery update(final String theQuery) throws DrasatorException {
		return update(theQuery, "tag:drasator:api:");
	}

	public UpdateQuery update(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();
        pushOutstanding();
        return new SNARLUpdateQuery(this, mClient, mContext, theQuery, theBase);
	}

	protected void _begin() throws DrasatorException {
		try {
			mContext = mClient.begin(mContext);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	protected void _rollback() throws DrasatorException {
		try {
			mContext = mClient.rollback(mContext);
		}
		catch (ClientException e) {
			// Clearing the transaction locally keeps the connection usable: without it, the next
			// begin would fail the client's check that no transaction is present.
			mContext = mContext.toBuilder().tx(null).build();
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	protected void _commit() throws DrasatorException {
		try {
			mContext = mClient.commit(mContext);
		}
		catch (ClientException e) {
			mContext = mContext.toBuilder().tx(null).build();
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	public boolean isOpen() throws IllegalStateException {
        // Open only while the base state is open and the client has not been closed.
        return super.isOpen() && !mClient.isClosed();
	}

	@Override
	protected void _close() throws DrasatorException {
		// The client is closed first, then any cached admin connection.
		mClient.close();
        if (mDBMS != null) {
            mDBMS.close();
        }
	}

    @Override
    protected void cleanupPendingChanges() {
        // Only for remote clients: the statement sources in pending changes are closed. A close
        // failure is logged, not thrown, so the remaining sources and the base cleanup still run.
        if (!mClient.isEmbeddedClient()) {
            for (Change aChange : mPendingChanges) {
                if (aChange.getChange() instanceof StatementSource) {
                    try {
                        ((StatementSource) aChange.getChange()).close();
                    }
                    catch (Exception e) {
                        LOGGER.warn("There was an error closing a statement source, message was: " + e.getMessage());
                    }
                }
            }
        }
        super.cleanupPendingChanges();
    }

    protected void applyChanges(final ChangeList<ConnectionChangeType, Object> theChanges) throws DrasatorException {
		try {
			// Changes are sent in list order, and the first failure stops the loop; earlier
			// changes have already been sent. A ClientException clears the transaction. An
			// unsupported type raises IllegalArgumentException and leaves the context unchanged.
			for (Change<ConnectionChangeType, Object> aChange : theChanges) {
				Object o=aChange.getChange();
				switch (aChange.getChangeType()) {
					case Add:
					case Remove:
						StatementSource ss=(StatementSource) o;
						change(ss, aChange.getChangeType());
						break;
					case RemoveContext:
						((SPECClient)mClient).removeContext(mContext, (Resource) o);
						break;
					case RemoveAll:
						mClient.removeAll(mContext);
						break;
					default:
						throw new IllegalArgumentException(aChange.getChangeType()+" is not supported");
				}
			}
		}
		catch (ClientException e) {
			mContext=mContext.toBuilder().tx(null).build();
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	private void change(final StatementSource theSource, final ConnectionChangeType theT) throws ClientException {

		switch (theT) {
			case Add:
				// A false reply from the server becomes a ClientException, so applyChanges clears
				// the transaction just as it does for a transport failure.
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
					throw new IllegalArgumentException(theT+" is not supported");
		}
	}
	
	@Override
	public long size() throws DrasatorException {
		try {
			// Does not check that the connection is open; the client call is made with whatever
			// context is stored.
			return mClient.size(mContext);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}
}
