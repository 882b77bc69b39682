package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectScatterMap;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.cache.PlanCacheContext;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutablePlanFactory;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link SolutionTable} implementation which constructs a new plan for each call to {@link #compatibleWith(Solution)}.
 * The previous values and the current ones are compared and, if they are different, for each value in the current
 * {@link VarCoordinates coordinates}, all occurrences of the variable in the plan are replaced by the corresponding
 * values. Since this would potentially mean that for every call, the whole plan would have to be re-optimized, it is
 * assumed that in the optimization pipeline, constants allow for better optimization. This leads to {@link
 * MarkerConstant}s being introduced as stand-in for external variables for the first optimization pass. When a plan
 * containing these marker constants is reused, the marker constants are replaced in the cached operator, thus making
 * re-optimization unnecessary.
 *
 * <p>This table is relatively expensive to use and should therefore only be created if it is
 * known that the join will be executed multiple times.
 */
public class VariableReplacementSolutionTable implements SolutionTable {

	private static final Logger LOGGER = LoggerFactory.getLogger(VariableReplacementSolutionTable.class);

	/**
	 * Bind join is only possible with the original table - the modified plan cannot be used for binding hence we turn
	 * this off.
	 */
	private static final CoreHints.JoinTypeHint BIND_JOIN_HINT = (CoreHints.JoinTypeHint) Hints.get("join." + JoinType.Bind.name().toLowerCase());

	/**
	 * The unoptimised, original root.
	 */
	private final PlanNode mRoot;

	/**
	 * The optimized root.
	 */
	private PlanNode mOptimizedRoot;

	/**
	 * Keeps record of non-internal plan variables.
	 */
	private final PlanVarInfo mRootVarInfo;

	/**
	 * The var info for the replacement plan.
	 */
	private PlanVarInfo mOptimizedVarInfo;

	/**
	 * The execution context.
	 */
	private final ExecutionContext mExecCxt;

	/**
	 * The last bindings.
	 */
	private final IntObjectMap<MarkerConstant> mLastBindings;

	/**
	 * The join keys.
	 */
	private final int[] mJoinKeys;

	/**
	 * Replaces the variables with constants and updates the constants already in the plan.
	 */
	private final PlanNodeVarReplacer mVarReplacer;

	/**
	 * The constant replacer
	 */
	private final OperatorConstantReplacer mConstantReplacer;

	/**
	 * The last operator created, so we can re-use it or make sure to close it when we're done
	 */
	private DelegatingOperator mLastOperator = null;

	/**
	 * True if and only if we're using plan rewritings when possible.
	 */
	private boolean mPlanRewrite = false;

	/**
	 * Create a new {@link VariableReplacementSolutionTable} for the given root and bindings
	 *
	 * @param theRoot
	 * @param theExecCxt
	 */
	public VariableReplacementSolutionTable(final PlanNode theRoot, final ExecutionContext theExecCxt, final int[] theKeys) {
		// Uses empty extra var info and the dataset of the context's active graph.
		this(theRoot, PlanVarInfo.EMPTY, theExecCxt.getCachedActiveGraph().getQueryDataset(), theExecCxt, theKeys);
	}

	/**
	 * Create a new {@link VariableReplacementSolutionTable} for the given root and bindings
	 *
	 * @param theRoot
	 * @param theVarInfo
	 *            the variable info for the substitute plan.
	 * @param theDataset
	 *            the dataset for the substitute plan.
	 * @param theExecCxt
	 *            the execution context.
	 */
	public VariableReplacementSolutionTable(final PlanNode theRoot, final PlanVarInfo theVarInfo, final QueryDataset theDataset,
	                                        final ExecutionContext theExecCxt, final int[] theKeys) {
		// Variable and constant replacement always starts from this scope-collapsed root.
		mRoot = ScopeCollapse.collapseLogical(theRoot);
		mExecCxt = theExecCxt.copyFor(Plan.create(theRoot, theDataset));
		mJoinKeys = theKeys;
		// Holds at most one marker per join key, for the values most recently planned.
		mLastBindings = new IntObjectScatterMap<MarkerConstant>(theKeys.length);

		final PlanVarInfo.Builder aBuilder = PlanVarInfo.builder(theVarInfo);
		theRoot.getAllVars().forEach(aBuilder::addToProjection);
		mRootVarInfo = aBuilder.build();

		// The replacer is configured once and reset at the start of every replacement.
		mVarReplacer = PlanNodeVarReplacer.create().join();
		mConstantReplacer = new OperatorConstantReplacer(theExecCxt.getMappings());
	}


	/**
	 * Replace variables by their current values <b>in every scope</b> of the {@link PlanNode} : calling this method will make the {@link
	 * VariableReplacementSolutionTable} use <code>Filter</code> / <code>Extend</code> nodes to substitute values for the
	 * corresponding variables.
	 */
	public VariableReplacementSolutionTable replaceJoinKeysBySubstitution() {
		// apply changes to inner scopes
		mVarReplacer.allScopes(true).substitute();

		return this;
	}

	/**
	 * Determines whether plan re-writings should be applied to the corresponding plan
	 *
	 * @param apply
	 *            if and only if <code>true</code> then plan re-writings will be applied. Otherwise a basic optimization
	 *            pipeline will be used for optimizing the plan.
	 */
	public VariableReplacementSolutionTable applyRewritings(final boolean apply) {
		mPlanRewrite = apply;

		return this;
	}

	PlanNode getNode() {
		return mRoot;
	}

	/**
	 * Replace the relevant variables with {@link MarkerConstant}s and replace the latter by their actual value in the
	 * optimized plan.
	 *
	 * @param theSolution
	 *            The binding to replace values by.
	 */
	private Replacement replaceConstants(final Solution theSolution) {
		mVarReplacer.reset();
		boolean aSameKeys = true;
		// Once aSameKeys turns false it stays false, so every later bound key is also re-mapped
		// even if its id is unchanged. For example, with keys [a, b], previous (5, 7) and next (6,
		// 7), both a and b get new markers.
		for (final int aKey : mJoinKeys) {
			final MarkerConstant aPrevious = mLastBindings.get(aKey);
			final long aNextId = theSolution.get(aKey);
			// An id of 0 means the key is unbound in this solution.
			final MarkerConstant aNext = aNextId != 0 ? new MarkerConstant(aKey, aNextId, mExecCxt.getMappings()) : null;

			// When both values exist they are compared. When exactly one exists, the binding
			// pattern has changed, and null makes the caller replan from the original root. When
			// neither exists, nothing is recorded.
			if (aPrevious != null && aNext != null) {
				aSameKeys &= (aNextId == aPrevious.getIndex());
				if (!aSameKeys) {
					// new values: replace them
					mVarReplacer.term(aPrevious, aNext);
					// The old marker is mapped to the new one, so the next replacement on
					// mOptimizedRoot carries the latest values.
					mLastBindings.put(aKey, aNext);
				}
				assert aPrevious.getVarName() == aKey;
				// Every bound key is mapped, whether or not its value changed, because the cached
				// operator may be rewritten below.
				mConstantReplacer.map(aPrevious, aNextId);
			}
			else if (aPrevious != null || aNext != null) {
				// not the first time, but we didn't have a value or we did have a value but don't any more
				return null;
			}
		}

		// When the keys are identical and an operator is cached, nothing is planned or compiled;
		// the same operator is reset and rerun.
		if (aSameKeys && mLastOperator != null) {
			// no change: we reset the last operator
			mLastOperator.reset();
			return new Replacement(mLastOperator);
		}
		else if (mLastOperator != null) {
			// we have a similar, but slightly different, plan: try to replace the constants
			final Operator aWithNewConstants = mConstantReplacer.replace(mLastOperator.delegate());
			// A null result means the constants could not be swapped in the compiled operator, so
			// the code falls back to replacing them in the optimized plan and compiling again.
			if (aWithNewConstants != null) {
				// we have it, we can return it
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Executable plan after replacing join key values:\n{}", new StringRenderer().render(aWithNewConstants));
				}
				// The rewritten operator becomes mLastOperator, so a later call with the same keys
				// reuses it.
				createDelegate(aWithNewConstants);
				return new Replacement(mLastOperator);
			}
		}

		// we don't have a plan yet, or we failed to replace the constants in the operator
		mOptimizedRoot = mVarReplacer.replace(mOptimizedRoot);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Plan after replacing join key values:\n{}", new ExplainRenderer().render(mOptimizedRoot, mRootVarInfo));
		}

		// Returning a plan, rather than an operator, makes translate() compile it and close the
		// previous operator.
		return new Replacement(Plan.create(mOptimizedRoot, mExecCxt.getCachedActiveGraph().getQueryDataset(), mOptimizedVarInfo));
	}

	/**
	 * Replace the join key variables themselves with {@link MarkerConstant}s and optimize the subtree.
	 * Optionally cache the plan if applicable.
	 *
	 * @param theSolution
	 *            the solution to replace by.
	 */
	private Replacement replaceVariables(final Solution theSolution) {
		// Previous markers are discarded: every key is rebound from scratch against the original
		// root.
		mVarReplacer.reset().preserveConstants();
		mLastBindings.clear();
		// no previous binding: this solution has to be compatible
		for (final int aKey : mJoinKeys) {
			final long aNextId = theSolution.get(aKey);
			// Unbound keys stay variables and get no marker. If a later call binds one of them,
			// replaceConstants sees a missing previous value and returns null.
			if (aNextId != 0) {
				// new key: replace them
				final MarkerConstant aNext = new MarkerConstant(aKey, aNextId, mExecCxt.getMappings());
				mVarReplacer.term(Expressions.variable(aKey), aNext);
				mLastBindings.put(aKey, aNext);
			}
		}

		PlanNode aRoot = mVarReplacer.replace(mRoot);

		// this plan won't be reused later, so there's no point in finding out non-internal vars - retain the same var set
		final Plan aUnoptimized = Plan.create(aRoot, mExecCxt.getCachedActiveGraph().getQueryDataset(), mRootVarInfo);

		// The plan is optimized with bind joins turned off.
		final OptimizationContext aContext = OptimizationContext.builder(mExecCxt.copyFor(aUnoptimized))
		                                                        // make sure bind joins don't sneak in when re-using this table to bind data
		                                                        .hint(BIND_JOIN_HINT, Toggle.OFF)
		                                                        .build();

		return optimize(aUnoptimized, aContext);
	}

	/**
	 * Optimize this plan into a reusable one with the corresponding rewriting-aware {@code OptimizationPipeline}.
	 *
	 * @param thePlan
	 *            the plan to optimize.
	 * @param theContext
	 *            the optimization context.
	 */
	private Replacement optimize(final Plan thePlan, final OptimizationContext theContext) {
		// optimize the modified plan; include rewritings when applicable
		final OptimizationPipeline.OptimizationPipelineBuilder aBuilder = OptimizationPipeline.forProfile(PlanProfileChecker.getProfile(thePlan.getNode()));
		// The connection adds its own optimization steps only when rewritings are enabled.
		if (mPlanRewrite) {
			theContext.getConnection().optimize(aBuilder);
		}

		final OptimizationPipeline aPipeline = aBuilder.build();

		final OptimizationResult aOptResult = aPipeline.execute(thePlan, theContext);
		final ReuseDecisionFunction aReuseFunction = aOptResult.getReuseFunction();

		// mOptimizedRoot is only set when rewritings are off and the plan is judged reusable.
		// Otherwise it is cleared, and every call replans through replaceVariables.
		mOptimizedRoot = null;
		if (!mPlanRewrite) {
			// we're not doing logical reuse: decide if we can reuse the plan
			final PlanCacheContext aCacheCxt = new PlanCacheContext(thePlan, theContext);
			if (aReuseFunction.decide(aCacheCxt, aOptResult.getPlan()) == ReuseDecision.Reused) {
				mOptimizedRoot = aOptResult.getPlanNode();
				mOptimizedVarInfo = aOptResult.getVarInfo();
			}
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Plan after binding the join key variable(s)\n{}\nreusable: {}",
			             new ExplainRenderer().render(aOptResult.getPlan()), mOptimizedRoot == aOptResult.getPlanNode());
		}

		// The freshly optimized plan is returned even when it was not kept for reuse.
		return new Replacement(Plan.create(aOptResult.getPlanNode(), aOptResult.getPlan().getQueryDataset(), aOptResult.getVarInfo()));
	}

	@Override
	public CloseableIterator<Solution> compatibleWith(final Solution theSolution) throws OperatorException {
		Replacement aReplacement = null;
		// Constant replacement is only tried once a reusable optimized root exists. A null result
		// from it also falls back to full variable replacement.
		if (mOptimizedRoot != null) {
			aReplacement = replaceConstants(theSolution);
		}
		if (aReplacement == null) {
			aReplacement = replaceVariables(theSolution);
		}

		return translate(aReplacement);
	}

	@Override
	public boolean contains(final Solution theSolution) throws OperatorException {
		final Set<Integer> aAllVars = mRoot.getAllVars();
		if (!theSolution.all(vc -> aAllVars.contains(vc.name))) {
			// the solution has a value for a variable that's not in our root: it can never match
			return false;
		}

		try {
			// Closing the iterator leaves the compiled operator open, because the delegate's
			// close() does nothing; the finally block releases it. As a result, the next
			// compatibleWith() always compiles a new operator.
			try (final CloseableIterator<Solution> aCompatible = compatibleWith(theSolution)) {
				return aCompatible.hasNext();
			}
		}
		finally {
			closeOperator();
		}
	}

	@Override
	public CloseableIterator<Solution> iterator() {
		// Ignores any join key values and runs the whole root plan, optimized in a new context.
		final Plan aRootPlan = Plan.create(mRoot, mExecCxt.getCachedActiveGraph().getQueryDataset(), mRootVarInfo);
		final ExecutablePlan aExecPlan = ExecutablePlanFactory.Instance.createOptimized(mExecCxt.copyFor(aRootPlan));
		return aExecPlan.executeChild();
	}

	@Override
	public boolean isEmpty() {
		// Reports non-empty without evaluating the plan.
		return false;
	}

	@Override
	public long size() {
		// Returns the root's estimated cardinality truncated to long, not a count of solutions.
		return (long) mRoot.getCardinality().value();
	}

	@Override
	public void close() throws OperatorException {
		closeOperator();
	}

	/**
	 * Compile the given new plan to a physical operator. If the replacement supplied is already a physical operator
	 * then that is returned instead.
	 *
	 * @param theReplacement a replacement which is either a plan, or the result of a previous translation!
	 *
	 * @return an operator which can be used to lookup solutions
	 */
	private Operator translate(final Replacement theReplacement) {
		// An already compiled operator is the current mLastOperator and is returned without
		// recompiling.
		if (theReplacement.operator() != null) {
			return theReplacement.operator();
		}

		// we don't want to share a memory context between iterations: we compile to an operator, but use a constrained
		// execution context where we wipe the memory context, so it'll create a new one each time
		final ExecutionContext aNoMMContext = mExecCxt.toBuilder().memoryContext(null).build();
		final Operator aOperator = new DefaultTranslator().translate(aNoMMContext, theReplacement.plan());

		// The previous operator is closed before it is replaced, so at most one compiled operator
		// is open at a time.
		closeOperator();
		return createDelegate(aOperator);
	}

	private DelegatingOperator createDelegate(final Operator theOperator) {
		// Because the wrapper's close() is a no-op, callers that close the returned iterator do
		// not release the operator; only closeOperator() does.
		return mLastOperator = new DelegatingOperator(theOperator) {
			// we don't close this: we want to keep it until we decide to replace it
			@Override
			public void close() throws OperatorException {
			}
		};
	}

	private void closeOperator() {
		if (mLastOperator != null) {
			// The delegate is closed directly, since closing the wrapper has no effect.
			mLastOperator.delegate().close();
			mLastOperator = null;
		}
	}

	/**
	 * Holds either a plan still to be translated or an already translated operator.
	 */
	private static final class Replacement {
		private final Plan mPlan;
		private final Operator mOperator;

		/**
		 * Exactly one of the plan and the operator is non-null; translate() checks the operator
		 * first.
		 */
		Replacement(final Operator theTranslated) {
			mPlan = null;
			mOperator = theTranslated;
		}

		Replacement(final Plan thePlan) {
			mPlan = thePlan;
			mOperator = null;
		}

		Plan plan() {
			return mPlan;
		}

		Operator operator() {
			return mOperator;
		}
	}
}
