/*
 * Wraps another HttpClient and forwards each call, with its arguments and results, to it
 * unchanged. The wrapper keeps no state of its own beyond the wrapped client. Subclasses override
 * the calls they need to change and reach the wrapped client through delegate(). Because the
 * wrapped instance is shared rather than copied, its connection, context and open transactions are
 * what callers of this wrapper see.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.Credentials;
import org.apache.http.protocol.HttpContext;

/**
 * <p>Delegating implementation of HttpClient</p>
 */
public class DelegatingHttpClient implements HttpClient {
	// the delegate
	private final HttpClient mClient;

	/**
	 * Create a DelegatingHttpClient with the specified client
	 * 
	 * @param theClient the client
	 */
	public DelegatingHttpClient(final HttpClient theClient) {
		// The reference is stored as given, so a null client only fails with a
		// NullPointerException at the first forwarded call.
		mClient = theClient;
	}

	/**
	 * Get the delegate.
	 * 
	 * @return the delegate
	 */
	protected HttpClient delegate() {
		// Returns the same instance every forwarding method uses, so subclasses that call it
		// directly act on the shared state.
		return mClient;
	}

	@Override
	public boolean ask(final QueryRequest theRequest) throws DrasatorException {
		return mClient.ask(theRequest);
	}

	@Override
	public void begin(final UUID theUUID, boolean isReasoningEnabled) throws DrasatorException {
		// The transaction is identified by the UUID the caller supplies. The later commit,
		// rollback and applyChange calls must pass that same UUID to reach it.
		mClient.begin(theUUID, isReasoningEnabled);
	}

	@Override
	public void close() {
		// Closes the wrapped client itself, so any other holder of that client sees it closed as
		// well.
		mClient.close();
	}

	@Override
	public CommitResult commit(final UUID theUUID) throws DrasatorException {
		return mClient.commit(theUUID);
	}

	@Override
	public String explain(final QueryRequest theRequest) throws DrasatorException {
		return mClient.explain(theRequest);
	}

	@Override
	public void export(final Collection<Resource> theContexts, final RDFFormat theFormat,
			final Iterable<Namespace> theNamespaces, final OutputStream theOutput, final File theObfConfig)
			throws DrasatorException {
		// Writes to the caller's stream, and the stream is neither opened nor closed here.
		mClient.export(theContexts, theFormat, theNamespaces, theOutput, theObfConfig);
	}

	@Override
	public GraphQueryResult graph(final QueryRequest theRequest) throws DrasatorException {
		return mClient.graph(theRequest);
	}

	@Override
	public PathQueryResult paths(QueryRequest theRequest) throws DrasatorException {
		return mClient.paths(theRequest);
	}
	
	@Override
	public boolean isClosed() {
		return mClient.isClosed();
	}

	@Override
	public CommitResult applyChange(final UUID theTxId,
			final Change<ConnectionChangeType, Object> theChange, final TxAction theTxAction)
			throws DrasatorException {
		// The change and the TxAction go to the wrapped client as one call. That call decides
		// whether the transaction moves on and what the CommitResult holds.
		return mClient.applyChange(theTxId, theChange, theTxAction);
	}

	@Override
	public void rollback(final UUID theUUID) throws DrasatorException {
		mClient.rollback(theUUID);

	}

	@Override
	public SelectQueryResult select(final QueryRequest theRequest) throws DrasatorException {
		return mClient.select(theRequest);
	}

	@Override
	public String serverExport(final Collection<Resource> theContexts, final RDFFormat theFormat,
			final File theObfConfig) throws DrasatorException {
		return mClient.serverExport(theContexts, theFormat, theObfConfig);
	}

	@Override
	public long size() throws DrasatorException {
		return mClient.size();
	}

	@Override
	public void update(final QueryRequest theRequest) throws DrasatorException {
		mClient.update(theRequest);
	}

	@Override
	public Options connect(final Credentials theCredentials) throws DrasatorException {
		return mClient.connect(theCredentials);
	}

	@Override
	public Options connect(final String theUser, final char[] thePW) throws DrasatorException {
		return mClient.connect(theUser, thePW);
	}

	@Override
	public HttpContext context() {
		// Hands out the wrapped client's own context, so changes made to it affect later requests
		// through either object.
		return mClient.context();
	}

	@Override
	public HttpResponse execute(final HttpRequest theRequest) {
		// Raw requests skip every overridden higher-level method of a subclass.
		return mClient.execute(theRequest);
	}

	@Override
	public String url(final String theRelativePath) {
		return mClient.url(theRelativePath);
	}

	@Override
	public Map<String, Object> status() throws DrasatorException {
		return mClient.status();
	}

	@Override
	public Collection<TxInfo> transactions(final String theDb) {
		// Unlike most other calls, this one declares no DrasatorException.
		return mClient.transactions(theDb);
	}

}
