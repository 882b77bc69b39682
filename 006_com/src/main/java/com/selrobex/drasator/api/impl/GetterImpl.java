/*
 * Builds a statement pattern from fluent setters for subject, predicate, object, context and
 * reasoning type, and answers it by generating SPARQL text and running it through the connection.
 * The pattern lives in fields that persist across calls until reset, and the four-argument
 * iterator overwrites all of them. Every read goes through iterator(): the context Contexts.ALL
 * yields a SELECT over named graphs whose rows carry ?g, while any other context yields a
 * CONSTRUCT, wrapped in a GRAPH block unless the context is null or the default. The methods
 * statement, ask and graph each drain or probe that iterator and close it in a finally block.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.query.SesameQueryUtils;
import com.selrobex.common.rdf.query.GraphQueryResultIteration;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Getter;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.ReadQuery;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.base.Function;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.QueryEvaluationException;

/**
 * <p>Default implementation of a Getter which uses SPARQL for all of its capabilities.</p>
 *
 */
public final class GetterImpl implements Getter {

    /**
     * Serves as the factory for select and graph queries, and must be open for every query-running
     * method.
     */
    protected Connection mConnection;

    /**
     * A null subject, predicate, object or context leaves that position unconstrained in the
     * generated query.
     */
    protected Resource mSubject;

    protected URI mPredicate;

    protected Value mObject;

    protected Resource mContext;

    /**
     * When null, queries run without calling reasoning() on them.
     */
    protected ReasoningType mReasoningType;

    /**
     * Create a new GetterImpl
     *
     * @param theConn the connection to act as a factory for queries
     */
    public GetterImpl(final Connection theConn) {
        mConnection = theConn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Getter subject(final Resource theRes) {
        mSubject = theRes;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Getter predicate(final URI theURI) {
        mPredicate = theURI;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Getter object(final Value theObj) {
        mObject = theObj;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Getter context(final Resource theContext) {
        mContext = theContext;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iteration<Statement, DrasatorException> iterator(final Resource theSubj, final URI thePredicate, final Value theObj, final Resource theContext) throws DrasatorException {
        // These values stay in the fields after the call, so a later no-argument iterator() or
        // graph() reuses this pattern until reset() or the setters change it.
        mSubject = theSubj;
        mPredicate = thePredicate;
        mObject = theObj;
        mContext = theContext;

        return iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Statement statement() throws DrasatorException {
        assertOpen();

        Iteration<Statement, DrasatorException> aIter = iterator();
        try {
            // No match returns null; with two or more matches the first is read and then
            // IllegalArgumentException is thrown, so callers get a statement only when exactly one
            // matches.
            if (!aIter.hasNext()) {
                return null;
            }

            Statement aStmt = aIter.next();

            if (aIter.hasNext()) {
                throw new IllegalArgumentException("More than one result");
            }

            return aStmt;
        }
        finally {
            // Closing in finally releases the query result even when the single-result check
            // throws.
            aIter.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean ask() throws DrasatorException {
        assertOpen();

        Iteration<Statement, DrasatorException> aIter = iterator();

        try {
            // Only the first result is probed, which is enough to answer whether any statement
            // matches.
            return aIter.hasNext();
        }
        finally {
            aIter.close();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Iteration<Statement, DrasatorException> iterator() throws DrasatorException {
        assertOpen();

        // TODO this can be made better without the use of the SPARQLQueryString, but it'll be fine for now
        // Basically we should have a TripleStore whose matching algorithm has been broken into a 'scanner' which
        // we can hook into the execution stack with.

        // TODO if g is all, then we should put the rest of the deets into that.

        if (mContext != null && mContext.equals(Contexts.ALL)) {
            // For every context the query selects ?g alongside the triple inside a GRAPH ?g block,
            // so each row keeps the graph it came from; the rows are then wrapped in
            // SPOGQueryResultToStatements.
            StringBuffer aQueryBuffer = new StringBuffer("select ?s ?p ?o ?g\n");
            aQueryBuffer.append("from named").append(SesameQueryUtils.getARQSPARQLQueryString(Contexts.ALL)).append("\n");
            aQueryBuffer.append("where {\n");
            aQueryBuffer.append(" graph ?g {\n");
            appendSPO(aQueryBuffer);
            aQueryBuffer.append("}\n");
            aQueryBuffer.append("}\n");

            return new SPOGQueryResultToStatements(execute(mConnection.select(aQueryBuffer.toString())));
        }
        else {
            StringBuffer aQueryBuffer = new StringBuffer("construct { ?s ?p ?o } where { ");

            // Records whether a GRAPH block was opened, so the matching closing brace is appended
            // after the WHERE body.
            boolean needsGraphClose = false;

            // With no context or Contexts.DEFAULT no GRAPH block is written, so the pattern is
            // matched against the query's default graph.
            if (mContext != null && !mContext.equals(Contexts.DEFAULT)) {
                needsGraphClose = true;
                aQueryBuffer.append(" graph ").append(SesameQueryUtils.getARQSPARQLQueryString(mContext)).append(" {\n");
            }

            appendSPO(aQueryBuffer);
            // This brace closes the innermost open group: the GRAPH block when one was opened,
            // otherwise WHERE; the optional brace below then closes WHERE, keeping the braces
            // balanced in both cases.
            aQueryBuffer.append(" } ");

            if (needsGraphClose) {
                aQueryBuffer.append("}");
            }

            // The result iteration receives the requested context, except that Contexts.DEFAULT is
            // passed as null, the same value used when no context was set.
            return new GQRIterationAdapter(new GraphQueryResultIteration(execute(mConnection.graph(aQueryBuffer.toString())), Contexts.DEFAULT.equals(mContext) ? null : mContext));
        }
    }

    /**
     * Append pattern matching on the SPO triple to the provided string buffer.
     */
    private void appendSPO(final StringBuffer theQueryBuffer) {
        // Each bound term is constrained with a FILTER equality on its variable rather than placed
        // in the triple pattern; subject and object use the ARQ string form, the predicate the
        // plain SPARQL form.
        if (mSubject != null) {
            theQueryBuffer.append("filter(?s = ").append(SesameQueryUtils.getARQSPARQLQueryString(mSubject)).append("). ");
        }
        if (mPredicate != null) {
            theQueryBuffer.append("filter(?p = ").append(SesameQueryUtils.getSPARQLQueryString(mPredicate)).append("). ");
        }
        if (mObject != null) {
            theQueryBuffer.append("filter(?o = ").append(SesameQueryUtils.getARQSPARQLQueryString(mObject)).append("). ");
        }

        // SPARQL applies filters to the whole group they appear in, so putting the triple pattern
        // after the filters does not change which rows match.
        theQueryBuffer.append(" ?s ?p ?o.");
    }


    private <T> T execute(final ReadQuery<T> theQuery) throws DrasatorException {
        // Reasoning is requested only when a type has been set; otherwise the query is executed as
        // passed in.
        Query<T> aQuery = mReasoningType == null ? theQuery : theQuery.reasoning(mReasoningType);

        return aQuery.execute();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graph graph() throws DrasatorException {
        assertOpen();

        Iteration<Statement, DrasatorException> aIter = iterator();
        try {
            // Every match is copied into an in-memory graph, so the whole result is held at once.
            Graph aGraph = Graphs.contextGraph();

            while (aIter.hasNext()) {
                aGraph.add(aIter.next());
            }

            return aGraph;
        }
        finally {
            aIter.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <O> Iteration<O, DrasatorException> iterator(final Function<Statement, O> theFunctor) throws DrasatorException {
        // The function is applied to each statement of the same pattern iterator that iterator()
        // returns.
        return Iterations.transform(iterator(), theFunctor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Getter reasoning(final ReasoningType theReasoningType) {
        // Passing null turns reasoning back off for later queries.
        mReasoningType = theReasoningType;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws DrasatorException {
        // Clears the whole pattern, including reasoning, but keeps the connection; it requires the
        // connection to still be open.
        assertOpen();

        mSubject = null;
        mPredicate = null;
        mObject = null;
        mContext = null;
        mReasoningType = null;
    }


    /**
     * Throw an IllegalStateException if the connection is not open
     */
    protected void assertOpen() throws DrasatorException {
        // Throws the unchecked IllegalStateException even though DrasatorException is declared.
        if (!mConnection.isOpen()) {
            // The unchecked IllegalStateException is thrown here, not the declared
            // DrasatorException.
            throw new IllegalStateException("Operation cannot be performed, connection is not open");
        }
    }

    /**
     * Adapts a graph query iteration to one that reports failures as DrasatorException.
     */
    private static final class GQRIterationAdapter extends AbstractIteration<Statement, DrasatorException> {
        private final GraphQueryResultIteration mIter;

        GQRIterationAdapter(final GraphQueryResultIteration theResult) {
            mIter = theResult;
        }

        @Override
        protected Statement computeNext() throws DrasatorException {
            try {
                if (mIter.hasNext()) {
                    return mIter.next();
                }
                // endOfData marks the iteration as finished once the underlying result has no more
                // statements.
                return endOfData();
            }
            catch (QueryEvaluationException e) {
                throw new DrasatorException(e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws DrasatorException {
            try {
                mIter.close();
            }
            catch (QueryEvaluationException e) {
                throw new DrasatorException(e);
            }
            finally {
                // Running the superclass close in finally means the adapter is closed even when
                // closing the query result throws.
                super.close();
            }
        }
    }
}
