package com.selrobex.drasator.protocols.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.client.Client;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.protocols.SPECMessageContext;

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
 * <p>A client used to communciate with the Drasator Protocol.</p>
 *
 * @param <ConnectionContext> the kind connection this client can communicate with
 */
public interface SPECClient<ConnectionContext> extends Client {

	/**
	 * Constant that effectively disables obfuscation when passed to {@link #export(Object, Collection, RDFFormat, Iterable, OutputStream, java.io.File)}.
	 */
	File DO_NOT_OBFUSCATE = null;

	/**
	 * Execute the provided packet
	 *
	 * @param thePacket the packet to process
	 * @param <T> the kind of result
	 * @return the result of executing the packet
	 * @throws com.selrobex.common.protocols.client.ClientException
	 */
	<T> Message<SPECMessageContext, T> execute(Message<SPECMessageContext, ?> thePacket) throws ClientException;

	/**
	 * Connect to the provided index with the provides credentials and options.
	 *
	 * @param theIndex         the index name on the server to connect to
	 * @param theUser          the user name to use for connecting to the db
	 * @param thePW            the password to use for connecting to the db
	 * @param theOptions       the options for the connection
	 * @return the new connection context
	 * @throws ClientException if there is an error connecting
	 */
	ConnectionContext connect(String theIndex, String theUser, char[] thePW, Options theOptions) throws ClientException;

	/**
	 * Performs a SPARQL ASK query.
	 *
	 * @param theConnectionContext the connection context
	 * @param aSPARQL           the SPARQL query
	 * @param aBaseURI          the base URI of the query
	 * @param aLimit            the limit
	 * @param anOffset          the offset
	 * @param theTimeout        the timeout of the query
	 * @param theBindings       the bindings for the query
	 * @param theDataset        the dataset used for the query
	 *
	 * @return <code>true</code> if the provided query returned a result
	 *
	 * @throws ClientException if there is an error executing the query
	 */
	boolean ask(ConnectionContext theConnectionContext, String aSPARQL, String aBaseURI, long aLimit, long anOffset, long theTimeout, Map<String, Value> theBindings, Dataset theDataset) throws ClientException;

	/**
	 * <p>Execute the provided SPARQL query over the transaction.</p>
	 *
	 * @param theConnectionContext the connection context
	 * @param aSPARQL        the query to execute
	 * @param aBaseURI       the base URI to use for relative URIs in the query
	 * @param aLimit         the limit for the query results, or <code>-1</code> if none.
	 * @param anOffset       the offset for the query results, primarily for paging.
	 * @param aTimeout       how long the query is allowed to run for before it times out
	 * @param theBindings    the variable bindings to use for the query
	 * @param theDataset     the dataset for overriding the definition of the dataset in the query
	 *
	 * @return the result of the query
	 * @throws ClientException if there is an error running the query
	 */
	TupleQueryResult select(ConnectionContext theConnectionContext, String aSPARQL, String aBaseURI, long aLimit, long anOffset, long aTimeout, Map<String, Value> theBindings, Dataset theDataset) throws ClientException;

	/**
	 * Perform the SPARQL update with the provided parameters.
	 *
	 * @param theConnectionContext the connection context
	 * @param aSPARQL  the query to execute
	 * @param aBaseURI the base URI to use for the query
	 * @param theBindings the bindings to use in the query
	 * @param theDataset the dataset for the query
	 * @return <code>true</code> if the update was successful
	 * @throws ClientException if there is an error running the query
	 */
	Boolean update(ConnectionContext theConnectionContext, String aSPARQL, String aBaseURI, Map<String, Value> theBindings, Dataset theDataset) throws ClientException;

	/**
	 * Performs a SPARQL graph query.
	 *
	 * @param theConnectionContext the connection context
	 * @param aSPARQL        the query to execute
	 * @param aBaseURI       the base URI of the query
	 * @param aLimit         the limit for the query results
	 * @param anOffset       the offset for the query results
	 * @param aTimeout       the timeout of the query
	 * @param theBindings    the bindings for the query
	 * @param theDataset     the dataset for the query
	 * @return the result of the query
	 * @throws com.selrobex.common.protocols.client.ClientException if there is an error running the query
	 */
	GraphQueryResult graph(ConnectionContext theConnectionContext, String aSPARQL, String aBaseURI, long aLimit, long anOffset, long aTimeout, Map<String, Value> theBindings, Dataset theDataset) throws ClientException;

	/**
	 * Add a set of RDF statements to a model
	 *
	 * @param theConnectionContext the connection context
	 * @param theStmtsToAdd    the set of statements to add
	 * @return <code>true</code> if the statements were successfully added
	 * @throws ClientException if there is an error adding the specified statements
	 */
	boolean add(ConnectionContext theConnectionContext, StatementSource theStmtsToAdd) throws ClientException;

	/**
	 * Remove a set of statements from a model
	 *
	 * @param theConnectionContext the connection context
	 * @param theStmtsToRemove    the set of statements to remove
	 * @return <code>true</code> if the statements were successfully removed
	 * @throws ClientException if there is an error removing the specified statements
	 */
	boolean remove(ConnectionContext theConnectionContext, StatementSource theStmtsToRemove) throws ClientException;

	/**
	 * Remove all the statements from the model
	 *
	 * @param theConnectionContext the connection context
	 * @return <code>true</code> if the statements were successfully removed
	 * @throws ClientException if there is an error removing the specified statements
	 */
	boolean removeAll(ConnectionContext theConnectionContext) throws ClientException;

	/**
	 * Remove all the statements from the model in the specified context
	 *
	 * @param theConnectionContext the connection context
	 * @param theContextToRemove   the context to remove        
	 * @return <code>true</code> if the context were successfully removed
	 * @throws ClientException if there is an error removing the specified context
	 */
	boolean removeContext(ConnectionContext theConnectionContext, Resource theContextToRemove) throws ClientException;


	/**
	 * This returns a connection context that may differ from the one passed in. Keep the returned
	 * value and use it for the calls that follow, including commit or rollback.
	 */
	ConnectionContext begin(ConnectionContext theConnectionContext) throws ClientException;

	/**
	 * Like begin, this returns a context that may differ from the argument. Later calls should use
	 * the returned one.
	 */
	ConnectionContext commit(ConnectionContext theConnectionContext) throws ClientException;

	/**
	 * Unlike ask, select and graph, explain takes a limit and an offset but no timeout. The
	 * explanation of the query is returned as a String.
	 */
	String explain(ConnectionContext theConnectionContext, String aSPARQL, String aBaseURI, long aLimit, long anOffset, Map<String, Value> theBindings, Dataset theDataset) throws ClientException;

	/**
	 * This has the same shape as commit. Keep and reuse the returned context rather than the
	 * argument.
	 */
	ConnectionContext rollback(ConnectionContext theConnectionContext) throws ClientException;

	/**
	 * The count is returned as a long.
	 */
	long size(ConnectionContext theConnectionContext) throws ClientException;

	void export(ConnectionContext theConnectionContext, Collection<Resource> theContexts, RDFFormat theFormat, Iterable<Namespace> theNamespaces, OutputStream theOutput, File theObfuscationConfiguration) throws ClientException;

	/**
	 * Nothing is streamed back to the caller here. The export runs through the server, and only a
	 * String result comes back.
	 */
	String serverExport(ConnectionContext theConnectionContext, Collection<Resource> theContext, RDFFormat theFormat, File theObfuscationConfiguration) throws ClientException;

}
