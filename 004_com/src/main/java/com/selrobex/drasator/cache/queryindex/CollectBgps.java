package com.selrobex.drasator.cache.queryindex;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.google.common.collect.Iterables;

/**
 * Collects the scans of each scope into a single n-ary join node, so that each basic graph pattern
 * is represented by one n-ary join.
 */
public class CollectBgps
        extends VisitingPlanNodeOptimizer {
    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor();
    }

    @Override
    public String name() {
        return "collect.bgps";
    }


    private static class Visitor extends OptimizingVisitor {
        @Override
        protected PlanNode transform(ScopeNode theNode) {
            // The scope is rebuilt without its nodes and then gets back its joined nodes, each
            // transformed by this same visitor so that nested scopes are also collected.
            ScopeNode.ScopeNodeBuilder newScope = theNode.toBuilder().clearNodes().join(Iterables.transform(theNode.getJoined(), node -> TransformingPlanNodeVisitor.transform(node, this)));
            
            // With no scans, no n-ary join is added, so a scope never gets an empty join. Its scans
            // carry the scope's graph, so the scope drops it, as the user's query has by the time
            // ReplaceCachedQueries sees it, and a lone join is unwrapped.
            if (!Iterables.isEmpty(theNode.getScans())) {
                newScope.context(null).join(PlanNodes.naryJoin().children(theNode.getScans()).build());
            }
            
            return PlanNodes.nodeOrScopeUnwrapped(newScope.build());
        }
        
        
        @Override
        protected PlanNode transform(ScanNode theNode) {
            // A scan outside any scope still becomes a one-child n-ary join, so every scan ends up
            // under an n-ary join.
            return PlanNodes.naryJoin(new PlanNode[]{theNode}, 0);
        }
    }
}
