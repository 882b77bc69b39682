package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Query;

/**
 * Base class for queries which are executed from a connection.  This is required to handle reasoning overrides.
 * 
 */
abstract class AbstractConnectionQuery<T> extends AbstractQuery<T> {

	/**
	 * The connection that created this query; used to set/validate reasoning information.
	 */
	protected final AbstractConnection mConn;

	AbstractConnectionQuery(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theQueryStr, theBase);
		mConn = theConnection;
		// the connection's schema (a named one, e.g. `--schema NAME`) is the query's: reasoning(true) keeps it
		mSchema = theConnection.getSchema();
		// The query starts with the connection's reasoning setting. This call comes after mConn is
		// assigned because the override below reads it.
		reasoning(theConnection.isReasoningEnabled());
	}

	@Override
	public String explain(final boolean theCost) throws DrasatorException {
		// The connection's plan carries no cost figures, so the flag does not change the result.
		return mConn.explain(this);
	}

	@Override
	public String explain(final Options theOptions) throws DrasatorException {
		return mConn.explain(this, theOptions);
	}

	@Override
	public Query<T> reasoning(final boolean theReasoningFlag) {
		try {
			// Inside a transaction, reasoning may only be set to the connection's own value.
			// Setting that same value is allowed.
			if (mConn.isInTransaction() && theReasoningFlag != mConn.isReasoningEnabled()) {
				throw new IllegalStateException("Cannot modify reasoning flag in a transaction.");
			}
			return super.reasoning(theReasoningFlag);
		}
		catch (DrasatorException e) {
			// A DrasatorException is not expected here and is rethrown unchecked as an
			// AssertionError.
			throw new AssertionError(e);
		}
	}
}
