/*
 * Runs a relational query against a virtual graph as a service operator in the query plan. The
 * base query is optimized lazily and then cached, and that optimized form drives cardinality
 * estimates, explain output and unbound execution. evaluate runs the whole query directly when
 * there is no argument operator. Otherwise it hands the base query to PushBindings, which runs it
 * in batches of bindings from the argument. Each execution starts a background task that polls for
 * cancellation and stops polling once the result iterator is closed.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.util.concurrent.DaemonExecutor;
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
import com.selrobex.drasator.plan.eval.operator.impl.IteratorOp;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.apache.calcite.plan.RelOptUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The baseclass for representing query operator against VG with specific relational expression
 */
public class VirtualServiceQuery extends ServiceQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualServiceQuery.class);

    /**
     * Optimizes the base query and, in a fresh copy per evaluation, backs the PushBindings used
     * for bound execution.
     */
    private final RelBuilderContext mRelBldCtx;
    private final VirtualTranslator mVirtualTranslator;
    private final RelQuery mBaseRelQuery;
    private RelQuery mOptRelQuery;  // Optimized version of relQuery—cached when needed, but don't compute eagerly, as it's not necessary for everything

    /**
     * Cached after the first estimate and shared by getCardinality and estimateCardinality.
     */
    protected Cardinality mCardinality;
    private final VirtualGraphMetadata mMetadata;
    private final RelExecutor mRelExecutor;
    private final ValueGeneratorFactory mValueGeneratorFactory;
    /**
     * Reported unchanged by supportsJoinArgument, which tells the planner whether an argument
     * operator may be passed to evaluate.
     */
    private final boolean mSupportsJoinArg;

    /**
     * Constructs the object
     */
    public VirtualServiceQuery(final RelBuilderContext relBldCtx,
                               @Nullable final VirtualTranslator virtualTranslator,
                               final RelQuery baseRelQuery,
                               final VirtualGraphMetadata metadata,
                               final RelExecutor relExecutor,
                               final ValueGeneratorFactory theValueGeneratorFactory,
                               final boolean supportsJoinArg) {
        super(metadata.iri());
        mRelBldCtx = relBldCtx;
        mVirtualTranslator = virtualTranslator;
        mBaseRelQuery = baseRelQuery;
        mMetadata = metadata;
        mRelExecutor = relExecutor;
        mValueGeneratorFactory = theValueGeneratorFactory;
        mSupportsJoinArg = supportsJoinArg;
    }

    @VisibleForTesting
    public RelQuery getBaseRelQuery() {
        return mBaseRelQuery;
    }

    public VirtualTranslator getVirtualTranslator() {
        return mVirtualTranslator;
    }

    /**
     * Synchronized so that concurrent callers optimize only once and then share the same cached
     * result.
     */
    protected synchronized RelQuery getFinalRelQuery() {
        if (mOptRelQuery == null) {
            mOptRelQuery = mRelBldCtx.optimize(mBaseRelQuery);
        }

        return mOptRelQuery;
    }

    @Override
    public ImmutableSet<Integer> getAssuredVars() {
        return mBaseRelQuery.getAssuredVars();
    }

    @Override
    public ImmutableSet<Integer> getAllVars() {
        return ImmutableSet.copyOf(mBaseRelQuery.getVarBindings().keySet());
    }

    public ImmutableMap<Integer, TermMap> getVarBindings() {
        return mBaseRelQuery.getVarBindings();
    }

    public Cardinality getCardinality() {
        return estimateCardinality(null);
    }

    /**
     * The costing context is ignored, and the first call runs optimization, then the executor's
     * estimate, then caches the result for all later calls.
     */
    public final Cardinality estimateCardinality(final Costs.CostingContext theCostingContext) {
        if (mCardinality == null) {
            mCardinality = mRelExecutor.estimateCardinality(mRelBldCtx, getFinalRelQuery());
        }

        return mCardinality;
    }

    @Override
    public final boolean isBodySparqlQuery() {
        return true;
    }

    @Override
    public final boolean supportsJoinArgument() {
        return mSupportsJoinArg;
    }

    @Override
    public String explain(final PlanVarInfo varInfo) {
        return explain(mMetadata.getExplainFormat());
    }

    public String explainVerbose(final PlanVarInfo theVarInfo) {
        return explain(theVarInfo);
    }

    /**
     * Builds the explain text from the optimized query, showing the relational plan, the native
     * query or both, followed by the variable bindings.
     */
    protected String explain(final ExplainFormat explainFormat) {
        final RelQuery relQuery = getFinalRelQuery();
        final String bindingsString = relQuery.getBindingsString();
        final String varsBody = String.format("Vars=%n%s", indent(bindingsString));
        final String explainBody;
        switch(explainFormat) {
            case REL_QUERY: {
                final String relQueryString = RelOptUtil.toString(relQuery.getRelNode()).trim();
                explainBody = String.format("RelNode=%n%s", indent(relQueryString));
                break;
            }
            case NATIVE_QUERY: {
                final String nativeQuery = mRelExecutor.explain(relQuery);
                explainBody = String.format("Query=%n%s", indent(nativeQuery));
                break;
            }
            case REL_AND_NATIVE: {
                final String relQueryString = RelOptUtil.toString(relQuery.getRelNode()).trim();
                final String nativeQuery = mRelExecutor.explain(relQuery);
                explainBody = String.format("RelNode=%n%s%nQuery=%n%s", indent(relQueryString), indent(nativeQuery));
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unsupported explain format: " + explainFormat);
            }
        }
        // The cardinality is cast to int, so an estimate of 1234.9 prints as "#1234".
        return String.format("VirtualGraph%s<%s> [#%d] {%n%s%n%s%n}", mMetadata.getTypeName(), serviceTerm(), (int)getCardinality().value(), explainBody, varsBody);
    }

    private String indent(final String s) {
        return Strings2.indentMultiline(s, "   ");
    }

    @Override
    public final Cardinality estimateJoinCardinality(final Costs.CostingContext theCostingContext, final PlanNode joined, final int joinKey) {
        // With 50 joined rows and an estimate of 200 here, aMin is 50, so the result is 50 when
        // the key is distinct and 100 otherwise.
        final double aMin = Math.min(joined.getCardinality().value(), getCardinality().value());

        // If all the solutions are unique by the join key, then the result
        // of the join will will be no more than minCard. Otherwise, the join could end up with
        // more than minCard—suppose that joinKey has 10 unique values in each operand
        // and both are minCard size, then the join is likely to yield minCard*minCard outputs
        if (mBaseRelQuery.solutionsDistinctForVars(Collections.singleton(joinKey))) {
            return Cardinality.of(aMin, Accuracy.POSSIBLY_OFF);
        }
        else {
            return Cardinality.of(aMin * 2, Accuracy.POSSIBLY_OFF);
        }
    }


    /**
     * Executes an individual query without bindings, but where {@code metadata} provides the virtual graph context, e.g. settings, datasource, etc.
     *
     * @param relQuery the rel query
     * @param execCtx the exection context
     *
     * @return the iterator of results with the metadata bindings to build the mappings result
     */
    private SolutionIterator execute(final RelQuery relQuery, final ExecutionContext execCtx) {

        // Execution starts before the cancellation watcher is set up, so the watcher always has a
        // running query to cancel.
        final RelExecutor.ExecutingQuery executingQuery = mRelExecutor.execute(relQuery);

        final CancellationPoint aCancellationPoint = execCtx.getMonitor().getCancellationPointSupplier().get();

        // Set once the result is closed or fetching it fails, which makes the watcher stop
        // polling.
        final AtomicBoolean queryClosed = new AtomicBoolean(false);
        // Checks twice a second whether the cancellation point is cancelled, and ends the loop on
        // interruption or once the query is closed.
        DaemonExecutor.get().execute(() -> {
            while (!queryClosed.get() && !aCancellationPoint.isCancelled()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException theE) {
                    break;
                }
            }

            // After the loop, the query is cancelled only if cancellation caused the exit and the
            // result is still open, not if the loop ended because of a close or an interrupt.
            if (aCancellationPoint.isCancelled() && !queryClosed.get()) {
                LOGGER.debug("Attempting to cancel VG query against {}. Query: {}", mMetadata.iri(), relQuery);
                try {
                    executingQuery.cancel(aCancellationPoint.getCancellationMessage());
                }
                catch (Exception ex) {
                    LOGGER.warn("Failed to cancel VG query against " + mMetadata.iri() + ". Query: \n" + relQuery, ex);
                }
            }
        });

        final RelResult result;
        try {
            result = executingQuery.getResult();
        } catch (RuntimeException e) {
            queryClosed.set(true);  // disable the task that tries to cancel
            aCancellationPoint.check();  // throw a CancelException if the RuntimeException is caused by a cancellation
            throw e;
        }
        // Closing the returned iterator only sets the flag, so the watcher stops without
        // cancelling a query that finished normally.
        final AutoCloseable closer = () -> queryClosed.set(true);


        // Value generators turn the columns of each result row into RDF terms, using the dialect,
        // percent-encoding and base URI settings from the metadata.
        return new SourceQueryResultToSolutionIterator(execCtx, closer, result,
                                                       ValueGeneratorFactory.getBindingValueGenerators(relQuery,
                                                                                                       execCtx.getMappings(),
                                                                                                       mMetadata.getDialect(),
                                                                                                       mValueGeneratorFactory,
                                                                                                       mMetadata.isPercentEncode(),
                                                                                                       mMetadata.getBaseUri()));
    }


    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})  // allow for transforming types
    public SolutionIterator evaluate(final ExecutionContext execCtx, final Operator arg, final PlanVarInfo varInfo) throws OperatorException {

        // Without an argument operator, the optimized query runs once, and the results are limited
        // to the variables that query binds.
        if (arg == null) {
            final SolutionIterator<Solution> serviceOp = execute(getFinalRelQuery(), execCtx);
            final SolutionIterator<Solution> iter = new IteratorOp(execCtx,
                                                                   serviceOp,
                                                                   getFinalRelQuery().getVarBindings().keySet());
            return iter;
        }

        // The batch size is the configured maximum capped at 100: a maximum of 500 gives 100, and
        // a maximum of 20 gives 20.
        final int batchSize = Math.min(mMetadata.getMaxBatchSize(), 100);
        // Each batch query runs through execute, so every batch gets its own cancellation watcher.
        final PushBindings pushBindings = new PushBindings(mRelBldCtx.reuseInNewThread(), q -> execute(q, execCtx), batchSize);

        // PushBindings gets the base query rather than the optimized one and yields one operator
        // per batch of argument solutions.
        final Iterator<Operator> evalQueries = pushBindings.buildEvalIterator(mBaseRelQuery, arg, execCtx);

        // The types of result stream should already be bindings for var that are in the operands
        // of arg
        final CloseableIterator<Solution> source = CloseableIterator.concat(evalQueries);

        // Closing the returned iterator closes the concatenated source, which closes the batch
        // results.
        return SolutionIterator.of(source, SortType.UNSORTED, source::close);
    }

    @Override
    public int hashCode() {
        return mBaseRelQuery.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        else if(obj instanceof VirtualServiceQuery) {
            final VirtualServiceQuery node = (VirtualServiceQuery) obj;
            return mMetadata.iri().equals(node.mMetadata.iri()) &&
                   mBaseRelQuery.equals(node.mBaseRelQuery);
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ".relQuery=" + mBaseRelQuery;
    }
}
