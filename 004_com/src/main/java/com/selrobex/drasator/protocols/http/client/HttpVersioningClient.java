/*
 * Declares the versioning operations a client sends over HTTP on top of the base client: setting a
 * transaction's commit message, reverting between two versions, creating and deleting tags, and
 * running select, ask and graph queries over version metadata.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Map;
import java.util.UUID;

public interface HttpVersioningClient extends HttpClient {

	/**
	 * Sets the commit message for the transaction indicated.
	 *
	 * @param theTx the transaction to set the commit message for
	 * @param theMessage the commit message
	 */
	void setCommitMessage(UUID theTx, String theMessage) throws DrasatorException;

	void revert(IRI theFromVersion, IRI theToVersion, String theMsg) throws DrasatorException;

	void deleteTag(String theTag) throws DrasatorException;
	
	void createTag(IRI theVersion, String theTag) throws DrasatorException;


	/**
	 * The three query methods take the same arguments (query text, base URI, limit, offset,
	 * variable bindings and dataset) and differ only in the kind of result they return.
	 */
	SelectQueryResult selectVersions(String theQuery, String theBaseURI, long theLimit, long theOffset, Map<String, Value> theBindings, Dataset theDataset) throws DrasatorException;


	boolean askVersions(String theQuery, String theBaseURI, long theLimit, long theOffset, Map<String, Value> theBindings, Dataset theDataset) throws DrasatorException;

	GraphQueryResult graphVersions(String theQuery, String theBaseURI, long theLimit, long theOffset, Map<String, Value> theBindings, Dataset theDataset) throws DrasatorException;
}
