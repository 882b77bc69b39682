package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.client.SPECClientUtil;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

import org.openrdf.model.Value;

/**
 * An update query implementation using the SPEC client.
 *
 */
public final class SPECUpdateQuery extends SPECAbstractQuery<Boolean> implements UpdateQuery {
	private final SPECMessageContext mContext;

	private final SPECClient<SPECMessageContext> mClient;

	/**
	 * Create a new {@link com.selrobex.drasator.api.impl.SPECUpdateQuery}
	 * @param theConnection a reference to the connection used to obtain the query
	 * @param theClient the client used to submit the query
	 * @param theContext the context to use when submitting the query
	 * @param theQueryStr the query string
	 * @param theBase the query base
	 */
	public SPECUpdateQuery(final Connection theConnection, SPECClient theClient, final SPECMessageContext theContext, final String theQueryStr, final String theBase) {
		super(theConnection, theClient, theContext, theQueryStr, theBase);

		// The context and client are kept here as well so that execute can pass them directly to
		// the update call.
		mContext = theContext;
		mClient = theClient;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean execute() throws DrasatorException {
		// The open state is checked before any request is sent to the client.
		assertOpen();

		try {
			// The query string, base URI, bindings and dataset set on this query all travel with
			// the update. The client's Boolean result is returned as is.
			return mClient.update(mContext, getQueryString(), getBaseURI(), getBindings(), mDataset);
		}
		catch (Exception e) {
			// Any failure, including runtime exceptions, reaches callers as a DrasatorException.
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQuery parameter(final String theName, final Value theValue) {
		// The cast relies on the superclass returning this query. Each override narrows the return
		// type so chained calls keep the UpdateQuery type.
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQuery parameter(final String theName, final int theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQuery parameter(final String theName, final long theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQuery parameter(final String theName, final float theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQuery parameter(final String theName, final double theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQuery parameter(final String theName, final short theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQuery parameter(final String theName, final boolean theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQuery parameter(final String theName, final byte theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQuery parameter(final String theName, final String theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQuery parameter(final String theName, final Date theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQuery parameter(final String theName, final GregorianCalendar theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQuery parameter(final String theName, final URI theURI) {
		return (UpdateQuery) super.parameter(theName, theURI);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQuery parameter(final String theName, final Object theObj) {
		return (UpdateQuery) super.parameter(theName, theObj);
	}
}
