/*
 * Runs a SERVICE body against a SQL-backed virtual graph. The body, plus any pushed join argument,
 * is translated to SQL on first use and cached until either one changes. The cached query drives
 * the cardinality estimate, the explain text and evaluation. Evaluation runs the SQL over JDBC and
 * wraps the result set in an iterator that turns each row into variable bindings. When a join
 * argument is present, BatchingJoinHintsIterator does the work instead.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.EmptySolutionIterator;
import com.selrobex.drasator.virtual.BatchingJoinHintsIterator;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.sql.SqlDialect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VegaServiceQuery extends AbstractVirtualGraphServiceQuery {
    private static final Logger LOGGER = LoggerFactory.getLogger(VegaServiceQuery.class);

    private VegaVirtualGraph mVegaVirtualGraph;

    /**
     * Null means not yet translated, an empty Optional means the translator returned null (no SQL,
     * so no results), and a present value is the cached translation.
     */
    private Optional<SolutionBindingSqlQuery> mSqlQuery;

    public VegaServiceQuery(VegaVirtualGraph theVegaVirtualGraph, PlanNode theBody) {
        super(theVegaVirtualGraph, Values.iri("virtual://", theVegaVirtualGraph.getName()), theBody);
        mVegaVirtualGraph = theVegaVirtualGraph;
    }

    /**
     * Body of SERVICE blocks are turned to queries and evaluated lazily, but may be analyzed before then
     */
    @Override
    protected void setBody(PlanNode newBody) {
        super.setBody(newBody);
        // The SQL depends on the body, so clearing the cache forces re-translation on the next
        // getSqlQuery call.
        mSqlQuery = null;
    }

    /**
     * Joins pushed into SERVICE call represent later rounds to process; these are handled by another
     * BatchingJoinHintsIterator wrapper, so we don't need to do extra handling with it here.
     * <p>
     * This does mean our queries change for the same node.  It also means explain output may not
     * show exactly how we'll evaluate.
     */
    @Override
    protected void setJoinArg(PlanNode newJoinArg) {
        super.setJoinArg(newJoinArg);
        // Cleared for the same reason as in setBody, since the translation also reflects the join
        // argument.
        mSqlQuery = null;
    }

    /**
     * Translates at most once per body or join-argument change; a null from the translator is
     * cached as an empty Optional and reported to callers as null, which they treat as
     * unsatisfiable.
     */
    private SolutionBindingSqlQuery getSqlQuery() {
        if (mSqlQuery == null) {
            mSqlQuery = Optional.ofNullable(mVegaVirtualGraph.getNewTranslator().translate(body(), mVegaVirtualGraph.getBaseUri(), mVegaVirtualGraph.isPercentEncode()));
        }
        return mSqlQuery.orElse(null);
    }

    /**
     * Estimates the total number of solutions which would be returned if all results were pulled
     * back
     *
     * @return an estimate of the total cardinality of the results
     */
    public Cardinality estimateCardinality() {
        SolutionBindingSqlQuery q = getSqlQuery();
        if (q == null) {
            // No SQL means no rows, so zero is exact.
            return Cardinality.of(0.0, Accuracy.ACCURATE);
        }
        // The row count is an estimate taken from the translated query, hence POSSIBLY_OFF.
        return Cardinality.of(getSqlQuery().getRowCount(), Accuracy.POSSIBLY_OFF);
    }

    private String generateQueryString(SolutionBindingSqlQuery aSqlQuery) {
        if (aSqlQuery == null) {
            return "(unsatisfiable query)";
        } else {
            return aSqlQuery.getSqlQueryString(mVegaVirtualGraph.getDialect());
        }
    }

    /**
     * Creates a string suitable for use in query explain plans
     * <p>
     * {@inheritDoc}
     * </p>
     *
     * @param theVarInfo The variable info for the query
     * @return the explain string for this plan node
     */
    @Override
    public String explain(PlanVarInfo theVarInfo) {
        String aSqlQueryString = generateQueryString(getSqlQuery());
        if (hasJoinArg()) {
            // Lists the variables shared by body and join argument, e.g. body {x,y} and join {y,z}
            // give "?y".
            String aBoundVarNames = Sets.intersection(body().getAllVars(), joinArg().getAllVars()).stream()
                                        .map(theVarInfo::getName)
                                        .map(n -> "?" + n)
                                        .collect(Collectors.joining(","));
            aSqlQueryString += "\n// includes join values bound for (" + aBoundVarNames + ")";
        }
        // The cardinality is truncated to int, and "(?m)^" matches every line start so each SQL
        // line is indented by three spaces.
        return String.format("VirtualGraphSql<virtual://%s> [#%d] {\n%s\n}",
                             mVegaVirtualGraph.getName(),
                             (int) estimateCardinality().value(),
                             aSqlQueryString.replaceAll("(?m)^", "   "));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo $) throws OperatorException {
        // An unsatisfiable body yields no solutions without opening a connection.
        if (getSqlQuery() == null) {
            return new EmptySolutionIterator();
        }

        // The batching iterator evaluates the join itself, so the SQL built here is not executed
        // on this path.
        if (hasJoinArg()) {
            return new BatchingJoinHintsIterator(theContext, body(), mVegaVirtualGraph, theArg);
        }

        String aQueryString = generateQueryString(getSqlQuery());
        Connection aConn = null;
        Statement aStmt = null;
        try {

            // On success the connection passes to the returned iterator, which closes it; it is
            // closed here only when the query fails.
            aConn = mVegaVirtualGraph.connect();
            // Streaming result set setting for MySQL
            if (mVegaVirtualGraph.getDialect().getCalciteDialect().getDatabaseProduct() == SqlDialect.DatabaseProduct.MYSQL) {
                // With MySQL's JDBC driver, a forward-only, read-only statement with fetch size
                // Integer.MIN_VALUE streams rows one at a time instead of loading the whole result
                // into memory.
                aStmt = aConn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                aStmt.setFetchSize(Integer.MIN_VALUE);
            } else {
                aStmt = aConn.createStatement();
            }

            ResultSet aResultSet = aStmt.executeQuery(aQueryString);
            // The generators map each bound variable to a reader for the row; the iterator owns
            // the connection and result set from here.
            return new JdbcResultSetToSolutionIterator(theContext, aConn, aResultSet, getSqlQuery().getBindingValueGenerators(theContext.getMappings()));
        } catch (SQLException ex) {
            // Closes the statement and then the connection, logging close failures so they do not
            // hide the SQLException rethrown below.
            AutoCloser.close(theE -> LOGGER.warn("Failed to close resource", theE), aStmt, aConn);
            throw new DrasatorException("Unable to execute virtual graph query. SQL string: " + getSqlQuery().getSqlQueryString(mVegaVirtualGraph.getDialect()), ex);

        }
    }

    /**
     * Wrapper class for iterating through a JDBC result set. Proper database resources are closed when {@link #close()} is
     * called.
     */
    public static class JdbcResultSetToSolutionIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

        /**
         * Each pair is a variable id and the generator that reads that variable's value id from
         * the current row.
         */
        private final Iterable<Pair<Integer, ValueGenerator>> mBindingsValueGenerators;

        private final Connection mConnection;

        private final ResultSet mResultSet;

        /**
         * One solution is reused for every row, so a caller that keeps a returned solution sees it
         * overwritten by the next call.
         */
        private final Solution mSoln;

        public JdbcResultSetToSolutionIterator(ExecutionContext theExecutionContext, Connection theConnection, ResultSet theResultSet, Iterable<Pair<Integer, ValueGenerator>> theBindingsValueGenerators) {
            // The solution holds exactly the variables named by the generators; repeated ids
            // collapse in the set.
            Set<Integer> aVariables = Sets.newHashSet(Iterables.transform(theBindingsValueGenerators, aPair -> aPair.first));
            mSoln = theExecutionContext.getSolutionFactory().variables(aVariables).newSolution();
            mConnection = theConnection;
            mResultSet = theResultSet;
            mBindingsValueGenerators = theBindingsValueGenerators;
        }

        /**
         * Close underlying JDBC resource handles
         */
        @Override
        public void close() {
            try {
                // A failure here is only logged, so the connection below is still closed.
                mResultSet.close();
            } catch (Exception theE) {
                LOGGER.warn("Failed to close result", theE);
            }

            try {
                mConnection.close();
            } catch (SQLException theE) {
                // A failure to close the connection is rethrown wrapped, unlike the result-set
                // failure.
                throw new DrasatorException(theE);
            }
        }

        public SortType getSortType() {
            // SQL row order is not reported as any sort order.
            return SortType.UNSORTED;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Solution computeNext() {
            try {
                // Each row sets every bound variable on the shared solution; once the rows run
                // out, endOfData ends the iteration.
                if (mResultSet.next()) {
                    for (Pair<Integer, ValueGenerator> bindingVg : mBindingsValueGenerators) {
                        long v = bindingVg.second.generate(mResultSet);
                        mSoln.set(bindingVg.first, v);
                    }
                } else {
                    return endOfData();
                }
            } catch (Exception theE) {
                // Resources are released before rethrowing; a close failure is only logged, so the
                // original error is what propagates.
                try {
                    close();
                } catch (Exception ex) {
                    LOGGER.warn("Error while closing after exception", ex);
                }
                throw new DrasatorException(theE);
            }
            return mSoln;
        }
    }

}
