/*
 * Runs a SPARQL graph query over a SNARL client and returns its statements through a wrapper tied
 * to the owning connection. execute checks the query is open and sends the query text, base URI,
 * limit, offset, bindings and dataset to the client. It then registers the raw result with the
 * connection and wraps it. The wrapper's close deregisters that same raw result and then closes
 * it. The remaining methods forward to the shared query base class and narrow the returned type,
 * so chained calls stay typed as GraphQuery.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.protocols.SPECConnectionContext;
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

/**
 *
 * <p/>
 * SPARQL graph query for the SNARL protocol
 *
 */
final class SNARLGraphQuery extends SNARLAbstractReadQuery<GraphQueryResult> implements GraphQuery {

    /**
     * Kept here with their concrete types because execute needs the connection's tracking calls
     * and the client's graph call; the base class receives the same objects.
     */
    private final SNARLConnection mConn;
    private final SPECClient<SPECConnectionContext> mClient;

    public SNARLGraphQuery(final SNARLConnection theConnection, final SNARLClient theClient, final SPECConnectionContext theContext, final String theQueryStr, final String theBase) {
        super(theConnection, theClient, theContext, theQueryStr, theBase);
        mConn=theConnection;
        // Assigning a SNARLClient to this field requires SNARLClient to be a SPECClient for
        // SPECConnectionContext.
        mClient=theClient;
    }

    @Override
    public GraphQueryResult execute() throws DrasatorException {
        // assertOpen runs outside the try, so whatever it throws is not mapped by SPECClientUtil.
        assertOpen();
        try {
            final GraphQueryResult result = mClient.graph(getContext(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings(), mDataset);
            // The connection tracks the raw result, not the wrapper; the wrapper's close must
            // untrack this same object for the pair to match.
            mConn.trackQueryResult(result);
            return new SNARLConnectionGraphQueryResult(result, mConn);
        } catch (ClientException e) {
            // Only ClientException is mapped; unchecked exceptions from the client call propagate
            // unchanged.
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    /**
     * The SNARL's version of the graph query result which will deregister the result
     * once its been closed.
     */
    private class SNARLConnectionGraphQueryResult implements GraphQueryResult {

        /**
         * assertOpen in this wrapper is the enclosing query's check. Every method but close
         * therefore fails once the query is closed, even if the result is still open.
         */
        protected final SNARLConnection mConn;
        /**
         * The unwrapped result; every wrapper call delegates to it.
         */
        protected final GraphQueryResult mResult;

        protected SNARLConnectionGraphQueryResult(final GraphQueryResult theResult, final SNARLConnection theConnection) {
            mConn=theConnection;
            mResult=theResult;
        }

        @Override
        public void close() throws QueryEvaluationException {
            // Deregisters before closing, so the connection stops tracking the result even if the
            // underlying close throws.
            mConn.untrackQueryResult(mResult);
            mResult.close();
        }

        @Override
        public boolean hasNext() throws QueryEvaluationException {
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

    @Override
    public GraphQuery offset(final long theOffset) {
        // Narrows the return type for chaining; the cast holds as long as the base method returns
        // this query.
        return (GraphQuery) super.offset(theOffset);
    }

    @Override
    public GraphQuery limit(final long theLimit) {
        return (GraphQuery) super.limit(theLimit);
    }

    @Override
    public GraphQuery reasoning(ReasoningType theReasoningType) {
        return (GraphQuery) super.reasoning(theReasoningType);
    }

    @Override
    public GraphQuery parameter(String theName, Value theValue) {
        // Each parameter overload forwards the name and value to the base class unchanged and only
        // narrows the returned type, so a chain such as parameter("x", 5).limit(10) stays on
        // GraphQuery.
        return (GraphQuery) super.parameter(theName, theValue);
    }

    @Override
    public GraphQuery parameter(String theName, int theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    @Override
    public GraphQuery parameter(String theName, long theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    @Override
    public GraphQuery parameter(String theName, float theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    @Override
    public GraphQuery parameter(String theName, double theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    @Override
    public GraphQuery parameter(String theName, short theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    @Override
    public GraphQuery parameter(String theName, boolean theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    @Override
    public GraphQuery parameter(String theName, byte theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    @Override
    public GraphQuery parameter(String theName, String theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    @Override
    public GraphQuery parameter(String theName, Date theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    @Override
    public GraphQuery parameter(String theName, GregorianCalendar theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    @Override
    public GraphQuery parameter(String theName, URI theURI) {
        return (GraphQuery) super.parameter(theName, theURI);
    }
    
    @Override
    public GraphQuery parameter(String theName, Object theObj) {
        return (GraphQuery) super.parameter(theName, theObj);
    }
}
