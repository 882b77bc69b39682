/*
 * Holds the HttpConnection for queries that have no limit, offset or reasoning settings, such as
 * HttpUpdateQuery, and gives them an explain call plus an open check to run before executing.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.AbstractQuery;

import org.openrdf.query.MalformedQueryException;

/**
 * <p>A base class for building Drasator specific SPARQL queries.</p>
 * 
 * 
 */
abstract class HttpAbstractQuery<T> extends AbstractQuery<T> {

	protected final HttpConnection mConnection;

	HttpAbstractQuery(final HttpConnection theConnection, final String theQueryStr, final String theBaseURI) throws MalformedQueryException {
		super(theQueryStr, theBaseURI);

		mConnection = theConnection;
	}

	public String explain() throws DrasatorException {
		// Sends a fixed -1 for both limit and offset and a newly created Options, since this base
		// keeps none of those settings.
		return mConnection.executeExplain(getQueryString(), getBaseURI(), -1L, -1L, getBindings(), mDataset, Options.create());
	}
	
	/**
	 * Fails with an unchecked IllegalStateException rather than a DrasatorException.
	 */
	void assertOpen() throws DrasatorException {
		if (!mConnection.isOpen()) {
			throw new IllegalStateException("Cannot execute query, connection is no longer open");
		}
	}
}
