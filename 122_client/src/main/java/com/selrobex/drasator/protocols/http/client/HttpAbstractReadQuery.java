/*
 * Base for the ask, select and graph queries: it keeps the HttpConnection, checks that it is open,
 * and turns the query's reasoning type into per-request Options. Explain and each subclass's
 * execute send those Options along with the limit, offset, bindings and dataset.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.impl.AbstractReadQuery;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import org.openrdf.query.MalformedQueryException;

/**
 * <p>
 * A base class for building Drasator specific SPARQL queries.
 * </p>
 * 
 */
abstract class HttpAbstractReadQuery<T> extends AbstractReadQuery<T> {

	protected final HttpConnection mConnection;

	HttpAbstractReadQuery(final HttpConnection theConnection, final String theQueryStr, final String theBaseURI) throws MalformedQueryException {
		super(theQueryStr, theBaseURI);

		mConnection = theConnection;
	}

	public String explain() throws DrasatorException {
		// Unlike the non-read base, this passes on the query's own limit, offset and reasoning
		// Options.
		return mConnection.executeExplain(getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings(), mDataset, getOptions());
	}

	void assertOpen() throws DrasatorException {
		if (!mConnection.isOpen()) {
			throw new IllegalStateException("Cannot execute query, connection is no longer open");
		}
	}

	protected Options getOptions() {
		final Options result = Options.create();

		final ReasoningType theQueryReasoningType = getReasoningType();

		// With no reasoning type the result is null, not empty Options. A new Options is built on
		// every call, so a reasoning type set after the query was created is still picked up.
		if (theQueryReasoningType != null) {
			result.set(ConnectionConfiguration.REASONING, theQueryReasoningType);
		}
		else {
			return null;
		}

		return result;
	}
}
