/*
 * Wraps another HttpClient and forwards each method shown to it with the same arguments, returning
 * its result unchanged, so a subclass can override only the operations it needs to alter and
 * inherit pass-through behaviour for the rest. The wrapped client is the only state. It is fixed
 * at construction and used by every call. No method here adds checks, retries or changes to
 * arguments, results or exceptions. Ordering rules, such as beginning a transaction before
 * committing or rolling it back with the same UUID, are whatever the wrapped client enforces.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.Credentials;
import org.apache.http.protocol.HttpContext;

public class DelegatingHttpClient implements HttpClient {

	/**
	 * Target of every forwarded call. It is final, so a wrapper never switches clients. The
	 * constructor does not reject null; with a null client each method would throw
	 * NullPointerException on first use.
	 */
	private final HttpClient mClient;

	public DelegatingHttpClient(HttpClient theClient) {
		mClient = theClient;
	}

	/**
	 * Lets subclasses reach the wrapped client, so an override can still call the original
	 * behaviour before or after its own work.
	 */
	protected HttpClient delegate() {
		return mClient;
	}

	@Override
	public boolean ask(QueryRequest theRequest) throws DrasatorException {
		return mClient.ask(theRequest);
	}

	@Override
	public void begin(UUID theUUID, String theSchema) throws DrasatorException {
		mClient.begin(theUUID, theSchema);
	}

	@Override
	public void close() {
		// Closing the wrapper closes the wrapped client as well, so a client shared with other
		// wrappers becomes closed for them too; isClosed reports the wrapped client's state, not a
		// flag of its own.
		mClient.close();
	}

	@Override
	public CommitResult commit(UUID theUUID) throws DrasatorException {
		return mClient.commit(theUUID);
	}

	@Override
	public String explain(QueryRequest theRequest) throws DrasatorException {
		return mClient.explain(theRequest);
	}

	@Override
	public void export(Collection<Resource> theContexts, RDFFormat theFormat, Iterable<Namespace> theNamespaces, OutputStream theOutput, java.io.File theObfConfig) throws DrasatorException {
		// Writes to the caller's stream, while serverExport below returns a String from the
		// wrapped client; both pass the given file along without reading it here.
		mClient.export(theContexts, theFormat, theNamespaces, theOutput, theObfConfig);
	}

	@Override
	public GraphQueryResult graph(QueryRequest theRequest) throws DrasatorException {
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
	public CommitResult applyChange(UUID theTxId, Change<ConnectionChangeType, Object> theChange, TxAction theTxAction) throws DrasatorException {
		return mClient.applyChange(theTxId, theChange, theTxAction);
	}

	@Override
	public void rollback(UUID theUUID) throws DrasatorException {
		mClient.rollback(theUUID);
	}

	@Override
	public SelectQueryResult select(QueryRequest theRequest) throws DrasatorException {
		return mClient.select(theRequest);
	}

	@Override
	public SelectQueryResult plan(QueryRequest theRequest) throws DrasatorException {
		return mClient.plan(theRequest);
	}

	@Override
	public String serverExport(Collection<Resource> theContexts, RDFFormat theFormat, File theObfConfig) throws DrasatorException {
		return mClient.serverExport(theContexts, theFormat, theObfConfig);
	}

	@Override
	public InputStream executeReadQuery(QueryRequest theRequest) throws DrasatorException {
		return mClient.executeReadQuery(theRequest);
	}

	@Override
	public DataModel generateModel(DataModelFormat theInputFormat, Options theOptions) {
		return mClient.generateModel(theInputFormat, theOptions);
	}

	@Override
	public long size() throws DrasatorException {
		return mClient.size();
	}

	@Override
	public long exactSize(UUID theTx) throws DrasatorException {
		return mClient.exactSize(theTx);
	}

	@Override
	public void update(QueryRequest theRequest) throws DrasatorException {
		mClient.update(theRequest);
	}

	@Override
	public Options connect(Credentials theCredentials) throws DrasatorException {
		return mClient.connect(theCredentials);
	}

	@Override
	public Options connect(String theUser, char[] thePW) throws DrasatorException {
		// The password array is handed over as is, and this class keeps no reference to it.
		return mClient.connect(theUser, thePW);
	}

	@Override
	public HttpContext context() {
		return mClient.context();
	}

	@Override
	public HttpResponse execute(HttpRequest theRequest) {
		// Raw HTTP requests skip any logic a subclass adds to the typed operations above unless
		// that subclass overrides this method too.
		return mClient.execute(theRequest);
	}

	@Override
	public String url(String theRelativePath) {
		// URL building is left to the wrapped client, so unless a subclass overrides this, a
		// wrapper addresses the same server as its delegate.
		return mClient.url(theRelativePath);
	}

	@Override
	public Map<String, Object> status() throws DrasatorException {
		return mClient.status();
	}

	@Override
	public Collection<TxInfo> transactions(String theDb) {
		return mClient.transactions(theDb);
	}
}
