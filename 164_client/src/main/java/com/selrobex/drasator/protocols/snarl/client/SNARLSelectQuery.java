/*
 * Runs a SPARQL SELECT query over a SNARL client and hands back its binding sets through a wrapper
 * that is tied to the owning connection. execute checks that the query is open, asks the client
 * for a tuple result, registers that raw result with the connection and returns the wrapper.
 * Closing the wrapper deregisters the raw result before closing it. Every other method passes its
 * work to the shared query base class, and the casts keep chained calls typed as SelectQuery.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.protocols.SPECConnectionContext;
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

/**
 *
 * <p/>
 * SPARQL SELECT query for the SNARL protocol
 *
 */
final class SNARLSelectQuery extends SNARLAbstractReadQuery<TupleQueryResult> implements SelectQuery {

    /**
     * Concrete references to the same connection and client the base class holds, kept for the
     * tracking calls and the select call in execute.
     */
    private final SNARLConnection mConn;
    private final SPECClient<SPECConnectionContext> mClient;

    public SNARLSelectQuery(final SNARLConnection theConnection, final SNARLClient theClient, final SPECConnectionContext theContext, final String theQueryStr, final String theBase) {
        super(theConnection, theClient, theContext, theQueryStr, theBase);
        mConn=theConnection;
        mClient=theClient;
    }
    
    @Override
    public TupleQueryResult execute() throws DrasatorException {
        // assertOpen sits outside the try, so its exception is not converted by SPECClientUtil.
        assertOpen();
        try {
            // Sends the query text, base URI, limit, offset, bindings and the inherited mDataset
            // to the client's select call.
            final TupleQueryResult result = mClient.select(getContext(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings(), mDataset);
            // The raw result is registered, not the wrapper, because the wrapper's close untracks
            // the raw object.
            mConn.trackQueryResult(result);
            return new SNARLConnectionTupleQueryResult(result, mConn);
        } catch (ClientException e) {
            // Only ClientException is converted; unchecked failures escape as they are.
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * The SNARL's version of the tuple query result which will deregister the result
     * once its been closed.
     */
    private class SNARLConnectionTupleQueryResult implements TupleQueryResult {

        /**
         * Because this wrapper is an inner class, its assertOpen calls resolve to the enclosing
         * query's check rather than to any check of this result.
         */
        protected final SNARLConnection mConn;
        protected final TupleQueryResult mResult;

        protected SNARLConnectionTupleQueryResult(final TupleQueryResult theResult, final SNARLConnection theConnection) {
            mConn=theConnection;
            mResult=theResult;
        }

        @Override
        public void close() throws QueryEvaluationException {
            // Untracking first means the connection drops the result even when the underlying
            // close throws.
            mConn.untrackQueryResult(mResult);
            mResult.close();
        }

        @Override
        public boolean hasNext() throws QueryEvaluationException {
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
            // Variable names are taken from the raw result as is.
            return mResult.getBindingNames();
        }
    }

    @Override
    public SelectQuery offset(final long theOffset) {
        // Narrows the return type for chaining; the cast holds as long as the base method returns
        // this query.
        return (SelectQuery) super.offset(theOffset);
    }

    @Override
    public SelectQuery limit(final long theLimit) {
        return (SelectQuery) super.limit(theLimit);
    }

    @Override
    public SelectQuery reasoning(ReasoningType theReasoningType) {
        return (SelectQuery) super.reasoning(theReasoningType);
    }

    @Override
    public SelectQuery parameter(String theName, Value theValue) {
        // Each parameter overload hands the name and value to the base class unchanged and only
        // narrows the returned type to SelectQuery.
        return (SelectQuery) super.parameter(theName, theValue);
    }

    @Override
    public SelectQuery parameter(String theName, int theValue) {
        return (SelectQuery) super.parameter(theName, theValue);
    }

    @Override
    public SelectQuery parameter(String theName, long theValue) {
        return (SelectQuery) super.parameter(theName, theValue);
    }

    @Override
    public SelectQuery parameter(String theName, float theValue) {
        return (SelectQuery) super.parameter(theName, theValue);
    }

    @Override
    public SelectQuery parameter(String theName, double theValue) {
        return (SelectQuery) super.parameter(theName, theValue);
    }

    @Override
    public SelectQuery parameter(String theName, short theValue) {
        return (SelectQuery) super.parameter(theName, theValue);
    }

    @Override
    public SelectQuery parameter(String theName, boolean theValue) {
        return (SelectQuery) super.parameter(theName, theValue);
    }

    @Override
    public SelectQuery parameter(String theName, byte theValue) {
        return (SelectQuery) super.parameter(theName, theValue);
    }

    @Override
    public SelectQuery parameter(String theName, String theValue) {
        return (SelectQuery) super.parameter(theName, theValue);
    }

    @Override
    public SelectQuery parameter(String theName, Date theValue) {
        return (SelectQuery) super.parameter(theName, theValue);
    }

    @Override
    public SelectQuery parameter(String theName, GregorianCalendar theValue) {
        return (SelectQuery) super.parameter(theName, theValue);
    }

    @Override
    public SelectQuery parameter(String theName, URI theURI) {
        return (SelectQuery) super.parameter(theName, theURI);
    }
    
    @Override
    public SelectQuery parameter(String theName, Object theObj) {
        return (SelectQuery) super.parameter(theName, theObj);
    }

}
