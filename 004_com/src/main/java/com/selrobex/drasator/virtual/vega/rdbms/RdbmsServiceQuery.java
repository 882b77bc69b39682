/*
 * Answers part of a query plan by running SQL, generated from a relational query, against the
 * database. The cardinality is computed once at construction from the relational metadata row
 * count, and it is reused for plain estimates, join estimates and explain output. evaluate passes
 * the relational query and the join argument to PushBindings, which yields the queries to run.
 * Each one runs through executeQuery on a connection taken from the supplier, and the resulting
 * iterators are concatenated into one source. Equality and hashing depend only on the relational
 * query, so instances with equal queries count as equal even when their dialect or settings
 * differ.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.ExplainFormat;
import com.selrobex.drasator.virtual.vega.JdbcResultSetToSolutionIterator;
import com.selrobex.drasator.virtual.vega.PushBindings;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Values;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query the SQL database based on our {@link RelQuery} object.
 */
class RdbmsServiceQuery extends ServiceQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(RdbmsServiceQuery.class);

    private final RelBuilderContext mRelBldCtx;
    private final RelQuery mRelQuery;
    private final VegaSqlDialect mDialect;
    private final boolean mCharsetHandling;
    private final ExplainFormat mExplainFormat;
    private final boolean mPercentEncode;
    private final String mBaseUri;
    private final Cardinality mCardinality;
    private final Supplier<Connection> mConnectionSupplier;

    public RdbmsServiceQuery(String vgName, RelBuilderContext relBldCtx,
                             RelQuery relQuery,
                             VegaSqlDialect dialect,
                             boolean charsetHandling,
                             ExplainFormat explainFormat,
                             boolean percentEncode,
                             String baseUri, Supplier<Connection> connectionSupplier) {
        super(Values.iri("virtual://", vgName));
        mRelBldCtx = relBldCtx;
        mRelQuery = relQuery;
        mDialect = dialect;
        mCharsetHandling = charsetHandling;
        mExplainFormat = explainFormat;
        mPercentEncode = percentEncode;
        mBaseUri = baseUri;
        // This must run after mRelBldCtx and mRelQuery are assigned, because getRowCount reads
        // both. Moving it above those lines would dereference null fields.
        mCardinality = Cardinality.of(getRowCount());
        mConnectionSupplier = connectionSupplier;
    }

    @Override
    public boolean isBodySparqlQuery() {
        return true;
    }

    @Override
    public ImmutableSet<Integer> getAssuredVars() {
        // Every variable bound by the relational query is reported as assured, so the planner
        // treats none of them as possibly unbound.
        return getAllVars();
    }

    @Override
    public ImmutableSet<Integer> getAllVars() {
        // Variable ids are the keys of the raw bindings, copied into an immutable set on each
        // call.
        return ImmutableSet.copyOf(mRelQuery.getRawVarBindings().keySet());
    }

    @Override
    public boolean supportsJoinArgument() {
        return true;
    }

    @Override
    public Cardinality estimateCardinality(Costs.CostingContext theCostingContext) {
        return mCardinality;
    }

    private double getRowCount() {
        // The estimate comes from Calcite's metadata query over the relational node, not from a
        // count run on the database.
        return mRelBldCtx.metadataQuery(mq -> mq.getRowCount(mRelQuery.getRelNode()));
    }

    /**
     * Example: a joined side of 1000 rows against an own estimate of 50 gives a minimum of 50.
     * That stays 50 when rows are distinct on the join key and becomes 100 otherwise, and both
     * results are marked as possibly off.
     */
    @Override
    public Cardinality estimateJoinCardinality(Costs.CostingContext theCostingContext,
                                               PlanNode joined,
                                               int joinKey) {
        // The reduced cardinality, assuming the join is "smart" enough to reduce the amount of data
        // selected in the JDBC query.
        //
        // We could potentially look at some kind of cardinality metadata to get a more accurate
        // estimate, but this should be OK.
        double aMin = Math.min(joined.getCardinality().value(), mCardinality.value());

        // If we return distinct rows then this could be accurate.
        if (mRelQuery.solutionsDistinctForVars(Collections.singleton(joinKey))) {
            return Cardinality.of(aMin, Accuracy.POSSIBLY_OFF);
        } else {
            // TODO: Determine join type (OPTIONAL/JOIN) and the orientation of the join (LHS/RHS).
            // The join type would give us more information about how data is reduced, and the
            // orientation would give us more information about if we can eliminate distinct.
            return Cardinality.of(aMin * 2, Accuracy.POSSIBLY_OFF);
        }
    }

    @Override
    public String explain(PlanVarInfo varInfo) {

        final String explainBody;
        // The configured explain format decides whether the body shows the relational query or the
        // SQL text sent to the database.
        switch (mExplainFormat) {
            case REL_QUERY:
                explainBody = mRelQuery.toString();
                break;
            case NATIVE_QUERY:
                // The multiline regex matches the start of every line, so each line of the SQL is
                // indented by three spaces inside the braces.
                explainBody = mDialect.generateSql(mRelQuery.getRelNode(), mCharsetHandling)
                                      .replaceAll("(?m)^", "   ");
                break;
            default:
                // Any format other than these two fails here rather than printing an empty body.
                throw new UnsupportedOperationException(
                        "Unsupported explain format: " + mExplainFormat);
        }

        // The output looks like "VirtualGraphSql<term> [#50] {" followed by the body and a closing
        // brace; the cardinality is truncated to an int.
        return String.format("VirtualGraphSql%s [#%d] {\n%s\n}",
                             new QueryTermRenderer(varInfo).render(serviceTerm()),
                             (int) mCardinality.value(),
                             explainBody);
    }

    @Override
    public SolutionIterator evaluate(ExecutionContext execCtx,
                                     Operator arg,
                                     PlanVarInfo varInfo) throws OperatorException {
        // Each query produced for the argument's bindings is run only through executeQuery with
        // this execution context.
        Iterator<Operator> evalQueries = new PushBindings(mRelBldCtx, q -> executeQuery(q, execCtx)).buildEvalIterator(mRelQuery, arg, execCtx);
        CloseableIterator<Solution> source = CloseableIterator.concat(evalQueries);
        // Closing the returned iterator closes the concatenated source, which in turn lets each
        // underlying iterator release its resources.
        return SolutionIterator.of(source, SortType.UNSORTED, source::close);
    }

    private SolutionIterator<Solution> executeQuery(
            RelQuery query,
            ExecutionContext context) {
        // The SQL is generated before a connection is taken, so a failure during generation leaves
        // no connection open.
        String queryString = mDialect.generateSql(query.getRelNode(), mCharsetHandling);
        Connection conn = mConnectionSupplier.get();
        try {
            Statement stmt = mDialect.createJdbcStatement(conn);
            LOGGER.debug("Executing query:\n{}", queryString);
            ResultSet resultSet = stmt.executeQuery(queryString);
            // On success, the statement and connection belong to the returned iterator, and its
            // close callback releases both through AutoCloser.
            return
                    new JdbcResultSetToSolutionIterator(
                            context,
                            () -> AutoCloser.close(stmt, conn),
                            resultSet,
                            ValueGeneratorFactory.getBindingValueGenerators(
                                    query,
                                    context.getMappings(),
                                    mDialect,
                                    new ValueGeneratorFactory.ValueGeneratorFactoryImpl(),
                                    mPercentEncode,
                                    mBaseUri
                            )
                    );

        }
        catch (SQLException ex) {
            // A failure to close is swallowed so that the reported error is the original SQL
            // failure, wrapped together with the SQL text.
            try {
                conn.close();
            }
            catch (SQLException ignored) {
                // Ignore it
            }
            throw new DrasatorException("Unable to execute virtual graph query. SQL string: " + queryString, ex);
        }
    }

    @Override
    public int hashCode() {
        // The hash comes only from the relational query, which keeps it consistent with equals.
        return mRelQuery.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        else if (obj instanceof RdbmsServiceQuery) {
            RdbmsServiceQuery node = (RdbmsServiceQuery) obj;
            return mRelQuery.equals(node.mRelQuery);
        }
        return false;
    }

}
