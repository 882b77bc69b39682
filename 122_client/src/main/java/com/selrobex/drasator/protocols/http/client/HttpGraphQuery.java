/*
 * Runs a SPARQL CONSTRUCT or DESCRIBE query over the HTTP connection and returns the statements as
 * a GraphQueryResult. Limit, offset, bindings and reasoning set through the chaining methods are
 * read back through the base class getters only when execute runs. Execute then checks that the
 * connection is open and sends everything with the current transaction id in one executeGraph
 * call.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;

/**
 * <p>
 * Implementation of SPARQL CONSTRUCT or DESCRIBE queries (returned as a graph)
 * </p>
 * 
 */
final class HttpGraphQuery extends HttpAbstractReadQuery<GraphQueryResult> implements GraphQuery {

	HttpGraphQuery(final HttpConnection theConnection, final String theQueryStr, final String theBaseURI) throws MalformedQueryException {
		super(theConnection, theQueryStr, theBaseURI);
	}

	public GraphQueryResult execute() throws DrasatorException {
		// Checked before the request so that a closed connection raises IllegalStateException, not
		// a DrasatorException.
		assertOpen();

		// The arguments and their order match the ASK and SELECT variants, and only the connection
		// method differs, so a new read setting has to be added in all three places.
		return mConnection.executeGraph(mConnection.getTxId(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings(), mDataset, getOptions());
	}
	
	public GraphQuery offset(final long theOffset) {
		// Each override casts the base result back to GraphQuery, so a chain like
		// limit(10).offset(20).execute() stays typed. The cast fails if the base returns another
		// type.
		return (GraphQuery) super.offset(theOffset);
	}
	
	public GraphQuery limit(final long theLimit) {
		return (GraphQuery) super.limit(theLimit);
	}
	
	public GraphQuery parameter(final String theName,final Value theValue) {
		// This overload takes an RDF Value directly; the ones below differ only in the Java type
		// handed to the base parameter method.
		return (GraphQuery) super.parameter(theName, theValue);
	}
	
	public GraphQuery parameter(final String theName, final int theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	
	public GraphQuery parameter(final String theName, final long theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	
	public GraphQuery parameter(final String theName, final float theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	
	public GraphQuery parameter(final String theName,final double theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	
	public GraphQuery parameter(final String theName,final short theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	
	public GraphQuery parameter(final String theName,final boolean theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	
	public GraphQuery parameter(final String theName,final byte theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	
	public GraphQuery parameter(final String theName,final String theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	
	public GraphQuery parameter(final String theName,final Date theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	
	public GraphQuery parameter(final String theName,final GregorianCalendar theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	
	public GraphQuery parameter(final String theName,final URI theURI) {
		return (GraphQuery) super.parameter(theName, theURI);
	}
	
	public GraphQuery parameter(final String theName,final Object theObj) {
		// Reached at compile time by any argument type without its own overload, a boxed Integer
		// or Long among them.
		return (GraphQuery) super.parameter(theName, theObj);
	}
	
	public GraphQuery reasoning(final ReasoningType theReasoningType) {
		// Takes effect only when execute or explain next calls getOptions.
		return (GraphQuery) super.reasoning(theReasoningType);
	}
}
