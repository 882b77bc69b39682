/*
 * Caches optimized query plans under a key made from a canonical copy of the unoptimized plan and
 * the connection's query rewritings. `get` builds a `PlanCacheContext`, which replaces the plan's
 * constants through a `CanonicalConstantMap` and derives the key, then calls `lookup` to ask the
 * stored entry's decision function whether its plan may be reused. On a miss or a rejection, the
 * caller's optimizer runs and `add` stores the result with its constants canonicalized. On a hit,
 * the same context maps the canonical constants back to this query's own. The map is concurrent
 * and shared by all callers, and gauges track its size and hit ratio.
 */
package com.selrobex.drasator.plan.cache;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.selrobex.common.cache.Caches;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.drasator.common.metrics.Metrics;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KISS plan caching
 */
public final class SimplePlanCache implements PlanCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimplePlanCache.class);

    /**
     * Shared by all threads using this cache and keyed by canonical plan plus rewriting names, so
     * plans that canonicalize alike share one entry.
     */
    private final Map<PlanCacheKey, CachedPlan> mCache = Caches.newConcurrentCache(50, 500, 4);

    private final Metrics.CacheGauge mCacheMetrics;

    public SimplePlanCache(final MetricRegistry theMetricsRegistry) {
        this("plan.cache", theMetricsRegistry);
    }

    public SimplePlanCache(final String theName, final MetricRegistry theMetricRegistry) {
        // With a null name no metrics are registered, yet a no-op gauge is still installed so
        // `lookup` and `add` never need a null check.
        if (theName != null) {
            mCacheMetrics = Metrics.cacheGauge(theMetricRegistry, Metrics.Naming.Database.planCache(Preconditions.checkNotNull(theName)) + ".ratio");

            // The size gauge reads `mCache::size` on every report, so it always reflects the live
            // entry count.
            Metrics.gauge(theMetricRegistry, Metrics.Naming.Database.planCache(Preconditions.checkNotNull(theName)) + ".size", mCache::size);
        }
        else {
            // Fallback gauge: hits are dropped, the ratio is always 0.0, and `lookup` still hands
            // back a real timer context.
            mCacheMetrics = new Metrics.CacheGauge() {
                Timer aTimer = new Timer();

                @Override
                public void hit() {

                }

                @Override
                public Timer.Context lookup() {
                    return aTimer.time();
                }

                @Override
                public Double getValue() {
                    return 0.0;
                }
            };
        }
    }

    @Override
    public void remove(PlanCacheKey theCacheKey) {
        // Only checked when assertions are enabled.
        assert theCacheKey != null;

        CachedPlan aCached = mCache.remove(theCacheKey);
        // Rendering the explain output is done only under debug logging, and only when an entry
        // was actually removed.
        if (aCached != null && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Invalidating plan:\n{}", new ExplainRenderer().render(aCached.getOptimizedPlan()));
        }
    }

    @Override
    public PlanReuseResult get(Plan theUnoptimizedPlan, OptimizationContext theContext, Function<Plan, OptimizationResult> theOptimizer) {
        PlanCacheContext aCacheContext = new PlanCacheContext(theUnoptimizedPlan, theContext);

        PlanReuseResult aReuseResult = lookup(aCacheContext);
        // A null lookup means no entry exists, which is treated as the `New` decision.
        ReuseDecision aReuseDecision = aReuseResult == null ? ReuseDecision.New : aReuseResult.getDecision();

        // Every decision other than `Reused` runs the optimizer on the original (non-canonical)
        // plan.
        if (aReuseDecision != ReuseDecision.Reused) {
            OptimizationResult aResult = theOptimizer.apply(theUnoptimizedPlan);

            Plan aOptimizedPlan = aResult.getPlan();

            // `KeepNotReused` leaves the existing entry in place; any other non-reused decision
            // stores the new plan, replacing a rejected entry under the same key.
            if (aReuseDecision != ReuseDecision.KeepNotReused) {
                add(aCacheContext, aOptimizedPlan, aResult.getReuseFunction());
            }

            // The decision is passed along so the caller can tell a fresh plan from a reused one.
            return new PlanReuseResult(aOptimizedPlan, aReuseDecision, aCacheContext.getCacheKey());
        }

        return aReuseResult;
    }

    @VisibleForTesting
    void add(PlanCacheContext theContext, Plan theOptimizedPlan, ReuseDecisionFunction theDecisionFunction) {
        // A decision function with no constant value depends on the query, so it is cached. One
        // fixed to `Reused` is also cached. One fixed to any other decision is skipped, because
        // its entry could never be reused.
        if (theDecisionFunction.getConstant().orElse(ReuseDecision.Reused) == ReuseDecision.Reused) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Caching plan:\n{}", PlanUtil.toString(theOptimizedPlan));
            }

            // The stored plan is canonicalized with the constant mapping recorded when this
            // context's key was built, so the key and the stored plan agree.
            mCache.put(theContext.getCacheKey(), new CachedPlan(theContext.canonicalizeConstants(theOptimizedPlan), theDecisionFunction));
        }
    }

    @Override
    public void clear() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Clearing {} cached plans", mCache.size());
        }

        mCache.clear();
    }

    @VisibleForTesting
    Map<PlanCacheKey, CachedPlan> getPlans() {
        // Read-only view over the live map; later changes show through it.
        return Collections.unmodifiableMap(mCache);
    }

    int size() {
        return mCache.size();
    }

    @VisibleForTesting
    public PlanReuseResult lookup(PlanCacheContext theContext) {
        // Counted before the map is consulted, so misses also count toward the hit ratio.
        mCacheMetrics.lookup();

        CachedPlan aCachedPlan = mCache.get(theContext.getCacheKey());

        if (aCachedPlan == null) {
            return null;
        }

        // The entry's stored decision function judges this query's canonical plan in its own
        // optimization context.
        ReuseDecision aDecision = aCachedPlan.isReusableFor(theContext.getCanonicalPlan(), theContext.getOptimizationContext());

        if (aDecision == ReuseDecision.Reused) {
            mCacheMetrics.hit();
        }

        Plan aOptPlan = aCachedPlan.getOptimizedPlan();
        // Only a reused plan gets this query's constants restored; a rejected entry's plan is
        // returned still canonical, and `get` replaces it with a fresh optimization.
        return aDecision == ReuseDecision.Reused ?
               PlanReuseResult.reused(theContext.restoreConstants(aOptPlan), theContext.getCacheKey()) :
               PlanReuseResult.notReused(aOptPlan, aDecision, theContext.getCacheKey());
    }

    /**
     * Collects all relevant objects for caching.
     */
    public static class PlanCacheContext {
        private final Plan mPlan;

        /**
         * Records the pairing of original and canonical constants; the same instance later
         * canonicalizes the optimized plan and restores constants on a hit.
         */
        private final CanonicalConstantMap mCanonicalMap;
        private final Plan mCanonicalPlan;

        private final Set<String> mRewriting;
        private final OptimizationContext mOptimizationContext;

        private final PlanCacheKey mCacheKey;

        /**
         * The canonical plan and key are computed eagerly here, so building a context already
         * costs one full plan transformation.
         */
        public PlanCacheContext(Plan thePlan, OptimizationContext theOptimizationContext) {
            Optional<ConnectableConnection> aConnection = theOptimizationContext.getConnection();

            mPlan = thePlan;
            mOptimizationContext = theOptimizationContext;
            // Without a connection, no rewritings are assumed, which also selects the plain
            // constant-replacing visitor.
            mRewriting = aConnection.isPresent() ? aConnection.get().getQueryRewritings() : Collections.emptySet();

            mCanonicalMap = new CanonicalConstantMap();

            // The map itself serves as the replacement function, recording each constant it
            // canonicalizes.
            ReplaceConstantsNodeVisitor aReplaceConstants = getReplaceConstants(theOptimizationContext.getReader().getMappings(), mCanonicalMap, false);

            mCanonicalPlan = Plan.copy(mPlan, TransformingPlanNodeVisitor.transform(thePlan.getNode(), aReplaceConstants));

            // Rewritings are part of the key, so the same plan under a different rewriting set
            // gets its own entry.
            mCacheKey = new PlanCacheKey(mCanonicalPlan, mRewriting);
        }

        private ReplaceConstantsNodeVisitor getReplaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> replacements, boolean performValidation) {
            // The `reasoning.rewrite` rewriting selects a reasoning-specific visitor; every other
            // case uses the plain one.
            return mRewriting.contains("reasoning.rewrite") ?
                    new ReplaceConstantsForReasoning(dictionary, replacements, performValidation) :
                    new ReplaceConstantsNodeVisitor(dictionary, replacements, performValidation);

        }

        public Plan getPlan() {
            return mPlan;
        }

        Plan getCanonicalPlan() {
            return mCanonicalPlan;
        }

        PlanCacheKey getCacheKey() {
            return mCacheKey;
        }

        OptimizationContext getOptimizationContext() {
            return mOptimizationContext;
        }

        private Plan canonicalizeConstants(Plan theOptimizedPlan) {
            // Uses the map's canonicalizer, so constants already seen while building the key get
            // the same canonical values in the optimized plan.
            PlanNode aOptRoot = TransformingPlanNodeVisitor.transform(theOptimizedPlan.getNode(), getReplaceConstants(mOptimizationContext.getReader().getMappings(), mCanonicalMap.getCanonicalizer(), false));
            return Plan.copy(theOptimizedPlan, aOptRoot);
        }

        private Plan restoreConstants(Plan theOptimizedPlan) {
            // Validation is enabled only when restoring, not when canonicalizing.
            PlanNode restored = TransformingPlanNodeVisitor.transform(theOptimizedPlan.getNode(), getReplaceConstants(mOptimizationContext.getReader().getMappings(), mCanonicalMap.getDecanonicalizer(), true));
            // Built with this query's dataset, and the variable info is recomputed for the
            // restored tree rather than taken from the cached plan.
            return Plan.create(restored, mPlan.getQueryDataset(), PlanVarInfo.create(mPlan.getVarInfo(), restored));
        }
    }
}
