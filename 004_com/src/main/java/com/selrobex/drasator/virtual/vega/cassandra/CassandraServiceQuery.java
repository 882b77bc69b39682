/*
 * Runs one relational query against Cassandra as a service node of a query plan, and gives the
 * planner cardinality estimates and explain output. The cardinality comes from Calcite's row-count
 * metadata once, in the constructor, and is reused by the estimates and by explain. evaluate
 * either runs the stored query directly or, when given an argument operator, lets PushBindings
 * produce bound variants of it and runs each through executeQuery. Every execution goes through
 * CassandraQuery with all bound variables assured, and its rows become solutions through value
 * generators built from the context's mappings.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Strings2;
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
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.ExplainFormat;
import com.selrobex.drasator.virtual.vega.JdbcResultSetToSolutionIterator;
import com.selrobex.drasator.virtual.vega.PushBindings;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.datastax.driver.core.Session;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service query for Cassandra
 */
public class CassandraServiceQuery extends ServiceQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(CassandraServiceQuery.class);

    private final RelBuilderContext mRelBldCtx;
    private final Session mSession;
    private final RelQuery mRelQuery;
    private final Cardinality mCardinality;
    ExplainFormat mExplainFormat;
    private boolean mPercentEncode;
    private String mBaseUri;
    private final Boolean mAllowFiltering;

    CassandraServiceQuery(IRI serviceIri, RelBuilderContext relBldCtx, Session session, RelQuery relQuery, ExplainFormat explainFormat,
                          boolean percentEncode, Boolean allowFiltering, String baseUri
                          ) {
        super(serviceIri);

        mRelBldCtx = relBldCtx;
        mSession = session;
        mRelQuery = relQuery;
        // This depends on mRelBldCtx and mRelQuery being assigned above.
        mCardinality= getCardinality();
        mExplainFormat = explainFormat;
        mPercentEncode = percentEncode;
        mAllowFiltering = allowFiltering;
        mBaseUri = baseUri;
    }

    @Override
    public ImmutableSet<Integer> getAssuredVars() {
        return getAllVars();
    }

    @Override
    public ImmutableSet<Integer> getAllVars() {
        return ImmutableSet.copyOf(mRelQuery.getVarBindings().keySet());
    }

    @Override
    public SolutionIterator evaluate(ExecutionContext execCtx, Operator arg, PlanVarInfo theVarInfo) throws OperatorException {
        if (arg != null) {
            // Each operator from PushBindings wraps a query bound with values from the argument;
            // their solutions are concatenated unsorted, and closing the result closes the
            // concatenated source.
            Iterator<Operator> evalQueries = new PushBindings(mRelBldCtx, q -> executeQuery(q, execCtx), 1).buildEvalIterator(mRelQuery, arg, execCtx);
            CloseableIterator<Solution> source = CloseableIterator.concat(evalQueries);
            return SolutionIterator.of(source, SortType.UNSORTED, source::close);
        }
        else {
            return executeQuery(mRelQuery, execCtx);
        }
    }

    private Cardinality getCardinality() {
        Double rowCount = mRelBldCtx.metadataQuery(mq -> mq.getRowCount(mRelQuery.getRelNode()));
        // Estimates below 1.1, such as 1.0, are treated as accurate; larger ones, such as 250.0,
        // are marked possibly off.
        return rowCount < 1.1 ? Cardinality.of(rowCount, Accuracy.ACCURATE) : Cardinality.of(rowCount, Accuracy.POSSIBLY_OFF);
    }

    private SolutionIterator executeQuery(RelQuery query, ExecutionContext context) {
        CassandraQuery cassandraQuery = new CassandraQuery(mSession, getAssuredVars(), query, mAllowFiltering);

        // An invalid query gives an empty result set instead of an exception, and the solution
        // iterator built from it gets a no-op close action.
        ResultSet resultSet = cassandraQuery.execute();

        // Translate the results into a SolutionIterator
        return new JdbcResultSetToSolutionIterator(context, () -> {}, resultSet, getBindingValueGenerators(query, context));
    }

    private Collection<Pair<Integer, ValueGenerator>> getBindingValueGenerators(RelQuery query, ExecutionContext context) {
        return ValueGeneratorFactory.getBindingValueGenerators(query, context.getMappings(), VegaCassandraDialect.INSTANCE, new ValueGeneratorFactory.ValueGeneratorFactoryImpl(), mPercentEncode, mBaseUri);
    }

    @Override
    public String explain(@SuppressWarnings("unused") PlanVarInfo varInfo) {
        String explainBody;
        // Chooses between the relational plan text and the CQL it converts to; any other format
        // throws.
        switch (mExplainFormat) {
        case REL_QUERY:
            explainBody = mRelQuery.toString();
            break;
        case NATIVE_QUERY:
            explainBody = getNativeExplainString();
            break;
        default:
            throw new UnsupportedOperationException("Unsupported explain format: " + mExplainFormat);
        }
        // The output begins with the service term and the row estimate truncated to an int, such
        // as [#250], followed by the body indented three spaces.
        return String.format("VirtualGraphCassandra<%s> [#%d] {\n%s\n}",
                             serviceTerm(),
                             (int) mCardinality.value(),
                             Strings2.indentMultiline(explainBody, "   "));
    }

    @Override
    public Cardinality estimateCardinality(@SuppressWarnings("unused") Costs.CostingContext theCostingContext) {
        return mCardinality;
    }

    public Cardinality estimateJoinCardinality(@SuppressWarnings("unused") final Costs.CostingContext theCostingContext, PlanNode joined, int joinKey) {
        // Takes the smaller of the two estimates and doubles it unless this query's solutions are
        // distinct on the join key: with 100 and 40 the result is 40 when distinct and 80
        // otherwise.
        final double aMin = Math.min(joined.getCardinality().value(), mCardinality.value());
        if (mRelQuery.solutionsDistinctForVars(Collections.singleton(joinKey))) {
            return Cardinality.of(aMin, Accuracy.POSSIBLY_OFF);
        } else {
            return Cardinality.of(aMin * 2.0, Accuracy.POSSIBLY_OFF);
        }
    }

    @Override
    public boolean isBodySparqlQuery() {
        return true;
    }

    @Override
    public boolean supportsJoinArgument() {
        return true;
    }

    private String getNativeExplainString() {
        // Builds the CQL string without executing it.
        return new CassandraQuery(mSession, getAssuredVars(), mRelQuery, mAllowFiltering).generateSqlString();
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality is by identity, matched by the identity hash code below, so two instances with
        // the same query are never equal.
        return this == obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "CassandraServiceQuery.relQuery=" + mRelQuery;
    }

}
