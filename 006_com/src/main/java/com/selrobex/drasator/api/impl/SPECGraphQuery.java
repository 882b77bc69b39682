/*
 * Runs a graph (CONSTRUCT-style) query through the SPECClient and hands back a result that the
 * connection tracks. execute() sends the query string, base URI, limit, offset, bindings and
 * dataset with the context captured at creation. It registers the raw result with the connection
 * and returns a wrapper that unregisters it on close. The many setter overrides only narrow the
 * return type so fluent chains stay typed as GraphQuery.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;

public final class SPECGraphQuery extends SPECAbstractReadQuery<GraphQueryResult> implements GraphQuery {

	/**
	 * The connection is kept as AbstractConnection so execute() can call trackQueryResult on it.
	 */
	private final AbstractConnection mConn;
	private final SPECClient<SPECMessageContext> mClient;

	public SPECGraphQuery(final SPECConnection theConnection, final SPECClient theClient, final SPECMessageContext theContext, final String theQueryStr, final String theBase) {
		super(theConnection, theClient, theContext, theQueryStr, theBase);
		mConn = theConnection;
		mClient = theClient;
	}

	@Override
	public GraphQueryResult execute() throws DrasatorException {
		assertOpen();
		try {
			GraphQueryResult result = mClient.graph(getContext(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings(), mDataset);
			// The raw result is tracked, not the wrapper, and the wrapper's close untracks that
			// same raw object.
			mConn.trackQueryResult(result);
			return new SNARLConnectionGraphQueryResult(result, mConn);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	public GraphQuery offset(final long theOffset) {
		// Each override casts the base method's return value, so the cast succeeds only if the
		// base returns an object that is a GraphQuery.
		return (GraphQuery) super.offset(theOffset);
	}

	@Override
	public GraphQuery limit(final long theLimit) {
		return (GraphQuery) super.limit(theLimit);
	}

	@Override
	public GraphQuery reasoning(final ReasoningType theReasoningType) {
		return (GraphQuery) super.reasoning(theReasoningType);
	}

	@Override
	public GraphQuery parameter(final String theName, final Value theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}

	@Override
	public GraphQuery parameter(final String theName, final int theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}

	@Override
	public GraphQuery parameter(final String theName, final long theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}

	@Override
	public GraphQuery parameter(final String theName, final float theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}

	@Override
	public GraphQuery parameter(final String theName, final double theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}

	@Override
	public GraphQuery parameter(final String theName, final short theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}

	@Override
	public GraphQuery parameter(final String theName, final boolean theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}

	@Override
	public GraphQuery parameter(final String theName, final byte theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}

	@Override
	public GraphQuery parameter(final String theName, final String theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}

	@Override
	public GraphQuery parameter(final String theName, final Date theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}

	@Override
	public GraphQuery parameter(final String theName, final GregorianCalendar theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}

	@Override
	public GraphQuery parameter(final String theName, final URI theURI) {
		return (GraphQuery) super.parameter(theName, theURI);
	}

	@Override
	public GraphQuery parameter(final String theName, final Object theObj) {
		return (GraphQuery) super.parameter(theName, theObj);
	}

	/**
	 * A query result wrapper that the connection tracks; it is untracked again when closed
	 */
	private class SNARLConnectionGraphQueryResult implements GraphQueryResult {

		protected final AbstractConnection mConn;
		protected final GraphQueryResult mResult;

		protected SNARLConnectionGraphQueryResult(final GraphQueryResult theResult, final AbstractConnection theConnection) {
			mConn = theConnection;
			mResult = theResult;
		}

		@Override
		public void close() throws QueryEvaluationException {
			// close checks open state first. Even if that check throws, the result is still
			// untracked and closed.
			try {
				// assertOpen here resolves to the enclosing query's method, because this inner
				// class is not static and the result interface declares none.
				assertOpen();
			}
			finally {
				// These run in finally, so the connection stops tracking the result and the result
				// is closed even when the open-state check throws.
				mConn.untrackQueryResult(mResult);
				mResult.close();
			}
		}

		@Override
		public boolean hasNext() throws QueryEvaluationException {
			// Every read checks the enclosing query's open state before touching the underlying
			// result.
			assertOpen();
			return mResult.hasNext();
		}

		@Override
		public Statement next() throws QueryEvaluationException {
			assertOpen();
			return mResult.next();
		}

		@Override
		public void remove() throws QueryEvaluationException {
			assertOpen();
			mResult.remove();
		}

		@Override
		public Map<String, String> getNamespaces() throws QueryEvaluationException {
			assertOpen();
			return mResult.getNamespaces();
		}
	}

}
