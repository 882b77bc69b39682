/*
 * Runs a SELECT query through the client, using the settings held by the SPECAbstractReadQuery
 * superclass. execute registers the client's tuple result with the connection and returns it
 * inside a wrapper. The wrapper's hasNext, next, remove and getBindingNames check that the query
 * is open before forwarding, while its close untracks and closes the result without that check.
 * The builder overrides forward to the superclass and cast its return to SelectQuery, so chained
 * calls keep the narrower type.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.client.SPECClientUtil;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>Implementation of the {@link com.selrobex.drasator.api.SelectQuery} interface for SNARL.</p>
 *
 */
public final class SPECSelectQuery extends SPECAbstractReadQuery<TupleQueryResult> implements SelectQuery {

    /**
     * Constructs a new query executor for a table query.
     *
     * @param theConnection  the connection that created this query
     * @param theClient      the client
     * @param theContext     the context
     * @param theQuery       the query to execute
     * @param theQueryBase   the base URI for the query, may be {@code null}
     */
    public SPECSelectQuery(final SPECConnection theConnection, final SPECClient theClient, final SPECMessageContext theContext, final String theQuery, final String theQueryBase) {
        // All state is kept by the superclass; this class adds none.
        super(theConnection, theClient, theContext, theQuery, theQueryBase);
    }

    @Override
    public TupleQueryResult execute() throws DrasatorException {
        // Fails before any client call if the query is no longer open.
        assertOpen();

        try {
            // Limit, offset, timeout, bindings and dataset come from the superclass and are sent
            // with the query in one client call.
            final TupleQueryResult aForeignResult = mClient.select(getContext(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getTimeout(), getBindings(), mDataset);
            // The connection tracks the live result until the wrapper's close untracks it.
            mConn.trackQueryResult((QueryResult) aForeignResult);
            return new SNARLConnectionTupleQueryResult(aForeignResult, mConn);
        }
        catch (ClientException e) {
            // A client failure is rethrown as a DrasatorException, and this catch does not untrack
            // anything.
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

	@Override
	public SelectQuery dataset(final Dataset theDataset) {
		// Each override casts what the superclass returns; the cast holds as long as the
		// superclass returns this query.
		return (SelectQuery) super.dataset(theDataset);
	}

	@Override
	public SelectQuery offset(final long theOffset) {
		return (SelectQuery) super.offset(theOffset);
	}

	@Override
	public SelectQuery limit(final long theLimit) {
		return (SelectQuery) super.limit(theLimit);
	}

	@Override
	public SelectQuery timeout(final long theTimeout) {
		return (SelectQuery) super.timeout(theTimeout);
	}

	@Override
    public SelectQuery reasoning(boolean theReasoningType) {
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
	 * Wrapper for TupleQueryResults coming from the client.
	 *
	 */
	private class SNARLConnectionTupleQueryResult implements TupleQueryResult {

		/**
		 * Connection
		 */
		protected final AbstractConnection mConn;
		/**
		 * Wrapped result
		 */
		protected final TupleQueryResult mResult;

		/**
		 * Create a new SNARLConnectionTupleQueryResult.
		 *
		 * @param theResult the TupleQueryResult
		 * @param theConnection the Connection
		 */
		protected SNARLConnectionTupleQueryResult(TupleQueryResult theResult, AbstractConnection theConnection) {
			// This field hides the enclosing query's mConn, so inside the wrapper mConn means the
			// connection passed to the constructor.
			mConn = theConnection;
			mResult = theResult;
		}

		@Override
		public void close() throws QueryEvaluationException {
            // Unlike the other wrapper methods, close does not check that the query is open, so a
            // result can still be untracked and closed after the query is closed.
            mConn.untrackQueryResult((QueryResult) mResult);
			mResult.close();
		}

		@Override
		public boolean hasNext() throws QueryEvaluationException {
			// Each read checks that the query is open and then forwards to the wrapped result.
			SPECSelectQuery.this.assertOpen();

			return mResult.hasNext();
		}

		@Override
		public BindingSet next() throws QueryEvaluationException {
			SPECSelectQuery.this.assertOpen();

			return mResult.next();
		}

		@Override
		public void remove() throws QueryEvaluationException {
			SPECSelectQuery.this.assertOpen();

			mResult.remove();
		}

		@Override
		public List<String> getBindingNames() throws QueryEvaluationException {
			// Binding names also go through the open check, so they can't be read once the query
			// is closed.
			SPECSelectQuery.this.assertOpen();

			return mResult.getBindingNames();
		}
	}
}
