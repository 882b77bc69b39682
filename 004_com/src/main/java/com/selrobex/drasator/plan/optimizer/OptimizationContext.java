/*
 * Holds what an optimizer run reads: the index reader, an optional connection, variable info, a
 * cost model, the active-graph cache and a plan profile. Instances keep fixed fields apart from
 * the execution context, which is built on first use. varInfo and profile return copies that carry
 * over whatever execution context exists at that moment. The builder requires var info and an
 * active-graph cache; when no costs are given, it derives them from the reader, connection and
 * cache together with the var info.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * An optimization context, including API handles, cached scope IDs, {@link Costs costs} and {@link PlanVarInfo var info}
 *
 */
public final class OptimizationContext {

	/**
	 * Read once when the class loads from a system property, falling back to the Aggressive
	 * strategy's name when the property is unset.
	 */
	static final JoinChoiceStrategy.Config JOIN_CHOICE_STRATEGY_CONFIG = JoinChoiceStrategy.Config.from(SystemUtil.getProperty("com.selrobex.drasator.optimization.joins.strategy", JoinChoiceStrategy.Config.Aggressive.name()));

	private final IndexReader mReader;
	private final Optional<ConnectableConnection> mConn;
	private final PlanVarInfo mPlanVarInfo;
	private final Costs mCosts;
	private final CachedActiveGraph mCachedActiveGraph;
	private final PlanProfile mProfile;
	// the execution this optimization plans for; null if none was given
	private ExecutionContext mExecContext;

	/**
	 * Private, so instances come only from the builder's build() or from the varInfo/profile copy
	 * methods.
	 */
	private OptimizationContext(final IndexReader theReader,
			                    final Optional<ConnectableConnection> theConn,
								final PlanVarInfo thePlanVarInfo,
			                    final Costs theCosts,
			                    final CachedActiveGraph theCachedActiveGraph,
			                    final PlanProfile theProfile) {
		mReader = theReader;
		mConn = theConn;
		mPlanVarInfo = thePlanVarInfo;
		mCosts = theCosts;
		mCachedActiveGraph = theCachedActiveGraph;
		mProfile = theProfile;
	}

	public IndexReader getReader() {
		return mReader;
	}

	public Optional<ConnectableConnection> getConnection() {
		return mConn;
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

	public long[] getActiveGraphIDs(QueryDataset.Scope theScope, QueryTerm theContext) {
		// The shared cache resolves the scope and context term, using this reader's mappings to
		// turn terms into graph IDs.
		return mCachedActiveGraph.lookup(theScope, theContext, mReader.getMappings());
	}

	public CachedActiveGraph getCachedActiveGraph() {
		return mCachedActiveGraph;
	}

	/**
	 * The execution this optimization plans for (its options, monitor and cancellation); without one given to the
	 * builder, an unmonitored execution over this context's connection.
	 */
	public ExecutionContext getExecutionContext() {
		// Built on the first call and then kept, so later calls return the same instance. A copy
		// made before that first call gets null and builds its own.
		if (mExecContext == null) {
			// The execution runs an empty plan over the cache's dataset and the current var info,
			// and it shares this context's active-graph cache.
			mExecContext = ExecutionContext.builder(mConn.orElse(null), Plan.create(PlanNodes.empty(), mCachedActiveGraph.getQueryDataset(), mPlanVarInfo))
			                                .activeGraphCache(mCachedActiveGraph).build();
		}
		return mExecContext;
	}

	public OptimizationContext varInfo(final PlanVarInfo theInfo) {
		OptimizationContext aContext = new OptimizationContext(mReader, mConn, theInfo, mCosts, mCachedActiveGraph, mProfile);
		// Handing over the existing execution context keeps one monitor and one cancellation
		// across the copies made while stages change the var info.
		aContext.mExecContext = mExecContext;
		return aContext;
	}

	public OptimizationContext profile(final PlanProfile theProfile) {
		OptimizationContext aContext = new OptimizationContext(mReader, mConn, mPlanVarInfo, mCosts, mCachedActiveGraph, theProfile);
		aContext.mExecContext = mExecContext;
		return aContext;
	}

	public static OptimizationContext create(IndexReader theReader, PlanVarInfo theInfo, CachedActiveGraph theCachedActiveGraph) {
		return builder(theReader, theInfo, theCachedActiveGraph).build();
	}

	public static OptimizationContextBuilder builder(IndexReader theReader, PlanVarInfo theInfo, CachedActiveGraph theCachedActiveGraph) {
		return new OptimizationContextBuilder(theReader, theInfo, theCachedActiveGraph);
	}

	public OptimizationContextBuilder builder() {
		return builder(mReader);
	}

	public OptimizationContextBuilder builder(IndexReader theReader) {
		// Costs are not passed on, so build() derives fresh costs for the given reader;
		// connection, profile and execution context carry over.
		return builder(theReader, mPlanVarInfo, mCachedActiveGraph).connection(mConn.orElse(null)).profile(mProfile).executionContext(mExecContext);
	}

	public static final class OptimizationContextBuilder {

		private final IndexReader mReader;
		private ConnectableConnection mConn;
		private PlanVarInfo mPlanVarInfo;
		private Costs mCosting;
		private CachedActiveGraph mScopeCache;
		/**
		 * Stays GENERAL unless profile() is called.
		 */
		private PlanProfile mProfile = PlanProfile.GENERAL;
		private ExecutionContext mExecContext;

		/**
		 * Costs may be null here; build() then computes them.
		 */
		public OptimizationContextBuilder(final IndexReader theReader, final PlanVarInfo thePlanVarInfo, final Costs theCosts, final CachedActiveGraph theCachedActiveGraph) {
			mReader = theReader;
			mPlanVarInfo = thePlanVarInfo;
			mScopeCache = theCachedActiveGraph;
			mCosting = theCosts;
		}

		public OptimizationContextBuilder(final IndexReader theReader, final PlanVarInfo thePlanVarInfo, final CachedActiveGraph theCachedActiveGraph) {
			this(theReader, thePlanVarInfo, null, theCachedActiveGraph);
		}

		public OptimizationContextBuilder connection(final ConnectableConnection theConn) {
			mConn = theConn;
			return this;
		}

		public OptimizationContextBuilder activeGraph(final CachedActiveGraph theGraph) {
			mScopeCache = theGraph;
			return this;
		}

		public OptimizationContextBuilder costs(final Costs theCostingContext) {
			mCosting = theCostingContext;
			return this;
		}

		public OptimizationContextBuilder varInfo(final PlanVarInfo theInfo) {
			mPlanVarInfo = theInfo;
			return this;
		}

		public OptimizationContextBuilder profile(final PlanProfile theProfile) {
			mProfile = theProfile;
			return this;
		}

		public OptimizationContextBuilder executionContext(final ExecutionContext theExecContext) {
			mExecContext = theExecContext;
			return this;
		}

		public OptimizationContext build() {
			// Throws IllegalStateException if var info or the cache was cleared, for example by
			// calling varInfo(null) or activeGraph(null).
			Preconditions.checkState(mPlanVarInfo != null);
			Preconditions.checkState(mScopeCache != null);

			if (mCosting == null) {
				// Uses the var info that is set when build() runs, so a varInfo() call made after
				// construction is reflected in the derived costs.
				mCosting = Costs.newCosts(mReader, mConn, mScopeCache).info(mPlanVarInfo).build();
			}

			// A connection that was never set, or was set to null, becomes Optional.empty().
			OptimizationContext aContext = new OptimizationContext(mReader, Optional.ofNullable(mConn), mPlanVarInfo, mCosting, mScopeCache, mProfile);
			// May be null; getExecutionContext() then builds a default one on first use.
			aContext.mExecContext = mExecContext;
			return aContext;
		}
	}
}
