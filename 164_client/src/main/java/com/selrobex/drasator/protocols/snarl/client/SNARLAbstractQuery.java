/*
 * Base for SNARL queries that share a connection, a client and a connection context, and that
 * check the connection before running. explain sends the query text, base URI, bindings and
 * dataset to the client with -1 for both limit and offset, and turns a ClientException into a
 * DrasatorException.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.AbstractQuery;
import com.selrobex.drasator.protocols.SPECConnectionContext;
import com.selrobex.drasator.protocols.client.SPECClientUtil;

abstract class SNARLAbstractQuery<T> extends AbstractQuery<T> {

	private final SNARLConnection mConn;
    private final SNARLClient mClient;
    private final SPECConnectionContext mContext;

	SNARLAbstractQuery(final SNARLConnection theConnection, final SNARLClient theClient, final SPECConnectionContext theContext, final String theQueryStr, final String theBase) {
		super(theQueryStr, theBase);
        mContext = theContext;
        mConn = theConnection;
        mClient = theClient;
    }

	@Override
	public String explain() throws DrasatorException {
		assertOpen();

		try {
            return mClient.explain(mContext, getQueryString(), getBaseURI(), -1L, -1L, getBindings(), mDataset);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * Throws IllegalStateException once the connection reports it is not open, so no request
	 * reaches the client.
	 */
	protected void assertOpen() {
		if (!mConn.isOpen()) {
			throw new IllegalStateException("Cannot perform operations on an closed connection");
		}
	}
}
