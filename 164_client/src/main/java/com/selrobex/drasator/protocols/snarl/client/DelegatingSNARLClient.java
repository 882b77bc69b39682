/*
 * Wraps another SNARLClient and forwards every interface call to it unchanged, returning its
 * result and letting its exceptions propagate. Subclasses supply the wrapped client through the
 * protected constructor and can override single methods to add work around the call, while the
 * other methods keep plain forwarding. getClient gives subclasses the wrapped instance. No state
 * is kept beyond that one reference.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.protocols.SPECConnectionContext;

import java.util.Map;

import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

public class DelegatingSNARLClient implements SNARLClient {
	/**
	 * The single wrapped client, set once at construction and never replaced, so each call goes to
	 * the same instance.
	 */
	private final SNARLClient mClient;

	/**
	 * Protected so only subclasses can build a wrapper. The argument is stored as given with no
	 * null check, so a null client fails with NullPointerException on the first forwarded call.
	 */
	protected DelegatingSNARLClient(final SNARLClient theClient) {
		mClient = theClient;
	}

	@Override
	public boolean isClosed() {
		return mClient.isClosed();
	}

	/**
	 * Lets subclass overrides reach the wrapped client directly, for example to call it before or
	 * after their own work.
	 */
	protected SNARLClient getClient() {
		return mClient;
	}

	@Override
	public boolean isEmbeddedClient() {
		return mClient.isEmbeddedClient();
	}

	@Override
	public boolean add(final SPECConnectionContext theContext, final StatementSource theStmtsToAdd) throws ClientException {
		return mClient.add(theContext, theStmtsToAdd);
	}

	@Override
	public boolean ask(final SPECConnectionContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		return mClient.ask(theContext, theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset);
	}

	@Override
	public SPECConnectionContext begin(final SPECConnectionContext theContext) throws ClientException {
		return mClient.begin(theContext);
	}

	@Override
	public void close() {
		// Closing the wrapper closes the wrapped client itself; the wrapper has no closed state of
		// its own, and isClosed simply asks the wrapped client.
		mClient.close();
	}

	@Override
	public SPECConnectionContext commit(final SPECConnectionContext theContext) throws ClientException {
		return mClient.commit(theContext);
	}

	@Override
	public SPECConnectionContext connect(final String theIndex, final String theUser, final char[] thePW, final Options theOptions) throws ClientException {
		return mClient.connect(theIndex, theUser, thePW, theOptions);
	}

	@Override
	public String explain(final SPECConnectionContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		return mClient.explain(theContext, theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset);
	}

	@Override
	public GraphQueryResult graph(final SPECConnectionContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		return mClient.graph(theContext, theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset);
	}

	@Override
	public boolean remove(final SPECConnectionContext theContext, final StatementSource theStmtsToAdd) throws ClientException {
		return mClient.remove(theContext, theStmtsToAdd);
	}

	@Override
	public boolean removeAll(final SPECConnectionContext theContext) throws ClientException {
		return mClient.removeAll(theContext);
	}

	@Override
	public boolean removeContext(final SPECConnectionContext theContext, final Resource theContextToRemove) throws ClientException {
		return mClient.removeContext(theContext, theContextToRemove);
	}

	@Override
	public SPECConnectionContext rollback(final SPECConnectionContext theContext) throws ClientException {
		return mClient.rollback(theContext);
	}

	@Override
	public TupleQueryResult select(final SPECConnectionContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		return mClient.select(theContext, theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset);
	}

	@Override
	public Boolean update(final SPECConnectionContext theContext, final String theQuery, final String theBaseURI, Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		// Unlike the other query calls, update takes no limit or offset, and it returns a boxed
		// Boolean exactly as the wrapped client gives it.
		return mClient.update(theContext, theQuery, theBaseURI, theBindings, theDataset);
	}

	@Override
	public long size(final SPECConnectionContext theContext) throws ClientException {
		return mClient.size(theContext);
	}

    @Override
    public <T> Message<SPECConnectionContext, T> execute(Message<SPECConnectionContext, ?> thePacket) throws Exception {
        // Passes a raw protocol message straight through. The result type T is inferred at the
        // call site, and any Exception propagates, not only ClientException.
        return mClient.execute(thePacket);
    }
}
