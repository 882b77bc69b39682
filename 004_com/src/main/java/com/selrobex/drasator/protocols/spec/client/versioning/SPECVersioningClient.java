package com.selrobex.drasator.protocols.spec.client.versioning;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClient;

import java.util.Map;

import org.openrdf.model.IRI;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * A client of a database under version control: besides the SPEC operations, it commits the changes of a
 * connection's transaction as a new version, reverts versions, tags versions, and queries the version history.
 */
public interface SPECVersioningClient extends SPECClient<SPECMessageContext> {

	/**
	 * Commits the transaction of the context as a new version, with the given commit message.
	 */
	void commit(SPECMessageContext theContext, String theMessage) throws ClientException;

	/**
	 * Commits a new version that undoes the changes from {@code theFromVersion} to {@code theToVersion}.
	 */
	void revert(SPECMessageContext theContext, IRI theFromVersion, IRI theToVersion, String theMessage) throws ClientException;

	void createTag(SPECMessageContext theContext, IRI theVersion, String theTag) throws ClientException;

	void deleteTag(SPECMessageContext theContext, String theTag) throws ClientException;

	/**
	 * Answers an ASK query over the version history rather than the data.
	 */
	boolean askVersions(SPECMessageContext theContext, String theQuery, String theBaseURI, long theLimit, long theOffset,
	                    Map<String, Value> theBindings, Dataset theDataset) throws ClientException;

	/**
	 * Answers a SELECT query over the version history rather than the data.
	 */
	TupleQueryResult selectVersions(SPECMessageContext theContext, String theQuery, String theBaseURI, long theLimit, long theOffset,
	                                Map<String, Value> theBindings, Dataset theDataset) throws ClientException;

	/**
	 * Answers a CONSTRUCT or DESCRIBE query over the version history rather than the data.
	 */
	GraphQueryResult graphVersions(SPECMessageContext theContext, String theQuery, String theBaseURI, long theLimit, long theOffset,
	                               Map<String, Value> theBindings, Dataset theDataset) throws ClientException;
}
