package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.impl.OperatorModule;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.google.common.base.Optional;
import com.google.inject.Guice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for {@link ExecutablePlan}
 */
public enum ExecutablePlanFactory {
    /**
     * The default (ie, the only) plan factory
     */
    Instance;

    /**
     * The logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutablePlanFactory.class);

    /**
     * The operator translator
     */
    private final Translator mTranslator = Guice.createInjector(new OperatorModule()).getInstance(Translator.class);

    /**
     * Create a new executable plan for the connection and plan combination
     *
     * @param theConnection     must not be closed
     * @param thePlan           the plan to execute, can be optimized or not
     * @param theExecutionMonitor the monitor for the execution, may be null
     * @return the executable plan
     */
    public ExecutablePlan create(final ConnectableConnection theConnection, final Plan thePlan, ExecutionMonitor theExecutionMonitor) {
        return new ExecutablePlanImpl(mTranslator, theConnection, thePlan, theExecutionMonitor);
    }

    /**
     * Create an optimized exeutable plan from a logical plan
     *
     * @param theConnection     must not be closed
     * @param thePlan           a logical plan
     * @param theExecutionMonitor the monitor for the execution, may be null
     * @return a new executable plan
     * @throws ExecutionException if the connection does not provide an index connection or optimization fails
     */
    public ExecutablePlan createOptimized(final ConnectableConnection theConnection, final Plan thePlan, ExecutionMonitor theExecutionMonitor) throws ExecutionException {

        // as() yields an Optional; orNull turns an absent IndexConnection view into null so the
        // check below can report it as an ExecutionException.
        IndexConnection aIdxConn = theConnection.as(IndexConnection.class).orNull();

        if (aIdxConn == null) {
            throw new ExecutionException("Must provide a connection to the database in order to execute a query.");
        }

        final IndexReader aReader = aIdxConn.getReader();
        Plan aOptPlan;
        try {
            // The cache is read and written only when the reader has a cache and the connection
            // allows caching; if either is missing, the plan is optimized on every call.
            boolean canCache = theConnection.supportsCaching();

            // check the cache first if there is one
            Optional<Plan> aCachedPlan = aReader.getPlanCache() != null && canCache ? aReader.getPlanCache().lookup(thePlan) : Optional.<Plan> absent();
            if (aCachedPlan.isPresent()) {
                aOptPlan = aCachedPlan.get();
            }
            else {
                OptimizationPipeline.OptimizationPipelineBuilder aBuilder = OptimizationPipeline._default();
                // The connection may add its own steps to the default pipeline, so it has to see
                // the builder before build() freezes it.
                theConnection.optimize(aBuilder);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Unoptimized plan:\n" + PlanUtil.toString(thePlan));
                }

                final OptimizationPipeline aOptimizationPipeline = aBuilder.build();
                final OptimizationPipeline.OptimizationResult aResult = aOptimizationPipeline.execute(aReader, thePlan.getNode(),thePlan.getVarInfo());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Optimized plan:\n" + PlanUtil.toString(aResult.getNode()));
                }
                aOptPlan = Plan.create(aResult.getNode(), aResult.getInfo());
                if (aReader.getPlanCache() != null && canCache) {
                    // The key is the incoming unoptimized plan and the value is its optimized
                    // form, so a later equal logical plan skips optimization entirely.
                    aReader.getPlanCache().add(thePlan, aOptPlan);
                }
            }
        }
        catch (DrasatorException e) {
            // DrasatorException from lookup, optimization or caching is wrapped so callers only
            // have to handle ExecutionException.
            throw new ExecutionException(e);
        }
        finally {
            // The reader is closed on every path, including cache hits and failures; it is not
            // passed to the executable plan, which opens its own through ExecutionContext.
            IndexUtils.closeQuietly(aReader);
        }
        return new ExecutablePlanImpl(mTranslator, theConnection, aOptPlan, theExecutionMonitor);
    }

    /**
     * Package-private entry used by ExecutionContext to translate nested plans with the shared
     * translator.
     */
    Operator translate(final ExecutionContext theContext, final Plan thePlan) throws TranslateException {
        return mTranslator.translate(theContext, thePlan);
    }
}
