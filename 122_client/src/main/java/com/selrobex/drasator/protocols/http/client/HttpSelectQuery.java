/*
 * Runs a SPARQL SELECT query over the HTTP connection and returns the variable bindings as a
 * TupleQueryResult. Settings chained before execute are read back at that point. After a check
 * that the connection is open, they go with the current transaction id in one executeSelect call.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>
 * Implementation of the SPARQL SELECT queries.
 * </p>
 * 
 */
final class HttpSelectQuery extends HttpAbstractReadQuery<TupleQueryResult> implements SelectQuery {

	HttpSelectQuery(final HttpConnection theConnection, final String theQueryStr, final String theBaseURI) throws MalformedQueryException {
		super(theConnection, theQueryStr, theBaseURI);
	}

	public TupleQueryResult execute() throws DrasatorException {
		// Fails fast with IllegalStateException when the connection is closed, before getOptions
		// or getTxId is called.
		assertOpen();
		// getOptions gives null when no reasoning type is set, so the connection receives either
		// null or Options carrying only REASONING.
		return mConnection.executeSelect(mConnection.getTxId(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings(), mDataset, getOptions());
	}
	
	public SelectQuery offset(final long theOffset) {
		// Returns SelectQuery rather than the base type so that offset can be chained with other
		// SelectQuery calls. The cast assumes the base returns a SelectQuery.
		return (SelectQuery) super.offset(theOffset);
	}
	
	public SelectQuery limit(final long theLimit) {
		return (SelectQuery) super.limit(theLimit);
	}
	
	public SelectQuery parameter(final String theName,final Value theValue) {
		// Each overload only forwards. The compiler picks one from the argument's static type, so
		// a variable declared as Object reaches the Object version even when it holds a String.
		return (SelectQuery) super.parameter(theName, theValue);
	}
	
	public SelectQuery parameter(final String theName, final int theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	
	public SelectQuery parameter(final String theName, final long theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	
	public SelectQuery parameter(final String theName, final float theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	
	public SelectQuery parameter(final String theName,final double theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	
	public SelectQuery parameter(final String theName,final short theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	
	public SelectQuery parameter(final String theName,final boolean theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	
	public SelectQuery parameter(final String theName,final byte theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	
	public SelectQuery parameter(final String theName,final String theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	
	public SelectQuery parameter(final String theName,final Date theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	
	public SelectQuery parameter(final String theName,final GregorianCalendar theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	
	public SelectQuery parameter(final String theName,final URI theURI) {
		return (SelectQuery) super.parameter(theName, theURI);
	}
	
	public SelectQuery parameter(final String theName,final Object theObj) {
		// Fallback for argument types with no dedicated overload, such as a boxed Double.
		return (SelectQuery) super.parameter(theName, theObj);
	}
	
	public SelectQuery reasoning(final ReasoningType theReasoningType) {
		// Changes the Options built at the next execute, and explain uses the same Options.
		return (SelectQuery) super.reasoning(theReasoningType);
	}
 }
