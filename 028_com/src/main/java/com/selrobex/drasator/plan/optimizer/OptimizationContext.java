/*
 * Carries what optimizers read during one run: the index reader, execution context, var info,
 * costs, profile and hints. Instances are never changed after construction; varInfo and profile
 * return new contexts that share every other field. Contexts come from OptimizationContextBuilder.
 * When the builder has no Costs, build creates them from the reader, the connection, the cached
 * active graph and the plan's var info.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

public final class OptimizationContext {

    /**
     * Read once when the class loads, from a system property whose default is the Aggressive
     * config's name.
     */
    static final JoinChoiceStrategy.Config JOIN_CHOICE_STRATEGY_CONFIG = JoinChoiceStrategy.Config.from(
		        SystemUtil.getProperty("com.selrobex.drasator.optimization.joins.strategy",
		                               JoinChoiceStrategy.Config.Aggressive.name()));

    private final IndexReader mReader;

    private final PlanVarInfo mPlanVarInfo;

    private final Costs mCosts;

    private final PlanProfile mProfile;

    private final Map<String, Hint<?>> mHints;
    
    private final ExecutionContext mExecContext;

    private OptimizationContext(final IndexReader theReader, final ExecutionContext theExecContext, final PlanVarInfo thePlanVarInfo, final Costs theCosts, final PlanProfile theProfile, final Map<String, Hint<?>> theHints) {

        // Only the execution context is checked; reader, costs and the rest may be null.
        Preconditions.checkArgument(theExecContext != null, "The execution context must be set");
        mReader = theReader;
        mPlanVarInfo = thePlanVarInfo;
        mCosts = theCosts;
        mProfile = theProfile;
        // The map is kept as given; when built by a builder it is that builder's own map, so later
        // hint calls on the same builder show up here too.
        mHints = theHints;
        mExecContext = theExecContext;
    }
    
    public ExecutionContext getExecutionContext() {
      return mExecContext;
    }

    public IndexReader getReader() {
        return mReader;
    }

    public ConnectableConnection getConnection() {
        return mExecContext.getConnection();
    }

    public PlanVarInfo getPlanVarInfo() {
        return mPlanVarInfo;
    }

    public Costs getCosts() {
        return mCosts;
    }

    public PlanProfile getPlanProfile() {
        return mProfile;
    }

    public String getDatabaseName() {
        // The option is cast to String, so a value of another type makes this throw
        // ClassCastException.
        return (String)mExecContext.getOptions().get(ConnectionContext.DATABASE_NAME);
    }

    public long[] getActiveGraphIDs(QueryDataset.Scope theScope, QueryTerm theContext) {
        // Resolution goes through the cached active graph, using this context's reader mappings to
        // map terms.
        return getCachedActiveGraph().lookup(theScope, theContext, mReader.getMappings());
    }

    public CachedActiveGraph getCachedActiveGraph() {
        return mExecContext.getCachedActiveGraph();
    }

    public OptimizationContext varInfo(PlanVarInfo theInfo) {
        // Returns a copy with only the var info replaced; this context stays as it is.
        return new OptimizationContext(mReader, mExecContext, theInfo, mCosts, mProfile, mHints);
    }

    public OptimizationContext profile(PlanProfile theProfile) {
        return new OptimizationContext(mReader, mExecContext, mPlanVarInfo, mCosts, theProfile, mHints);
    }

    public Map<String, Hint<?>> getHints() {
        return mHints;
    }

    public static OptimizationContext create(ExecutionContext theExecContext) {
        return builder(theExecContext).build();
    }
    
    public static OptimizationContextBuilder builder(ExecutionContext theExecContext) {
        return new OptimizationContextBuilder(theExecContext.getReader(), theExecContext);
    }

    @VisibleForTesting
    public static OptimizationContext create(IndexConnection theConnection, Plan thePlan) {
        return create(theConnection.getReader(), ExecutionContext.create(ConnectableIndex.of(theConnection), thePlan));
    }

    public static OptimizationContext create(IndexReader theReader, ExecutionContext theExecContext) {
        return new OptimizationContextBuilder(theReader, theExecContext).build();
    }

    public OptimizationContextBuilder builder() {
        return builder(mReader);
    }

    public OptimizationContextBuilder builder(IndexReader theReader) {
        // Makes fresh Costs for the given reader without setting var info, unlike the default in
        // build. The profile carries over, but hints do not, since the builder starts with an
        // empty hint map.
        return new OptimizationContextBuilder(theReader, mExecContext, Costs.newCosts(theReader, mExecContext.getConnection(), mExecContext.getCachedActiveGraph()).build()).profile(mProfile);
    }


    public static final class OptimizationContextBuilder {

        private final IndexReader mReader;

        private final ExecutionContext mExecContext;

        private Costs mCosting;

        /**
         * Used unless profile is called.
         */
        private PlanProfile mProfile = PlanProfile.GENERAL;

        private final Map<String, Hint<?>> mHints = Maps.newHashMap();

        OptimizationContextBuilder(final IndexReader theReader, final ExecutionContext theExecContext, final Costs theCosts) {
            mReader = theReader;
            mExecContext = theExecContext;
            mCosting = theCosts;
        }

        public OptimizationContextBuilder(final IndexReader theReader, final ExecutionContext theExecContext) {
            // Null costs tell build to create default costs.
            this(theReader, theExecContext, null);
        }

        public OptimizationContextBuilder costs(Costs theCostingContext) {
            mCosting = theCostingContext;
            return this;
        }

        public OptimizationContextBuilder profile(final PlanProfile theProfile) {
            mProfile = theProfile;
            return this;
        }

        public <T> OptimizationContextBuilder hint(final RegisteredHint<T> theHint, final T theValue) {
            mHints.put(theHint.name(), theHint.create(theValue));
            return this;
        }
        
        public OptimizationContext build() {
            if (mCosting == null) {
                // Example: with costs(null) or no costs call at all, build makes Costs tied to the
                // plan's var info, and later builds of this builder reuse them.
                mCosting = Costs.newCosts(mReader, mExecContext.getConnection(), mExecContext.getCachedActiveGraph())
                                .info(mExecContext.getPlan().getVarInfo())
                                .build();
            }

            // Var info always comes from the execution context's plan, whatever the builder was
            // given.
            return new OptimizationContext(mReader, mExecContext, mExecContext.getPlan().getVarInfo(), mCosting, mProfile, mHints);
        }
    }
}
