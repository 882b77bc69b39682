/*
 * Wraps another SPECClient and passes each SPECClient call on through delegate(), returning the
 * delegate's result unchanged. Because every method calls delegate() rather than reading mClient
 * directly, a subclass can override single methods to change behaviour, and an override of
 * delegate() alone redirects all calls. The only state is the wrapped client, fixed at
 * construction. Guava's ForwardingObject also routes toString() through delegate().
 */
package com.selrobex.drasator.protocols.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.google.common.collect.ForwardingObject;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;

/**
 * <p>A {@link SPECClient} which forwards all calls to another client.</p>
 */
public class DelegatingSPECClient<ConnectionContext> extends ForwardingObject implements SPECClient<ConnectionContext> {

	/**
	 * The wrapped client that receives every forwarded call. It is final and set once, so a
	 * wrapper never switches targets.
	 */
	private final SPECClient<ConnectionContext> mClient;

	/**
	 * No null check is made here. A null client only fails, with NullPointerException, on the
	 * first forwarded call.
	 */
	public DelegatingSPECClient(final SPECClient<ConnectionContext> theClient) {
		mClient = theClient;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected SPECClient<ConnectionContext> delegate() {
		// This is the single point that all forwarding methods read. ReadOnlySPECClient leaves it
		// alone and overrides individual methods instead.
		return mClient;
	}

	/**
	 * {@inheritDoc}
	 */
	public <T> Message<SPECMessageContext, T> execute(final Message<SPECMessageContext, ?> thePacket) throws ClientException {
		// T is inferred from the caller's target type and reused for the delegate's call, so no
		// cast happens at this level.
		return delegate().execute(thePacket);
	}

	/**
	 * {@inheritDoc}
	 */
	public ConnectionContext connect(final String theIndex, final String theUser, final char[] thePW, final Options theOptions) throws ClientException {
		// The same password array reference is handed on without a copy, so clearing it afterwards
		// also clears what the delegate received.
		return delegate().connect(theIndex, theUser, thePW, theOptions);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean ask(final ConnectionContext theConnectionContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final long theTimeout, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		// Limit, offset and timeout go through unchecked and in the same order, so any range rules
		// belong to the delegate.
		return delegate().ask(theConnectionContext, theQuery, theBaseURI, theLimit, theOffset, theTimeout, theBindings, theDataset);
	}

	/**
	 * {@inheritDoc}
	 */
	public TupleQueryResult select(final ConnectionContext theConnectionContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final long theTimeout, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		return delegate().select(theConnectionContext, theQuery, theBaseURI, theLimit, theOffset, theTimeout, theBindings, theDataset);
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean update(final ConnectionContext theConnectionContext, final String theQuery, final String theBaseURI, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		// The boxed Boolean is returned without unboxing, so whatever the delegate returns,
		// including null, reaches the caller as is.
		return delegate().update(theConnectionContext, theQuery, theBaseURI, theBindings, theDataset);
	}

	/**
	 * {@inheritDoc}
	 */
	public GraphQueryResult graph(final ConnectionContext theConnectionContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final long theTimeout, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		return delegate().graph(theConnectionContext, theQuery, theBaseURI, theLimit, theOffset, theTimeout, theBindings, theDataset);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean add(final ConnectionContext theConnectionContext, final StatementSource theStmtsToAdd) throws ClientException {
		return delegate().add(theConnectionContext, theStmtsToAdd);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean remove(final ConnectionContext theConnectionContext, final StatementSource theStmtsToAdd) throws ClientException {
		return delegate().remove(theConnectionContext, theStmtsToAdd);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean removeAll(final ConnectionContext theConnectionContext) throws ClientException {
		return delegate().removeAll(theConnectionContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean removeContext(final ConnectionContext theConnectionContext, final Resource theContextToRemove) throws ClientException {
		return delegate().removeContext(theConnectionContext, theContextToRemove);
	}


	/**
	 * {@inheritDoc}
	 */
	public ConnectionContext begin(final ConnectionContext theConnectionContext) throws ClientException {
		// The caller receives the context returned by the delegate, not necessarily the one it
		// passed in. The same holds for commit and rollback.
		return delegate().begin(theConnectionContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public ConnectionContext commit(final ConnectionContext theConnectionContext) throws ClientException {
		return delegate().commit(theConnectionContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public String explain(final ConnectionContext theConnectionContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		return delegate().explain(theConnectionContext, theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset);
	}

	/**
	 * {@inheritDoc}
	 */
	public ConnectionContext rollback(final ConnectionContext theConnectionContext) throws ClientException {
		return delegate().rollback(theConnectionContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public long size(final ConnectionContext theConnectionContext) throws ClientException {
		return delegate().size(theConnectionContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public void export(final ConnectionContext theConnectionContext, final Collection<Resource> theContexts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput, final File theObfConfig) throws ClientException {
		delegate().export(theConnectionContext, theContexts, theFormat, theNamespaces, theOutput, theObfConfig);
	}

	/**
	 * {@inheritDoc}
	 */
	public String serverExport(final ConnectionContext theConnectionContext, final Collection<Resource> theContexts, final RDFFormat theFormat, final File theObfConfig) throws ClientException {
		return delegate().serverExport(theConnectionContext, theContexts, theFormat, theObfConfig);
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() {
		// Closing the wrapper closes the wrapped client. The wrapper keeps no closed flag of its
		// own, so isClosed below reflects only the delegate's state.
		delegate().close();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isClosed() {
		return delegate().isClosed();
	}

}
