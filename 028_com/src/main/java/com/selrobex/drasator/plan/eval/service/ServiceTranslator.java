/*
 * Rewrites a plan before optimization so that each service node holding a LogicalServiceQuery is
 * replaced by the node that query's toPhysicalQuery returns, and leaves other service queries
 * untouched. The translation shares one PlanVarInfo builder, seeded from the plan, so translated
 * queries can look up variable names and allocate new variables. The builder is built only after
 * the whole transformation has run. The service queries of the untranslated plan are collected
 * separately and drive the cache rule: the optimized plan is reused only if none of them reports
 * itself closed.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.PlanCacheContext;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * A pre-optimizer that translates service queries from LogicalServiceQuery instances to
 * concrete evaluation implementations.
 */
public class ServiceTranslator implements PlanNodeOptimizer {

    @Override
    public OptimizationResult optimize(PlanNode theNode, OptimizationContext theContext) {

        // Create a new plan var info for the node that uses as a starting point the var info of the
        // plan.
        PlanVarInfo.Builder varInfo = PlanVarInfo.builder(theContext.getPlanVarInfo());
        // Copies the plan's used-variable set into the builder, so the var info built below keeps
        // those variables marked used next to any variables the translation adds.
        varInfo.markAsUsed(theContext.getPlanVarInfo().getUsedVars());
        // The name lookup and the allocator are method references on the same builder, so
        // variables that toPhysicalQuery adds end up in the var info returned below.
        PlanNode translated = TransformingPlanNodeVisitor.transform(theNode,
            new ServiceTranslatorVisitor(theContext.getExecutionContext(), varInfo::getName, varInfo::addVar));

        Set<ServiceQuery> serviceQueriesInPlan = new HashSet<>();
        // Walks the original node, not the translated one, so the queries recorded are those of
        // the plan as it came in.
        theNode.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(ServicePlanNode theNode) {
                // The base visit runs first, so whatever traversal the base visitor does into this
                // node still happens before the query is recorded.
                super.visit(theNode);
                serviceQueriesInPlan.add(theNode.getQuery());
            }

        });

        // The cached active graph from the context passes through unchanged. The reuse function
        // captures the set gathered above.
        return new OptimizationResult(translated, varInfo.build(), theContext.getCachedActiveGraph(),
            new ReuseDecisionFunction() {
                @Override
                public ReuseDecision decide(PlanCacheContext theUnoptimizedPlanContext,
                        Plan theOptimizedPlan) {
                    // If none of the service queries is closed, the plan can be reused.
                    if (serviceQueriesInPlan.stream().noneMatch(ServiceQuery::isClosed)) {
                        // An empty set also takes this branch, because noneMatch is true on an
                        // empty stream. A plan with no service nodes is therefore always reused.
                        return ReuseDecision.Reused;
                    }

                    // Otherwise the plan is re-optimized.
                    return ReuseDecision.ReplaceNotReused;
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

    /**
     * Per-node rewriter driven by TransformingPlanNodeVisitor. It holds the execution context and
     * the var-info callbacks that each logical query needs for its translation.
     */
    private static class ServiceTranslatorVisitor extends OptimizingVisitor {

        private final IntFunction<String> mVarNames;
        private final Function<String, Integer> mVarAllocator;
        private final ExecutionContext mExecCxt;

        private ServiceTranslatorVisitor(ExecutionContext execCxt, IntFunction<String> varNames, Function<String, Integer> varAllocator) {
            mVarNames = varNames;
            mVarAllocator = varAllocator;
            mExecCxt = execCxt;
        }

        /**
         * Receives each service node. Any query type other than LogicalServiceQuery passes through
         * as the same node.
         */
        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
            if (!(theNode.getQuery() instanceof LogicalServiceQuery)) {
                // Only logical queries have to be mapped to a concrete implementation.
                return theNode;
            }

            LogicalServiceQuery logicalQuery = (LogicalServiceQuery) theNode.getQuery();
            // The node's silent flag is forwarded, so a SERVICE SILENT node stays silent after
            // translation.
            return logicalQuery.toPhysicalQuery(mExecCxt, mVarNames, mVarAllocator, theNode.isSilent());
        }
    }
}
