/*
 * Runs a boolean SPARQL query: execute() checks that the connection is open and sends the query
 * string, base URI, limit, offset, timeout, bindings and dataset to the client's ask call. The
 * reasoning flag comes from getContext(), which copies the stored context with the query's current
 * reasoning setting. Each other override calls the parent method and casts its result to
 * BooleanQuery, so chained calls keep the narrower type. For offset, limit and timeout the cast
 * holds because the parent returns this. The reasoning override also keeps the parent's rule
 * against changing the flag inside a transaction.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.client.SPECClientUtil;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.query.Dataset;

public final class SPECBooleanQuery extends SPECAbstractReadQuery<Boolean> implements BooleanQuery {

	/**
	 * The parent constructor sets the initial reasoning flag from the given context.
	 */
	public SPECBooleanQuery(final SPECConnection theConnection, final SPECClient theClient, final SPECMessageContext theContext, final String theQueryStr, final String theBase) {
		super(theConnection, theClient, theContext, theQueryStr, theBase);
	}

	/**
	 * Fails with IllegalStateException if the connection is closed. A ClientException is converted
	 * to a DrasatorException.
	 */
	@Override
	public Boolean execute() throws DrasatorException {
		assertOpen();

		try {
			// Unset limit and offset go to the client as -1, and an unset timeout as -1 too.
			return mClient.ask(getContext(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getTimeout(), getBindings(), mDataset);
		}
		catch (ClientException e) {
			// Converts the protocol's ClientException through SPECClientUtil.
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	public BooleanQuery dataset(final Dataset theDataset) {
		return (BooleanQuery) super.dataset(theDataset);
	}

	@Override
	public BooleanQuery offset(final long theOffset) {
		return (BooleanQuery) super.offset(theOffset);
	}

	@Override
	public BooleanQuery limit(final long theLimit) {
		return (BooleanQuery) super.limit(theLimit);
	}

	@Override
	public BooleanQuery timeout(final long theTimeout) {
		return (BooleanQuery) super.timeout(theTimeout);
	}

	@Override
	public BooleanQuery reasoning(final boolean theReasoningType) {
		return (BooleanQuery) super.reasoning(theReasoningType);
	}

	@Override
	public BooleanQuery parameter(final String theName, final Value theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(final String theName, final int theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(final String theName, final long theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(final String theName, final float theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(final String theName, final double theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(final String theName, final short theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(final String theName, final boolean theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(final String theName, final byte theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(final String theName, final String theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(final String theName, final Date theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(final String theName, final GregorianCalendar theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(final String theName, final URI theURI) {
		return (BooleanQuery) super.parameter(theName, theURI);
	}

	@Override
	public BooleanQuery parameter(final String theName, final Object theObj) {
		return (BooleanQuery) super.parameter(theName, theObj);
	}
}
