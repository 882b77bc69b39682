/*
 * Evaluates a plan once per incoming solution by putting the solution's join-key values into the
 * plan as constants, serving as the lookup side of a solution table. The first call, and any call
 * that cannot reuse earlier work, replaces the key variables with marker constants and optimizes,
 * consulting the index reader's plan cache. Later calls swap the previous constants for the new
 * ones in the kept optimized plan, or reset the previous operator when the keys are unchanged. The
 * optimized root, the last bindings and the last operator are state shared across calls, and the
 * operator is released only by closeOperator, reached through close or contains.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectScatterMap;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.cache.CautiousReuse;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.ExecutablePlanFactory;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;

import java.util.Set;

public class VariableReplacementSolutionTable implements SolutionTable {


    /**
     * Sentinel returned by the cache loader; optimize detects a miss by comparing the returned
     * plan with this instance by identity, so it must never be a real plan.
     */
    private static final Plan CACHE_MISS_PLAN = Plan.create(PlanNodes.empty(), QueryDataset.DEFAULT, PlanUtil.NO_INFO);

    /**
     * Pairs the sentinel plan with NEVER_REUSE so it can serve as the cache loader's result.
     */
    private static final OptimizationResult CACHE_MISS = new OptimizationResult(CACHE_MISS_PLAN, ReuseDecisionFunctions.NEVER_REUSE);

    private final PlanNode mRoot;
    /**
     * Optimized plan whose join keys hold the constants of the last solution. It is null until the
     * cache supplies a plan or an optimization's reuse function answers Reused, and while it is
     * null every call re-optimizes from mRoot.
     */
    private PlanNode mOptimizedRoot;

    private final PlanVarInfo mRootVarInfo;

    private PlanVarInfo mOptimizedVarInfo;

    private final ExecutionContext mExecCxt;

    /**
     * Maps each join key to the marker constant currently in mOptimizedRoot; replaceConstants
     * swaps these terms out, so they must stay in step with that plan.
     */
    private final IntObjectMap<MarkerConstant> mLastBindings;

    private final int[] mJoinKeys;

    private final PlanNodeVarReplacer mVarReplacer = PlanNodeVarReplacer.create();

    /**
     * Operator translated for the last plan, kept open so that an unchanged set of keys can reset
     * and reuse it.
     */
    private DelegatingOperator mLastOperator = null;

    /**
     * Whether join keys are replaced in every scope of the plan, not only the top one.
     */
    private boolean mAllScopes = false;


    public VariableReplacementSolutionTable(final PlanNode theRoot,
                                            final ExecutionContext theExecCxt,
                                            final int[] theKeys) {
        // Logical scopes are collapsed before any replacement, while the projection below is taken
        // from theRoot as given.
        mRoot = ScopeCollapse.collapseLogical(theRoot);
        mExecCxt = theExecCxt;
        mJoinKeys = theKeys;
        mLastBindings = new IntObjectScatterMap<>(theKeys.length);

        PlanVarInfo.Builder aBuilder = PlanVarInfo.builder();
        theRoot.getAllVars().forEach(aBuilder::addToProjection);
        mRootVarInfo = aBuilder.build();
    }

    /**
     * Replace the join keys by their current values <b>in every scope</b> of the plan.
     */
    public VariableReplacementSolutionTable replaceJoinKeysBySubstitution() {
        mAllScopes = true;
        return this;
    }

    /*package*/ PlanNode getNode() {
        return mRoot;
    }

    /**
     * Returns null when a key changed between bound and unbound, or when the kept plan rejects the
     * new constants; compatibleWith then falls back to replaceVariables, which clears any bindings
     * updated here before giving up.
     */
    private Replacement replaceConstants(Solution theSolution) {
        mVarReplacer.reset();
        mVarReplacer.allScopes(mAllScopes);
        boolean aSameKeys = true;
        for (int aKey : mJoinKeys) {
            MarkerConstant aPrevious = mLastBindings.get(aKey);
            // An id of 0 means the key is unbound in the solution.
            long aNextId = theSolution.get(aKey);

            MarkerConstant aNext = (aNextId != 0L) ? new MarkerConstant(aKey, aNextId, mExecCxt.getMappings()) : null;
            // Example with keys [3, 5] last bound to 10 and 20: a solution with 3=10 and 5=21
            // keeps key 3, then swaps marker (5,20) for (5,21). Once one difference is seen, each
            // later key that is bound on both sides is re-registered as well.
            if (aPrevious != null && aNext != null) {
                aSameKeys &= aNextId == aPrevious.getIndex();
                // Setting up a replacement
                if (!aSameKeys) {
                    mVarReplacer.term(aPrevious, aNext);
                    // Updating the last binding
                    mLastBindings.put(aKey, aNext);
                }
            } else if (aPrevious != null || aNext != null) {
                // We should give up now - we cannot translate our optimized plan into an operator - currently
                // we do not support switching between optimized and unoptimized plans in the variable-replaced
                // solution tables
                return null;
            }
        }

        // All keys are equal, so the previous operator already computes this answer and is reset
        // instead of translating again. After contains has closed it, mLastOperator is null and
        // the unchanged plan is rebuilt below with no terms to replace.
        if (aSameKeys && mLastOperator != null) {
            mLastOperator.reset();
            return new Replacement(null, mLastOperator);
        }

        try {
            // The replaced tree becomes the new kept plan, matching the updated mLastBindings for
            // the next call.
            mOptimizedRoot = mVarReplacer.replace(mOptimizedRoot);
        }
        catch (IllegalArgumentException e) {
            // The optimized plan cannot take the new constants (a translated service query, e.g. of a virtual graph):
            // the caller replaces the variables of the root and optimizes again
            return null;
        }
        return new Replacement(Plan.create(mOptimizedRoot,
                                           mExecCxt.getCachedActiveGraph().getQueryDataset(),
                                           mOptimizedVarInfo));
    }

    // This will be invoked the first time or if the solution does not contain all the bindings we need
    // in order to instantiate a "complete" optimized branch
    private Replacement replaceVariables(Solution theSolution) {
        mVarReplacer.reset();
        mVarReplacer.allScopes(mAllScopes);
        // Old bindings are dropped because the replacement starts again from the unoptimized
        // mRoot, not from the kept plan.
        mLastBindings.clear();

        for (int aKey : mJoinKeys) {
            long aNextId = theSolution.get(aKey);
            // Unbound keys stay variables and get no binding, so a later solution that binds them
            // is sent back here by replaceConstants.
            if (aNextId != 0L) {
                MarkerConstant aNext = new MarkerConstant(aKey, aNextId, mExecCxt.getMappings());
                // Setting up a replacement
                mVarReplacer.term(Expressions.variable(aKey), aNext);
                // Collect bindings
                mLastBindings.put(aKey, aNext);
            }
        }

        PlanNode aRoot = mVarReplacer.replace(mRoot);

        Plan aUnoptimized = Plan.create(aRoot,
                                        mExecCxt.getCachedActiveGraph().getQueryDataset(),
                                        mRootVarInfo);
        OptimizationContext aContext = OptimizationContext.create(mExecCxt.getReader(),
                                                                  aUnoptimized.getVarInfo(),
                                                                  mExecCxt.getCachedActiveGraph());

        return optimize(aUnoptimized, aContext);
    }

    /**
     * Takes the cached optimized plan if there is one. Otherwise it optimizes, and only when the
     * reuse function answers Reused does it keep the result for constant swapping and offer it to
     * the cache.
     */
    private Replacement optimize(Plan thePlan, OptimizationContext theContext) {
        IndexReader aReader = theContext.getReader();
        PlanCache aCache = aReader.getPlanCache();
        // The loader returns the sentinel, so a miss shows up as a plan identical to
        // CACHE_MISS_PLAN.
        Plan aLookedUp = aCache.get(thePlan, theContext, p -> CACHE_MISS).getOptimizedPlan();

        if (aLookedUp != CACHE_MISS.getPlan()) {
            mOptimizedRoot = aLookedUp.getNode();
            mOptimizedVarInfo = aLookedUp.getVarInfo();
            return new Replacement(aLookedUp);
        } else {
            // Optimizing with the profile detected for the plan itself
            OptimizationPipeline aPipeline = OptimizationPipeline.forProfile(PlanProfileChecker.getProfile(thePlan.getNode())).build();
            OptimizationResult aOptResult = aPipeline.execute(thePlan, theContext);
            ReuseDecisionFunction aReuseFunction = aOptResult.getReuseFunction();
            // Cleared so that an unreusable plan is translated once, but the next call optimizes
            // again instead of swapping constants into it.
            mOptimizedRoot = null;

            if (aReuseFunction.decide(thePlan, aOptResult.getPlan(), theContext) == ReuseDecision.Reused) {
                mOptimizedRoot = aOptResult.getPlanNode();
                mOptimizedVarInfo = aOptResult.getVarInfo();

                // ALWAYS caches the result with its own reuse function; CARDINALITY combines that
                // function with a cautious check bound to this plan; any other setting caches
                // nothing.
                switch (mExecCxt.get(Plans.REUSE_CACHED_PLANS)) {
                    case ALWAYS: aCache.get(thePlan, theContext, p -> aOptResult); break;
                    case CARDINALITY:
                        ReuseDecisionFunction aCautious = ReuseDecisionFunctions.combine(new CautiousReuse(thePlan), aReuseFunction);
                        aCache.get(thePlan, theContext, p -> new OptimizationResult(aOptResult.getPlan(), aCautious)); break;
                }
            }
            return new Replacement(aOptResult.getPlan());
        }
    }

    @Override
    public CloseableIterator<Solution> compatibleWith(Solution theSolution) throws OperatorException {
        Replacement aReplacement = null;
        if (mOptimizedRoot != null) {
            aReplacement = replaceConstants(theSolution);
        }

        // If we could not resolve the constants or this is the first compatibleWith call of this table
        // we re-optimize the plan fully
        if (aReplacement == null) {
            aReplacement = replaceVariables(theSolution);
        }

        return translate(aReplacement);
    }

    @Override
    public boolean contains(Solution theSolution) throws OperatorException {
        // A solution that binds any variable outside the plan is rejected before anything is run.
        final Set<Integer> aAllVars = mRoot.getAllVars();
        if (!theSolution.all(vc -> aAllVars.contains(vc.name))) {
             return false;
        }
        // Closing this iterator does nothing, since translate wraps the operator with an empty
        // close; the finally block is what releases it.
        try (CloseableIterator<Solution> aCompatible = compatibleWith(theSolution)) {
            return aCompatible.hasNext();
        } finally {
            // Closing the operator but leaving the plan untouched
            closeOperator();
        }
    }

    @Override
    public CloseableIterator<Solution> iterator() {
        assert false : "This is a wrong implementation for iterating over the solution table";
        Plan aRootPlan = Plan.create(mRoot,
                                     mExecCxt.getCachedActiveGraph().getQueryDataset(),
                                     mRootVarInfo);
        return ExecutablePlanFactory.Instance.createOptimized(mExecCxt.copyFor(aRootPlan)).execute();
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public long size() {
        // Estimated cardinality of the whole root, truncated to long; it does not depend on any
        // solution.
        return (long)mRoot.getCardinality().value();
    }

    @Override
    public void close() throws OperatorException {
        closeOperator();
    }

    private Operator translate(Replacement theReplacement) {
        if (theReplacement.operator() != null) {
            return theReplacement.operator();
        }

        // The plan is translated under a copy of the execution context that has no memory context.
        ExecutionContext aNoMMContext = mExecCxt.toBuilder().memoryContext(null).build();
        Operator aOperator = new DefaultTranslator().translate(aNoMMContext, theReplacement.plan());

        // The previous operator is released only after the new one has been translated, and before
        // mLastOperator is replaced.
        closeOperator();

        // Closing the returned operator does nothing; the delegate is closed in closeOperator
        mLastOperator = new DelegatingOperator(aOperator) {
            @Override
            public void close() throws OperatorException {
            }
        };
        return mLastOperator;
    }

    private void closeOperator() {
        if (mLastOperator != null) {
            // Closes the real operator, since the wrapper's own close is empty.
            mLastOperator.delegate().close();
            mLastOperator = null;
        }
    }

    /**
     * Holds either a plan still to translate or, with a null plan, an operator to reuse as it is.
     */
    private static final class Replacement {

        private final Plan mPlan;
        private final Operator mOperator;

        Replacement(Plan thePlan, Operator theTranslated) {
            mPlan = thePlan;
            mOperator = theTranslated;
        }

        Replacement (Plan thePlan) {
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
