/*
 * Builds executable plans from a connection and a plan, either directly or through the
 * connection's plan cache and an optimization pipeline. In the optimized path, the cache is
 * consulted inside an index transaction, and only on a miss is the plan profiled, rewritten to use
 * constant IDs, and run through a pipeline that sees a per-query estimation cache. That cache is
 * filled from the reader's shared estimation cache. The reuse decision attached to the pipeline
 * depends on the plan's root and the context's reuse setting. Translation into operators goes
 * through one Guice-built translator held by the enum's single constant.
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
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.cache.CautiousReuse;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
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
import com.google.common.collect.Lists;
import com.google.inject.Guice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-constant enum used as a singleton, so the Guice injector below is created once per class
 * load.
 */
public enum ExecutablePlanFactory {

    Instance;

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutablePlanFactory.class);

    /**
     * The translator is obtained once from an injector configured only with OperatorModule and
     * shared by every translation this factory performs.
     */
    private final Translator mTranslator = Guice.createInjector(new OperatorModule())
                                                .getInstance(Translator.class);

    public ExecutablePlan create(ConnectableConnection theConnectableConnection, Plan thePlan) {
        return create(ExecutionContext.create(theConnectableConnection, thePlan));
    }

    /**
     * Projection variables are read from a copy of the plan whose constants are replaced by IDs
     * from the reader's mapping dictionary, while the context passed on keeps its own plan.
     */
    public ExecutablePlan create(ExecutionContext theContext) {
        Plan aWithIDs = Plan.create(AssignConstantIds.assign(theContext.getPlan()
                                                                       .getNode(),
                                                             theContext.getReader().getMappings()),
                                    theContext.getPlan().getQueryDataset(),
                                    theContext.getPlan().getVarInfo());
        return new ExecutablePlanImpl(theContext, getProjectionVariables(aWithIDs));
    }

    /**
     * Returns the projected variable names when the root has a projection, otherwise a new empty,
     * mutable list.
     */
    private List<String> getProjectionVariables(Plan thePlan) {
        return PlanNodes.projectionOf(thePlan.getNode())
                        .map(proj -> Lists.newArrayList(proj.getProjectedVariableNames(thePlan.getVarInfo())))
                        .orElseGet(ArrayList::new);
    }

    /**
     * Projection variables come from the unoptimized plan, computed before the cache lookup. The
     * cache is given the plan, the optimization context and a loader that calls optimizePlan. The
     * returned PlanReuseResult is folded into a copy of the context, which the new executable plan
     * then holds. Everything runs inside IndexUtils.doInTx on the connection's IndexConnection
     * view.
     */
    public ExecutablePlan createOptimized(final ExecutionContext theContext) throws ExecutionException {
        final ConnectableConnection aConnection = theContext.getConnection();
        final Plan aPlan = theContext.getPlan();
        final List<String> aProjectionVariables = getProjectionVariables(aPlan);
        // Calls get() on the Optional directly, so a connection with no IndexConnection view fails
        // here with NoSuchElementException.
        return IndexUtils.doInTx(aConnection.as(IndexConnection.class).get(),
                      (Function<IndexConnection, ExecutablePlanImpl>) c -> {

                          PlanCache aCache = c.getPlanCache();
                          OptimizationContext aOptCxt = OptimizationContext.create(theContext);

                          PlanReuseResult aLookupResult = aCache.get(aPlan,
                                                                     aOptCxt,
                                                                     (theUnoptPlan) -> optimizePlan(theContext,
                                                                                                    aOptCxt));

                          return new ExecutablePlanImpl(theContext.copyFor(aLookupResult), aProjectionVariables);
                      });
    }

    /**
     * Called only as the plan-cache loader. It reads the plan from the execution context rather
     * than from the plan the cache passes in.
     */
    private OptimizationResult optimizePlan(ExecutionContext theContext, OptimizationContext theOptContext) {
        Plan aPlan = theContext.getPlan();

        ConnectableConnection aConnection = theContext.getConnection();
        IndexReader aReader = theContext.getReader();

        QueryPlanReuse aPlanReuse = theContext.get(Plans.REUSE_CACHED_PLANS);

        // optimize
        PlanProfile aProfile = PlanProfileChecker.getPlanProfile(aPlan.getNode(), aConnection);

        OptimizationPipeline.OptimizationPipelineBuilder aBuilder = OptimizationPipeline.forProfile(aProfile);

        // The connection can add its own steps to the pipeline builder before the reuse function
        // is set.
        aConnection.optimize(aBuilder);
        aBuilder.reuseFunction(getDefaultReuseFunction(aPlan, aPlanReuse));

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Unoptimized plan:\n" + PlanUtil.toString(aPlan));
        }

        // ExecutablePlanFactory operates on PlanNodes with IDs
        // (not constants).  Make it so.
        aPlan = Plan.create(AssignConstantIds.assign(aPlan.getNode(),
                                                     aReader.getMappings()),
                            aPlan.getQueryDataset(),
                            aPlan.getVarInfo());

        // The optimization context is rebuilt around a reader whose statistics use a per-query
        // estimation cache, so the pipeline's selectivity estimates go through that cache.
        OptimizationContext aContext = theOptContext.builder(setupEstimationCache(aReader, aPlan))
                                                    .profile(aProfile)
                                                    .build();

        OptimizationResult aResult = aBuilder.build().execute(aPlan, aContext);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Optimized plan:\n" + PlanUtil.toString(aResult.getPlan()));
        }

        return aResult;
    }

    /**
     * Wraps the reader so getStatistics returns caching statistics while every other call is
     * delegated unchanged. The per-query cache is built by the supplier given to
     * CachingSelectivityStatistics.
     */
    IndexReader setupEstimationCache(IndexReader theReader, Plan thePlan) {
        UpdateableEstimationCache<EstimationKeys.KeyWithDataset> aSharedCache = theReader.getStatistics().getEstimationCache();
        QueryDataset aDataset = thePlan.getQueryDataset();

        // Maps a shared-cache key to a per-query key only when its dataset equals this plan's
        // dataset. For any other dataset it returns null.
        BiFunction<EstimationKeys.KeyWithDataset, Set<ScanNode>, EstimationKeys.SimpleKey> aTransformer = (theKey, theMapped) -> {
            if (theKey.dataset().equals(aDataset)) {
                return EstimationKeys.simple(theMapped);
            }
            return null;
        };

        SelectivityStatistics aCachedStatistics = new CachingSelectivityStatistics(theReader.getStatistics(), () -> {
            // create a new per query cache
            EstimationCache<EstimationKeys.SimpleKey> aQueryCache = EstimationCacheUtils.inMemoryCache(thePlan.getNode());

            // Only an iterable shared cache can be copied from; otherwise the per-query cache
            // starts empty.
            if (aSharedCache instanceof IterableEstimationCache) {
                EstimationCacheUtils.populate(aQueryCache, (IterableEstimationCache<EstimationKeys.KeyWithDataset>) aSharedCache, thePlan, aTransformer);
            }

            return aQueryCache;
        });

        return new DelegatingIndexReader(theReader) {
            @Override
            public SelectivityStatistics getStatistics() {
                return aCachedStatistics;
            }
        };
    }

    /**
     * Because && binds tighter than ||, the first test reads "NEVER, or (an update root that is
     * not a ModifyOperator)". For example, CARDINALITY with a ModifyOperator root gives
     * CautiousReuse, while CARDINALITY with any other update root gives NEVER_REUSE. Any setting
     * other than NEVER or CARDINALITY gives ALWAYS_REUSE.
     */
    public static ReuseDecisionFunction getDefaultReuseFunction(Plan thePlan, QueryPlanReuse aPlanReuse) {
        PlanNode aRoot = thePlan.getNode();

        if (aPlanReuse == QueryPlanReuse.NEVER ||
            aRoot instanceof UpdatePlanNode &&
            !(aRoot instanceof ModifyOperator)) {
            // reuse is disabled, or the root is an update other than a modify
            return ReuseDecisionFunctions.NEVER_REUSE;
        }
        else if (aPlanReuse == QueryPlanReuse.CARDINALITY) {
            return new CautiousReuse();
        }
        else {
            return ReuseDecisionFunctions.ALWAYS_REUSE;
        }
    }

    /**
     * Translates whichever plan the given context currently holds.
     */
    Operator translate(ExecutionContext theContext) throws TranslateException {
        return mTranslator.translate(theContext, theContext.getPlan());
    }
}
