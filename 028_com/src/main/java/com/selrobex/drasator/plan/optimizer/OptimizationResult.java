/*
 * Holds one optimizer's output: the rewritten plan node, its variable info, the dataset and a
 * reuse function that decides whether the result may be cached. Callers read the node and reuse
 * function step by step, and a full Plan is built from node, dataset and variable info only when
 * first requested.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;

public class OptimizationResult {

    private final PlanVarInfo mVarInfo;
    private final PlanNode mPlanNode;
    private final ReuseDecisionFunction mReuseFunction;
    private final QueryDataset mDataset;

    /**
     * Not final because getPlan fills it on first use, unless the Plan constructor already set it.
     */
    private Plan mPlan;

    /**
     * A true flag maps to ALWAYS_REUSE and false to NEVER_REUSE.
     */
    public OptimizationResult(PlanNode thePlanNode, PlanVarInfo theVarInfo, CachedActiveGraph theActiveGraph, boolean theCacheSafe) {
        this(thePlanNode,
             theVarInfo,
             theActiveGraph,
             theCacheSafe ?
             ReuseDecisionFunctions.ALWAYS_REUSE :
             ReuseDecisionFunctions.NEVER_REUSE);
    }

    public OptimizationResult(PlanNode thePlanNode, PlanVarInfo theVarInfo, CachedActiveGraph theActiveGraph, ReuseDecisionFunction theReuseFunction) {
        mVarInfo = theVarInfo;
        mPlanNode = thePlanNode;
        mReuseFunction = theReuseFunction;
        // Only the active graph's dataset is kept; the graph itself is not stored.
        mDataset = theActiveGraph.getQueryDataset();
    }

    public OptimizationResult(Plan thePlan, ReuseDecisionFunction theReuseFunction) {
        mVarInfo = thePlan.getVarInfo();
        mPlanNode = thePlan.getNode();
        mReuseFunction = theReuseFunction;
        mDataset = thePlan.getQueryDataset();
        // Keeping the given plan lets getPlan return that same instance instead of building a new
        // one.
        mPlan = thePlan;
    }

    public PlanNode getPlanNode() {
        return mPlanNode;
    }

    public Plan getPlan() {
        // The first call builds and caches the plan, and later calls return the cached instance.
        if (mPlan == null) {
            mPlan = Plan.create(mPlanNode, mDataset, mVarInfo);
        }
        return mPlan;
    }

    public PlanVarInfo getVarInfo() {
        return mVarInfo;
    }

    public ReuseDecisionFunction getReuseFunction () {
        return mReuseFunction;
    }
}
