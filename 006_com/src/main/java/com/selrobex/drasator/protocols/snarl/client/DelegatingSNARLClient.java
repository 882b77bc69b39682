/*
 * Wraps another SNARLClient and passes each call, with its arguments unchanged, to that client,
 * returning its result and letting its exceptions through. Because the class is not final, a
 * subclass can override single methods to add behavior around a call. Every method except send
 * reads the private field mClient directly, while send goes through delegate(). Overriding
 * delegate() in a subclass therefore redirects only send and the toString inherited from
 * ForwardingObject.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.google.common.collect.ForwardingObject;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;

/**
 * <p>A forwarding wrapper which delegates (forwards) all method calls to a backing delegate.</p>
 */
public class DelegatingSNARLClient extends ForwardingObject implements SNARLClient {
	/**
	 * Set once in the constructor and never checked for null. A null client surfaces only as a
	 * NullPointerException on the first forwarded call.
	 */
	private final SNARLClient mClient;

	/**
	 * Protected, so instances come from subclasses or from code in this package. The given client
	 * is stored as is.
	 */
	protected DelegatingSNARLClient(final SNARLClient theClient) {
		mClient = theClient;
	}

	/**
	 * Forwards all six arguments. The output stream is neither flushed nor closed here, so its
	 * lifetime stays with the caller and the delegate.
	 */
	@Override
	public void export(SPECMessageContext theSPECConnectionContext, Set<URI> theContexts,
	                   RDFFormat theFormat, Iterable<Namespace> theNamespaces,
	                   OutputStream theOutput, File theObfConfig) throws ClientException {
		mClient.export(theSPECConnectionContext, theContexts, theFormat, theNamespaces, theOutput, theObfConfig);
	}

	@Override
	public String serverExport(SPECMessageContext theSPECConnectionContext, Set<URI> theContexts,
	                           RDFFormat theFormat, File theObfConfig) throws ClientException {
		return mClient.serverExport(theSPECConnectionContext, theContexts, theFormat, theObfConfig);
	}

	@Override
	public boolean isClosed() {
		return mClient.isClosed();
	}

	/**
	 * Required by ForwardingObject. It returns the same client held in mClient, so as written both
	 * paths reach the same object.
	 */
	@Override
	protected SNARLClient delegate() {
		return mClient;
	}

	@Override
	public boolean isEmbeddedClient() {
		return mClient.isEmbeddedClient();
	}

	@Override
	public boolean add(SPECMessageContext theContext, StatementSource theStmtsToAdd)
	        throws ClientException {
		return mClient.add(theContext, theStmtsToAdd);
	}

	@Override
	public boolean ask(SPECMessageContext theContext, String theQuery, String theBaseURI,
	                   long theLimit, long theOffset, Map<String, Value> theBindings, Dataset theDataset)
	        throws ClientException {
		return mClient.ask(theContext, theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset);
	}

	@Override
	public SPECMessageContext begin(SPECMessageContext theContext) throws ClientException {
		return mClient.begin(theContext);
	}

	/**
	 * Closing the wrapper closes the wrapped client, so any other holder of that same client is
	 * affected too.
	 */
	@Override
	public void close() {
		mClient.close();
	}

	@Override
	public SPECMessageContext commit(SPECMessageContext theContext) throws ClientException {
		return mClient.commit(theContext);
	}

	/**
	 * The password array is passed by reference and is neither copied nor cleared here, so
	 * clearing it afterwards is left to the caller or the delegate.
	 */
	@Override
	public SPECMessageContext connect(String theIndex, String theUser, char[] thePW,
	                                  Options theOptions) throws ClientException {
		return mClient.connect(theIndex, theUser, thePW, theOptions);
	}

	@Override
	public String explain(SPECMessageContext theContext, String theQuery, String theBaseURI,
	                      long theLimit, long theOffset, Map<String, Value> theBindings, Dataset theDataset)
	        throws ClientException {
		return mClient.explain(theContext, theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset);
	}

	@Override
	public GraphQueryResult graph(SPECMessageContext theContext, String theQuery, String theBaseURI,
	                              long theLimit, long theOffset, Map<String, Value> theBindings, Dataset theDataset)
	        throws ClientException {
		return mClient.graph(theContext, theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset);
	}

	@Override
	public boolean remove(SPECMessageContext theContext, StatementSource theStmtsToAdd)
	        throws ClientException {
		return mClient.remove(theContext, theStmtsToAdd);
	}

	@Override
	public boolean removeAll(SPECMessageContext theContext) throws ClientException {
		return mClient.removeAll(theContext);
	}

	@Override
	public boolean removeContext(SPECMessageContext theContext, Resource theContextToRemove)
	        throws ClientException {
		return mClient.removeContext(theContext, theContextToRemove);
	}

	@Override
	public SPECMessageContext rollback(SPECMessageContext theContext) throws ClientException {
		return mClient.rollback(theContext);
	}

	@Override
	public TupleQueryResult select(SPECMessageContext theContext, String theQuery, String theBaseURI,
	                               long theLimit, long theOffset, Map<String, Value> theBindings, Dataset theDataset)
	        throws ClientException {
		return mClient.select(theContext, theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset);
	}

	/**
	 * Unlike the other query methods, this takes no limit or offset, and it returns the delegate's
	 * boxed Boolean as is.
	 */
	@Override
	public Boolean update(SPECMessageContext theContext, String theQuery, String theBaseURI,
	                      Map<String, Value> theBindings, Dataset theDataset) throws ClientException {
		return mClient.update(theContext, theQuery, theBaseURI, theBindings, theDataset);
	}

	@Override
	public long size(SPECMessageContext theContext) throws ClientException {
		return mClient.size(theContext);
	}

    /**
     * Declared to throw Exception, wider than the ClientException of the other methods, so callers
     * must handle any checked exception. T is whatever the call site infers, and no check on it is
     * made here.
     */
    @Override
    public <T> Message<SPECMessageContext, T> execute(Message<SPECMessageContext, ?> thePacket) throws Exception {
        return mClient.execute(thePacket);
    }

    @Override
    public Future<Message<SPECMessageContext, ?>> send(Message<SPECMessageContext, ?> theMessage) throws ClientException {
        // The only method that reaches the client through delegate() instead of mClient.
        return delegate().send(theMessage);
    }
}
