/*
 * Runs a SELECT query through the SPECClient and returns a tuple result that the connection
 * tracks. execute() checks the query is open and sends the captured context, query string, base
 * URI, limit, offset, bindings and dataset to the client. It registers the raw result with the
 * connection and wraps it so closing the wrapper unregisters it. The setter overrides cast the
 * base class's return value so chained calls stay typed as SelectQuery.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

public final class SPECSelectQuery extends SPECAbstractReadQuery<TupleQueryResult> implements SelectQuery {

	private final AbstractConnection mConn;
	private final SPECClient<SPECMessageContext> mClient;

	public SPECSelectQuery(final SPECConnection theConnection, final SPECClient theClient, final SPECMessageContext theContext, final String theQueryStr, final String theBase) {
		super(theConnection, theClient, theContext, theQueryStr, theBase);
		mConn = theConnection;
		mClient = theClient;
	}

	@Override
	public TupleQueryResult execute() throws DrasatorException {
		assertOpen();

		try {
			// mDataset is an inherited field and is passed as it stands when execute() runs,
			// alongside the captured context.
			TupleQueryResult result = mClient.select(getContext(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings(), mDataset);
			// The connection tracks the raw client result, and the same object is untracked in the
			// wrapper's close().
			mConn.trackQueryResult(result);
			return new SNARLConnectionTupleQueryResult(result, mConn);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	public SelectQuery offset(final long theOffset) {
		// The cast works only when the base method returns an object that is a SelectQuery. Every
		// override below follows the same pattern.
		return (SelectQuery) super.offset(theOffset);
	}

	@Override
	public SelectQuery limit(final long theLimit) {
		return (SelectQuery) super.limit(theLimit);
	}

	@Override
	public SelectQuery reasoning(final ReasoningType theReasoningType) {
		return (SelectQuery) super.reasoning(theReasoningType);
	}

	@Override
	public SelectQuery parameter(final String theName, final Value theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final int theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final long theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final float theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final double theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final short theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final boolean theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final byte theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final String theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final Date theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final GregorianCalendar theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final URI theURI) {
		return (SelectQuery) super.parameter(theName, theURI);
	}

	@Override
	public SelectQuery parameter(final String theName, final Object theObj) {
		return (SelectQuery) super.parameter(theName, theObj);
	}

	/**
	 * A query result wrapper that the connection tracks; it is untracked again when closed
	 */
	private class SNARLConnectionTupleQueryResult implements TupleQueryResult {

		protected final AbstractConnection mConn;
		protected final TupleQueryResult mResult;

		protected SNARLConnectionTupleQueryResult(final TupleQueryResult theResult, final AbstractConnection theConnection) {
			mConn = theConnection;
			mResult = theResult;
		}

		@Override
		public void close() throws QueryEvaluationException {
			// close() does no open-state check: it untracks the raw result from the connection
			// first, then closes it.
			mConn.untrackQueryResult(mResult);
			mResult.close();
		}

		@Override
		public boolean hasNext() throws QueryEvaluationException {
			// hasNext, next, remove and getBindingNames call the enclosing query's assertOpen
			// before delegating to the wrapped result.
			assertOpen();
			return mResult.hasNext();
		}

		@Override
		public BindingSet next() throws QueryEvaluationException {
			assertOpen();
			return mResult.next();
		}

		@Override
		public void remove() throws QueryEvaluationException {
			assertOpen();
			mResult.remove();
		}

		@Override
		public List<String> getBindingNames() throws QueryEvaluationException {
			assertOpen();
			return mResult.getBindingNames();
		}
	}
}
