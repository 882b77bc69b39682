/*
 * Runs a graph query through the client, using the query text, base URI, limit, offset, timeout,
 * bindings and dataset that the SPECAbstractReadQuery superclass holds. execute registers the
 * client's result with the connection and returns it inside an inner wrapper. The wrapper checks
 * that the query is open before each call, and its close untracks the result before closing it.
 * The builder overrides forward to the superclass and cast its return to GraphQuery, so chained
 * calls keep the narrower type.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.client.SPECClientUtil;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;

/**
 * <p>Implementation of the {@link com.selrobex.drasator.api.GraphQuery} interface for SNARL</p>
 *
 */
public final class SPECGraphQuery extends SPECAbstractReadQuery<GraphQueryResult> implements GraphQuery {
	/**
	 * Constructs a new query executor for a graph query.
	 *
	 * @param theConnection the connection that created this query
	 * @param theClient the client
	 * @param theContext the context
	 * @param theQuery the query to execute
	 * @param theQueryBase the base URI for the query, may be {@code null}
	 */
	public SPECGraphQuery(final SPECConnection theConnection, final SPECClient theClient, final SPECMessageContext theContext, final String theQuery, final String theQueryBase) {
		// All state is kept by the superclass; this class adds none.
		super(theConnection, theClient, theContext, theQuery, theQueryBase);
	}

	@Override
	@SuppressWarnings("unchecked")
	public GraphQueryResult execute() throws DrasatorException {
		// Fails before any client call if the query is no longer open.
		assertOpen();

		GraphQueryResult aForeignResult = null;

		try {
			// mClient is held as a raw SPECClient, so its graph result comes back unchecked and is
			// cast here, which is why execute suppresses unchecked warnings.
			aForeignResult = (GraphQueryResult) mClient.graph(getContext(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getTimeout(), getBindings(), mDataset);
            // The connection tracks the live result so it knows about it until the wrapper's close
            // untracks it.
            mConn.trackQueryResult((QueryResult) aForeignResult);
			return new SNARLConnectionGraphQueryResult(aForeignResult, mConn);
		}
		catch (ClientException e) {
            // aForeignResult is non-null here only if the client call itself returned, so
            // untracking is tried only for a result that reached the tracking step.
            if (aForeignResult != null) {
                mConn.untrackQueryResult((QueryResult) aForeignResult);
            }
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	public GraphQuery dataset(final Dataset theDataset) {
		// Each override casts what the superclass returns; the cast holds as long as the
		// superclass returns this query.
		return (GraphQuery) super.dataset(theDataset);
	}

	@Override
	public GraphQuery offset(final long theOffset) {
		return (GraphQuery) super.offset(theOffset);
	}

	@Override
	public GraphQuery limit(final long theLimit) {
		return (GraphQuery) super.limit(theLimit);
	}

	@Override
	public GraphQuery timeout(final long theTimeout) {
		return (GraphQuery) super.timeout(theTimeout);
	}

	@Override
	public GraphQuery reasoning(final boolean theReasoningType) {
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
	 * GraphQueryResult Implementation for the SNARL Connection.
	 *
	 */
	private class SNARLConnectionGraphQueryResult implements GraphQueryResult {

		/**
		 * Connection
		 */
		protected final AbstractConnection mConn;
		/**
		 * Wrapped GraphQueryResult
		 */
		protected final GraphQueryResult mResult;

		/**
		 * Create a new SNARLConnectionGraphQueryResult.
		 *
		 * @param theResult the GraphQueryResult
		 * @param theConnection the Connection
		 */
		protected SNARLConnectionGraphQueryResult(GraphQueryResult theResult, AbstractConnection theConnection) {
			// This field hides the enclosing query's mConn, so inside the wrapper mConn means the
			// connection passed to the constructor.
			mConn = theConnection;
			mResult = theResult;
		}

		@Override
		public void close() throws QueryEvaluationException {
			// Closing after the query is closed fails here, before the result is untracked or
			// closed.
			SPECGraphQuery.this.assertOpen();
            // The result is untracked before it is closed, which balances the tracking done in
            // execute.
            mConn.untrackQueryResult((QueryResult) mResult);
			mResult.close();
		}

		@Override
		public boolean hasNext() throws QueryEvaluationException {
			// Every read on the wrapper checks that the query is open and then forwards to the
			// wrapped result.
			SPECGraphQuery.this.assertOpen();

			return mResult.hasNext();
		}

		@Override
		public Statement next() throws QueryEvaluationException {
			SPECGraphQuery.this.assertOpen();

			return mResult.next();
		}

		@Override
		public void remove() throws QueryEvaluationException {
			SPECGraphQuery.this.assertOpen();

			mResult.remove();
		}

		@Override
		public Map<String, String> getNamespaces() throws QueryEvaluationException {
			SPECGraphQuery.this.assertOpen();

			return mResult.getNamespaces();
		}
	}
}
