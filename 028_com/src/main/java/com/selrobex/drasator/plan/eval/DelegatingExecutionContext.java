/*
 * Wraps another ExecutionContext and forwards every call to it unchanged, so a subclass overrides
 * only the methods whose behaviour it changes and inherits the rest. The nested DelegatingBuilder
 * does the same for ExecutionContext.Builder. It forwards each setter to a base builder, keeps
 * whatever builder that call returns, and returns itself so chained calls stay on the delegating
 * builder. Neither class holds state beyond its single wrapped object.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.CardinalityFeedbackNotifier;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionSequenceProvider;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;

import java.util.Collection;
import java.util.function.BiConsumer;

/**
 * An abstract class for {@link ExecutionContext} objects which delegate all of their methods to another instance. This
 * is done to create a new context which contains some sort of overridden functionality which isn't operator centric but
 * instead applies to all or most contexts (eg, profiling).
 */
public abstract class DelegatingExecutionContext implements ExecutionContext {


    /**
     * The wrapped context that receives every forwarded call; subclasses can also call it directly
     * to reach the original behaviour from their own overrides.
     */
    protected final ExecutionContext mExecContext;

    /**
     * The argument is stored without a check, so a null context only fails, with a
     * NullPointerException, at the first forwarded call.
     */
    public DelegatingExecutionContext(final ExecutionContext theExecContext) {
        mExecContext = theExecContext;
    }

    @Override
    public Plan getPlan() {
        return mExecContext.getPlan();
    }

    @Override
    public PlanReuseResult getCachedPlan() {
        return mExecContext.getCachedPlan();
    }

    @Override
    public GraphFilter getGraphFilter() {
        return mExecContext.getGraphFilter();
    }

    @Override
    public GraphMapper getGraphMapper() {
        return mExecContext.getGraphMapper();
    }

    /**
     * Option lookups go straight to the wrapped context, so any value this wrapper is meant to
     * change for a given option needs an override here.
     */
    @Override
    public <T> T get(final Option<T> theOption) {
        return mExecContext.get(theOption);
    }

    @Override
    public SolutionSequenceProvider getSolutionSequenceProvider() {
        return mExecContext.getSolutionSequenceProvider();
    }

    @Override
    public QueryMetrics getQueryMetrics() {
        return mExecContext.getQueryMetrics();
    }

    @Override
    public SolutionFactory<?> getSolutionFactory() {
        return mExecContext.getSolutionFactory();
    }

    @Override
    public ConnectableConnection getConnection() {
        return mExecContext.getConnection();
    }

    @Override
    public ExecutionMonitor getMonitor() {
        return mExecContext.getMonitor();
    }

    @Override
    public IndexReader getReader() {
        return mExecContext.getReader();
    }

    @Override
    public QueryMappingDictionary getMappings() {
        return mExecContext.getMappings();
    }

    @Override
    public Options getOptions() {
        return mExecContext.getOptions();
    }

    @Override
    public CachedActiveGraph getCachedActiveGraph() {
        return mExecContext.getCachedActiveGraph();
    }

    @Override
    public MemoryContext getMemoryContext() {
        return mExecContext.getMemoryContext();
    }

    @Override
    public ServiceRegistry getServiceRegistry() {
        return mExecContext.getServiceRegistry();
    }

    @Override
    public CardinalityFeedbackNotifier getCardinalityNotifier() {
        return mExecContext.getCardinalityNotifier();
    }

    /**
     * Closing is forwarded so the wrapped context releases what it holds; a subclass that
     * overrides close without calling through would leave the wrapped context open.
     */
    @Override
    public void close() {
        mExecContext.close();
    }

    @Override
    public void preexecute() {
        mExecContext.preexecute();
    }

    @Override
    public Collection<String> getQueryNames() {
        return mExecContext.getQueryNames();
    }

    /**
     * The boolean is the wrapped context's answer; enterQuery and leaveQuery are both forwarded,
     * so a subclass overriding only one of them would send the wrapped context unbalanced calls.
     */
    @Override
    public boolean enterQuery(final String theQueryName) {
        return mExecContext.enterQuery(theQueryName);
    }

    @Override
    public void leaveQuery(final String theQueryName) {
        mExecContext.leaveQuery(theQueryName);
    }

    @Override
    public Translator getTranslator() {
        return mExecContext.getTranslator();
    }

    @Override
    public BiConsumer<PlanNode, PlanNode> getDynamicPlanPostProcessor() {
        return mExecContext.getDynamicPlanPostProcessor();
    }

    /**
     * An abstract {@link ExecutionContext.Builder} which contains a 'base' builder of which all methods delegate to.
     */
    public static abstract class DelegatingBuilder implements ExecutionContext.Builder {

        /**
         * Not final because each setter replaces it with the builder the base call returns, which
         * may be a different instance than the one passed to the constructor.
         */
        private ExecutionContext.Builder mBaseBuilder;

        protected DelegatingBuilder(final ExecutionContext.Builder theBaseBuilder) {
            mBaseBuilder = theBaseBuilder;
        }

        /**
         * The built context is returned as the base builder makes it and is not wrapped here; a
         * subclass that wants its own delegating context around the result must override build.
         */
        @Override
        public ExecutionContext build() {
            return mBaseBuilder.build();
        }

        @Override
        public DelegatingBuilder planReuseResult(final PlanReuseResult theReusedPlan) {
            // Keeping the returned builder supports base builders that return a new instance
            // instead of themselves, and returning this keeps a chain such as
            // builder.plan(p).monitor(m).build() on the delegating builder, so a build override in
            // a subclass is the one that runs.
            mBaseBuilder = mBaseBuilder.planReuseResult(theReusedPlan);
            return this;
        }

        @Override
        public DelegatingBuilder setAll(final Options theOptions) {
            mBaseBuilder = mBaseBuilder.setAll(theOptions);
            return this;
        }

        @Override
        public <T> DelegatingBuilder set(final Option<T> theOption, final T theValue) {
            // The generic type ties the value to its option, so set(option, value) only compiles
            // when the value matches the option's type.
            mBaseBuilder = mBaseBuilder.set(theOption, theValue);
            return this;
        }

        @Override
        public DelegatingBuilder monitor(final ExecutionMonitor theExecutionMonitor) {
            mBaseBuilder = mBaseBuilder.monitor(theExecutionMonitor);
            return this;
        }

        @Override
        public DelegatingBuilder graphFilter(final GraphFilter theFilter) {
            mBaseBuilder = mBaseBuilder.graphFilter(theFilter);
            return this;
        }

        @Override
        public DelegatingBuilder graphMapper(final GraphMapper theMapper) {
            mBaseBuilder = mBaseBuilder.graphMapper(theMapper);
            return this;
        }

        @Override
        public DelegatingBuilder plan(final Plan thePlan) {
            mBaseBuilder = mBaseBuilder.plan(thePlan);
            return this;
        }

        @Override
        public DelegatingBuilder activeGraphCache(final CachedActiveGraph theCache) {
            mBaseBuilder = mBaseBuilder.activeGraphCache(theCache);
            return this;
        }

        @Override
        public DelegatingBuilder memoryContext(final MemoryContext theMemoryContext) {
            mBaseBuilder = mBaseBuilder.memoryContext(theMemoryContext);
            return this;
        }

        @Override
        public DelegatingBuilder serviceRegistry(final ServiceRegistry theServiceRegistry) {
            mBaseBuilder = mBaseBuilder.serviceRegistry(theServiceRegistry);
            return this;
        }

        @Override
        public DelegatingBuilder mappings(final QueryMappingDictionary theMappings) {
            mBaseBuilder = mBaseBuilder.mappings(theMappings);
            return this;
        }

        @Override
        public DelegatingBuilder queryNames(final Iterable<String> theNames) {
            // The names are handed on as the caller's Iterable; this builder neither reads nor
            // copies them.
            mBaseBuilder = mBaseBuilder.queryNames(theNames);
            return this;
        }
    }
}
