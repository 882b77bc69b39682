package com.selrobex.drasator.query;

import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.impl.UncloseableIndexReader;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanGenerator;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutablePlanFactory;
import com.selrobex.drasator.plan.eval.ExecutablePlans;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;

import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.GraphQueryResultImpl;
import org.openrdf.query.impl.TupleQueryResultImpl;

/**
 * A utility class to facilitate querying an index directly.
 *
 */
public final class Queries {

    /**
     * Static utility class. The throw blocks instantiation even through reflection.
     */
    private Queries() {
        throw new AssertionError();
    }

    /**
     * Executes a select query against the index.
     *
     * @param theIndex the index to query
     * @return the result of the query
     * @throws QueryEvaluationException if there was an error evaluating the query
     * @throws MalformedQueryException  if the query string is malformed
     */
    public static TupleQueryResult select(final Index theIndex, final String theQuery) throws QueryEvaluationException, MalformedQueryException, DrasatorException {
        // Declared outside the try so the finally block can close it. It is still null there if
        // openConnection throws.
        IndexConnection aConn = null;
        try {
            aConn = theIndex.openConnection();

            final ExecutablePlan aExecutablePlan = getExecutablePlan(theQuery, aConn);

            final TupleQueryResult aResult = ExecutablePlans.executeSelect(aExecutablePlan);
            final IndexConnection aResultConn = aConn;
            final TupleQueryResult aWrapped = new TupleQueryResultImpl(aResult.getBindingNames(), aResult) {
                @Override
                protected void handleClose() throws QueryEvaluationException {
                    try {
                        super.handleClose();
                    }
                    finally {
                        IndexUtils.closeQuietly(aResultConn);
                    }
                }
            };
            aConn = null;
            return aWrapped;
        } catch (PlanException e) {
            throw new QueryEvaluationException(e);
        } catch (ExecutionException e) {
            throw new QueryEvaluationException(e);
        } catch (IndexException e) {
            throw new DrasatorException(e);
        } finally {
            // Runs on every path; on success the connection belongs to the returned result, which closes it.
            IndexUtils.closeQuietly(aConn);
        }
    }

    /**
     * Executes a graph query against the index.
     *
     * @param theIndex the index to query
     * @return the result of the query
     * @throws QueryEvaluationException if there was an error evaluating the query
     * @throws MalformedQueryException  if the query string is malformed
     */
    public static GraphQueryResult graph(final Index theIndex, final String theQuery) throws QueryEvaluationException, MalformedQueryException, DrasatorException {
        IndexConnection aConn = null;
        try {
            aConn = theIndex.openConnection();

            final ExecutablePlan aExecutablePlan = getExecutablePlan(theQuery, aConn);

            final GraphQueryResult aResult = ExecutablePlans.executeGraph(aExecutablePlan);
            final IndexConnection aResultConn = aConn;
            final GraphQueryResult aWrapped = new GraphQueryResultImpl(aResult.getNamespaces(), aResult) {
                @Override
                protected void handleClose() throws QueryEvaluationException {
                    try {
                        super.handleClose();
                    }
                    finally {
                        IndexUtils.closeQuietly(aResultConn);
                    }
                }
            };
            aConn = null;
            return aWrapped;
        } catch (PlanException e) {
            throw new QueryEvaluationException(e);
        } catch (ExecutionException e) {
            throw new QueryEvaluationException(e);
        } catch (IndexException e) {
            throw new DrasatorException(e);
        } finally {
            IndexUtils.closeQuietly(aConn);
        }
    }

    /**
     * Builds a plan from the query text, optimizes it, then binds it to the connection for
     * execution. The same connection supplies both the reader used for planning and the one used
     * for execution.
     */
    private static ExecutablePlan getExecutablePlan(String theQuery, IndexConnection theConn) throws MalformedQueryException, PlanException, DrasatorException {
        // One wrapped reader serves both plan generation and optimization, so neither receives the
        // connection's reader directly.
        final IndexReader aReader = new UncloseableIndexReader(theConn.getReader());

        final Plan aPlanNode = PlanGenerator.Instance.createPlan(aReader, theQuery, "tag:drasator:api:");

        // The executable is created from the optimized plan, so optimization has to come before
        // the factory call below.
        final Plan aOptimizedPlan = OptimizationPipeline.optimize(aReader, aPlanNode);

        // The factory needs a ConnectableIndexConnection, so the plain connection is adapted here
        // rather than passed directly.
        final ConnectableIndexConnection aConnection = ConnectableIndex.of(theConn);

        return ExecutablePlanFactory.Instance.create(aConnection, aOptimizedPlan, null);
    }

    /**
     * Executes an ask query against the index.
     *
     * @param theIndex the index to query
     * @return the result of the query
     * @throws QueryEvaluationException if there was an error evaluating the query
     * @throws MalformedQueryException  if the query string is malformed
     */
    public static BooleanQueryResult ask(final Index theIndex, final String theQuery) throws QueryEvaluationException, MalformedQueryException, DrasatorException {
        IndexConnection aConn = null;
        try {
            aConn = theIndex.openConnection();

            final ExecutablePlan aExecutablePlan = getExecutablePlan(theQuery, aConn);

            return ExecutablePlans.executeAsk(aExecutablePlan);
        } catch (PlanException e) {
            throw new QueryEvaluationException(e);
        } catch (ExecutionException e) {
            throw new QueryEvaluationException(e);
        } catch (IndexException e) {
            throw new DrasatorException(e);
        } finally {
            IndexUtils.closeQuietly(aConn);
        }
    }
}
