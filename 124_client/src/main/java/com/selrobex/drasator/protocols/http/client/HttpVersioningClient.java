/*
 * Declares the HTTP requests of a versioning service: attaching a message to a transaction's
 * commit, reverting between two versions, creating and deleting tags, and running SELECT, ASK and
 * graph queries over version data with limit, offset, bindings and a dataset.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;

import java.util.Map;
import java.util.UUID;

import org.openrdf.model.IRI;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * RDF Versioning requests
 */
public interface HttpVersioningClient extends HttpClient {
	
	/**
	 * theTx identifies the open transaction that the message belongs to, and the implementation
	 * rejects a null id before it sends anything.
	 */
	void commit(UUID theTx, final String theMessage) throws DrasatorException;

	void revert(IRI theFromVersion, IRI theToVersion, String theMsg) throws DrasatorException;

	void deleteTag(String theTag) throws DrasatorException;

	void createTag(IRI theVersion, String theTag) throws DrasatorException;
	
	TupleQueryResult selectVersions(String theQuery, String theBaseURI, long theLimit, long theOffset, 
	                                Map<String, Value> theBindings, Dataset theDataset) throws DrasatorException;
	
	boolean askVersions(String theQuery, String theBaseURI, long theLimit, long theOffset, 
	                    Map<String, Value> theBindings, Dataset theDataset) throws DrasatorException;
	
	GraphQueryResult graphVersions(String theQuery, String theBaseURI, long theLimit, long theOffset, 
	                               Map<String, Value> theBindings, Dataset theDataset) throws DrasatorException;
}
