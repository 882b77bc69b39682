/*
 * Rewrites a plan so that each service node holding a LogicalServiceQuery is replaced by the
 * physical node that query builds, and leaves other nodes as they are. It also collects the
 * service queries of the input plan and returns a reuse decision based on whether any of them is
 * closed.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntFunction;

/**
 * {@link ServiceTranslator} is an {@link PlanNodeOptimizer} that transforms
 * {@link LogicalServiceQuery}s into physical plan nodes which can be executed.
 */
public class ServiceTranslator implements PlanNodeOptimizer {

    @Override
    public OptimizationResult optimize(PlanNode theNode, OptimizationContext theContext) {
        // The visitor gets variable names from the context's PlanVarInfo, because logical queries
        // need names to build their physical form.
        PlanNode translated = TransformingPlanNodeVisitor.transform(theNode, new ServiceTranslatorVisitor(theContext.getPlanVarInfo()::getName));
        Set<ServiceQuery> serviceQueriesInPlan = new HashSet<>();
        // This walks the input node, not the translated one, so the set holds the queries as they
        // were before translation.
        theNode.accept(new BasePlanNodeVisitor() {

            @Override
            public void visit(ServicePlanNode theNode) {
                super.visit(theNode);

                // The set is a HashSet, so queries that are equal by their equals and hashCode are
                // counted once.
                serviceQueriesInPlan.add(theNode.getQuery());
            }
        });
        return new OptimizationResult(translated, theContext.getPlanVarInfo(), theContext.getCachedActiveGraph(), new ReuseDecisionFunction() {
            @Override
            public ReuseDecision decide(Plan theUnoptimizedPlan, Plan theOptimizedPlan, OptimizationContext theContext) {
                // With an empty set or no closed query, noneMatch is true and the plan is Reused;
                // a single closed query gives ReplaceNotReused.
                if (serviceQueriesInPlan.stream().noneMatch(ServiceQuery::isClosed)) {
                    return ReuseDecision.Reused;
                }
                else {
                    return ReuseDecision.ReplaceNotReused;
                }
            }
        });
    }

    @Override
    public String name() {
        return "service.translate";
    }

    @Override
    public boolean needsUpToDateCosts() {
        return false;
    }

    private static class ServiceTranslatorVisitor extends OptimizingVisitor {

        private final IntFunction<String> mVarNames;

        private ServiceTranslatorVisitor(IntFunction<String> varNames) {
            mVarNames = varNames;
        }

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
            // Queries that are not logical are returned unchanged, so running this visitor again
            // on its own output changes nothing.
            if (!(theNode.getQuery() instanceof LogicalServiceQuery)) {
                return theNode;
            }
            LogicalServiceQuery logicalQuery = ((LogicalServiceQuery)theNode.getQuery());
            // The node's SILENT flag is handed on so that the physical node keeps the same error
            // semantics.
            return logicalQuery.toPhysicalQuery(mVarNames, theNode.isSilent());
        }
    }
}
