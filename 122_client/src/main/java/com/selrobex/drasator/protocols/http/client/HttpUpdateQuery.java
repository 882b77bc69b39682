/*
 * Runs a SPARQL UPDATE over the HTTP connection and reports the outcome as a Boolean. It builds on
 * the non-read base, so it has no limit, offset or reasoning settings. Execute sends only the
 * query string, base URI, bindings and dataset, while the inherited explain sends -1 for limit and
 * offset with newly created Options.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.UpdateQuery;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.query.MalformedQueryException;

/**
 * <p>
 * Implementation of a SPARQL UPDATE query.
 * </p>
 * 
 */
final class HttpUpdateQuery extends HttpAbstractQuery<Boolean> implements UpdateQuery {

	HttpUpdateQuery(final HttpConnection theConnection, final String theQueryStr, final String theBaseURI) throws MalformedQueryException {
		super(theConnection, theQueryStr, theBaseURI);
	}

	public Boolean execute() throws DrasatorException {
		// A closed connection fails here with IllegalStateException before the update is sent.
		assertOpen();

		// Unlike the read queries, no transaction id or Options are passed; executeUpdate receives
		// only these four query values.
		return mConnection.executeUpdate(getQueryString(), getBaseURI(), getBindings(), mDataset);		
	}
	
	public UpdateQuery parameter(final String theName,final Value theValue) {
		// Each override casts the base result to UpdateQuery so that parameter calls can be
		// chained before execute. The cast fails if the base returns another type.
		return (UpdateQuery) super.parameter(theName, theValue);
	}
	
	public UpdateQuery parameter(final String theName, final int theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}
	
	public UpdateQuery parameter(final String theName, final long theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}
	
	public UpdateQuery parameter(final String theName, final float theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}
	
	public UpdateQuery parameter(final String theName,final double theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}
	
	public UpdateQuery parameter(final String theName,final short theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}
	
	public UpdateQuery parameter(final String theName,final boolean theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}
	
	public UpdateQuery parameter(final String theName,final byte theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}
	
	public UpdateQuery parameter(final String theName,final String theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}
	
	public UpdateQuery parameter(final String theName,final Date theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}
	
	public UpdateQuery parameter(final String theName,final GregorianCalendar theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}
	
	public UpdateQuery parameter(final String theName,final URI theURI) {
		return (UpdateQuery) super.parameter(theName, theURI);
	}
	
	public UpdateQuery parameter(final String theName,final Object theObj) {
		// Fallback overload for argument types that have no version of their own; a boxed Long,
		// for example, lands here rather than on the long version.
		return (UpdateQuery) super.parameter(theName, theObj);
	}
	
}
