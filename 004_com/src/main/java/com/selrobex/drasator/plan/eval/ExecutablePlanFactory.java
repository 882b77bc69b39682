/*
 * Builds executable plans from query plans, either as they stand or after optimization.
 * `createOptimized` opens an index transaction and asks the reader's plan cache for a plan,
 * supplying `optimizePlan` to run only when the cache cannot reuse one. It then wraps a context
 * copied with the lookup result. `optimizePlan` picks a profile, lets the connection extend the
 * pipeline and attaches the reuse function that the cache later stores. It also assigns constant
 * ids and runs the pipeline against a reader whose statistics go through a per-query estimation
 * cache. `translate` turns a context's plan into an operator tree with a Guice-built translator.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.QueryPlanReuse;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.impl.DelegatingIndexReader;
import com.selrobex.drasator.index.statistics.CachingSelectivityStatistics;
import com.selrobex.drasator.index.statistics.EstimationCache;
import com.selrobex.drasator.index.statistics.EstimationCacheUtils;
import com.selrobex.drasator.index.statistics.EstimationKeys;
import com.selrobex.drasator.index.statistics.IterableEstimationCache;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.UpdateableEstimationCache;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.cache.CautiousReuse;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.cache.ReuseIfOrdersExist;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.impl.OperatorModule;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanProfile;
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.google.common.base.Throwables;
import com.google.inject.Guice;
import com.google.inject.Module;

import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for ExecutablePlan
 * 
 */
public enum ExecutablePlanFactory {
    /**
     * Sole instance; the translator below is built once when the enum initializes and is shared by
     * all callers.
     */
    Instance;

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutablePlanFactory.class);

    private final Translator mTranslator;

    ExecutablePlanFactory() {
        // The injector gets only `OperatorModule`, so the translator's dependencies all come from
        // that module.
        mTranslator = Guice.createInjector(new Module[] { new OperatorModule() })
                .getInstance(Translator.class);
    }

    /**
     * Prepares an {@link ExecutablePlan} for the given plan on the given connection.
     *
     * @param connection              a connection to Drasator
     * @param plan                    the query plan
     *
     * @return an executable plan
     */

    public ExecutablePlan create(ConnectableConnection connection,
                                 Plan plan) {
        // Wraps the plan as given; no optimization or cache lookup happens on this path.
        return create(ExecutionContext.create(connection, plan));
    }

    /**
     * Prepares an {@link ExecutablePlan} for execution using the passed {@link ExecutionContext}.
     *
     * @param executionContext the execution context
     * @return an executable plan
     */
    public ExecutablePlan create(ExecutionContext executionContext) {
        return new ExecutablePlanImpl(executionContext);
    }

    public ExecutablePlan createOptimized(final ExecutionContext cxt) throws ExecutionException {
        final ConnectableConnection conn = cxt.getConnection();
        final Plan plan = cxt.getPlan();

        // The reader is closed by try-with-resources once the lookup finishes, still inside the
        // transaction.
        return IndexUtils.doInTx(conn.as(IndexConnection.class).get(),
                                 (Function<IndexConnection, ExecutablePlanImpl>) c -> {
                                     try (final IndexReader reader = c.getReader()) {
                                         final PlanCache planCache = reader.getPlanCache();

                                         OptimizationContext optCxt = OptimizationContext.builder(reader, plan.getVarInfo(), cxt.getCachedActiveGraph())
                                                 .connection(conn)
                                                 .executionContext(cxt)
                                                 .build();

                                         // The optimizer lambda ignores its argument and
                                         // reoptimizes the context's plan, which is the same plan
                                         // passed to the cache.
                                         PlanReuseResult lookupResult = planCache.get(plan, optCxt, p -> optimizePlan(cxt, optCxt));

                                         return new ExecutablePlanImpl(cxt.copyFor(lookupResult));
                                     } catch (Exception e) {
                                         // Checked `ExecutionException`s pass through unchanged;
                                         // any other exception is wrapped in one.
                                         Throwables.propagateIfInstanceOf(e, ExecutionException.class);

                                         throw new ExecutionException(e);
                                     }
                                 });
    }

    private OptimizationResult optimizePlan(ExecutionContext cxt, OptimizationContext optContext) {
        Plan plan = cxt.getPlan();
        ConnectableConnection conn = cxt.getConnection();
        IndexReader reader = cxt.getReader();
        // The reuse setting comes from the execution context and decides which reuse function the
        // optimized plan carries into the cache.
        QueryPlanReuse baseReuse = cxt.get(Plans.REUSE_CACHED_PLANS);

        // The profile chooses the pipeline, so the connection's query rewritings can change which
        // optimizations run.
        PlanProfile profile = getPlanProfile(plan.getNode(), conn);

        final OptimizationPipeline.OptimizationPipelineBuilder optBuilder = OptimizationPipeline.forProfile(profile);

        // Configure extensions...
        conn.optimize(optBuilder);

        // The pipeline returns this function with its result, and the plan cache uses it to decide
        // whether to store the plan and later whether to reuse it.
        optBuilder.reuseFunction(getDefaultReuseFunction(reader, plan, baseReuse));

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Unoptimized plan:\n" + PlanUtil.toString(plan));
        }

        // Constant ids are assigned against the reader's mappings before optimizing; the copy
        // keeps the original dataset and variable info.
        Plan withIDs = Plan.create(AssignConstantIds.assign(plan.getNode(),
                                                            reader.getMappings()),
                                   plan.getQueryDataset(),
                                   plan.getVarInfo());

        // The context is rebuilt around the wrapped reader so every estimate made during
        // optimization goes through this query's cache.
        final OptimizationContext context =
                optContext.builder(setupEstimationCache(reader, withIDs))
                        .profile(profile)
                        .build();

        OptimizationResult optResult = optBuilder.build().execute(withIDs, context);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Optimized plan:\n" + PlanUtil.toString(optResult.getPlan()));
        }

        return optResult;
    }


    /**
     * Returns a view of the reader whose statistics are answered through a caching layer private
     * to this plan.
     */
    IndexReader setupEstimationCache(final IndexReader reader, final Plan plan) {
        final UpdateableEstimationCache<EstimationKeys.KeyWithDataset> shared = reader.getStatistics().getEstimationCache();

        final QueryDataset dataset = plan.getQueryDataset();

        // Keeps only shared entries whose dataset equals this plan's, turning them into simple
        // keys over the mapped scans; entries from other datasets yield null.
        BiFunction<EstimationKeys.KeyWithDataset, Set<ScanNode>, EstimationKeys.SimpleKey> transform = (key, mapped) -> (key.dataset().equals(dataset)) ? EstimationKeys.simple(mapped) : null;

        // Each query has its own cache
        final SelectivityStatistics aCachedStatistics = new CachingSelectivityStatistics(reader.getStatistics(),
                                                                                         () -> {
                                                                                             // The query-local cache is built for this plan's
                                                                                             // root node.
                                                                                             final EstimationCache<EstimationKeys.SimpleKey> queryCache = EstimationCacheUtils.inMemoryCache(plan.getNode());

                                                                                             // And we can prime the cache from the shared cache.
                                                                                             if (shared instanceof IterableEstimationCache) {
                                                                                                 // Priming is possible only when the shared cache can
                                                                                                 // be iterated; otherwise the query cache starts
                                                                                                 // empty.
                                                                                                 EstimationCacheUtils.populate(queryCache, (IterableEstimationCache) shared, plan, transform);
                                                                                             }

                                                                                             return queryCache;
                                                                                         });

        // Only `getStatistics` is overridden; every other call goes to the wrapped reader.
        return new DelegatingIndexReader(reader) {
            @Override
            public SelectivityStatistics getStatistics() {
                return aCachedStatistics;
            }
        };
    }

    // simple plans on connections with query rewritings are treated as general
    private PlanProfile getPlanProfile(PlanNode root, ConnectableConnection connection) {
        PlanProfile profile = PlanProfileChecker.getProfile(root);
        // Example: a plan judged SIMPLE on a connection with one query rewriting is returned as
        // GENERAL.
        if (profile == PlanProfile.SIMPLE && !connection.getQueryRewritings().isEmpty()) {
            profile = PlanProfile.GENERAL;
        }
        return profile;
    }

    public static ReuseDecisionFunction getDefaultReuseFunction(IndexReader theReader, Plan thePlan, QueryPlanReuse aPlanReuse) {
        PlanNode aRoot = thePlan.getNode();

        // Reuse is ruled out by the NEVER setting and for update plans, except those that are also
        // a `ModifyOperator`.
        if (aPlanReuse == QueryPlanReuse.NEVER || (aRoot instanceof UpdatePlanNode && !(aRoot instanceof ModifyOperator))) {
            return ReuseDecisionFunctions.NEVER_REUSE;
        }

        // The CARDINALITY setting uses a cautious check tied to this plan; any other remaining
        // setting accepts reuse unconditionally.
        ReuseDecisionFunction aReuseFunction = aPlanReuse == QueryPlanReuse.CARDINALITY ?
                                               new CautiousReuse(thePlan) :
                                               ReuseDecisionFunctions.ALWAYS_REUSE;

        // Either choice is combined with a check on the reader's orders.
        return ReuseDecisionFunctions.combine(new ReuseIfOrdersExist(theReader.getOrders()),
                       aReuseFunction);
    }


    Operator translate(ExecutionContext cxt) throws TranslateException {
        // Translates the context's plan, so a context copied from a cache lookup yields the
        // operators for the cached plan.
        return mTranslator.translate(cxt, cxt.getPlan());
    }

}
