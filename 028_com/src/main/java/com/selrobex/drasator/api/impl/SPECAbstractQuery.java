package com.selrobex.drasator.api.impl;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.client.SPECClientUtil;

/**
 * Base for queries sent through the SPEC client. Reasoning starts from the context's setting and
 * can be changed per query.
 */
abstract class SPECAbstractQuery<T> extends AbstractQuery<T> {

	/**
	 * The Orville connection to be used
	 */
	protected final SPECConnection mConn;

	/**
	 * The client to use to query the protocol
	 */
	protected final SPECClient mClient;

	/**
	 * The context for the query
	 */
	private final SPECMessageContext mContext;

	/**
	 * mConn must be assigned before the reasoning() call below, because reasoning() reads the
	 * connection.
	 */
	SPECAbstractQuery(final SPECConnection theConnection, final SPECClient theClient, final SPECMessageContext theContext, final String theQueryStr, final String theBase) {
		super(theQueryStr, theBase);

		this.mContext = theContext;
		mConn = theConnection;
		this.mClient = theClient;

		// Start with the reasoning setting of the given context
		reasoning(mContext.isReasoningEnabled());
	}

	/**
	 * Builds a fresh context carrying the query's current reasoning flag. The stored context is
	 * left unchanged.
	 */
	protected SPECMessageContext getContext() {
        SPECMessageContext aContext = mContext;
        aContext = aContext.toBuilder().reasoning(isReasoningEnabled()).build();
        return aContext;
	}

	/**
	 * -1 means no offset or limit. Read queries override these two methods.
	 */
	protected long getOffset() {
		return -1;
	}

	protected long getLimit() {
		return -1;
	}

	@Override
	public String explain() throws DrasatorException {
		assertOpen();

		try {
			return mClient.explain(getContext(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings(), mDataset);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	/**
	 * Inside a transaction, only a value equal to the connection's own reasoning setting is
	 * accepted. A DrasatorException from these checks is turned into an AssertionError.
	 */
	@Override
	public Query<T> reasoning(final boolean theReasoningFlag) {
		try {
			if (mConn.isInTransaction() && theReasoningFlag != mConn.isReasoningEnabled()) {
				throw new IllegalStateException("Cannot modify reasoning flag in a transaction.");
			}
			return super.reasoning(theReasoningFlag);
		}
		catch (DrasatorException e) {
			throw new AssertionError(e);
		}
	}

	protected void assertOpen() {
		if (!mConn.isOpen()) {
			throw new IllegalStateException("Cannot perform operations on an closed connection");
		}
	}
}
