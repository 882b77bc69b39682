/*
 * Rebuilds each scope after optimizing its children, peels every chain of filter nodes off each
 * child, and joins the bare children into a fresh scope. All the collected constraints are then
 * wrapped back around that scope, so they sit above its joins.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Pull filters to the root of the scope creating a single filter list.
 */
@OptionalOptimizer
public class PullFilters extends VisitingPlanNodeOptimizer {

    public static final String NAME = "filters.pull";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new OptimizingVisitor() {
            @Override
            protected PlanNode transform(final ScopeNode theScope) {
                // clearNodes gives an empty builder, so each child is re-added once, without its
                // filters.
                final ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder().clearNodes();
                final List<Expression> filters = Lists.newArrayList();
                theScope.getAllNodes().forEach(
                        n -> {
                            // The child is optimized first, so filters that nested scopes pulled
                            // up are collected here too.
                            PlanNode child = optimize(n);
                            // Stacked filters are peeled in turn: filter(a, filter(b, x)) yields
                            // a, then b, and joins x.
                            while (child instanceof FilterPlanNode) {
                                final FilterPlanNode filterNode = (FilterPlanNode) child;
                                filters.add(filterNode.getConstraint());
                                child = filterNode.getArg();
                            }
                            aBuilder.join(child);
                        }
                );
                PlanNode arg = aBuilder.build();
                // Each filter wraps the previous result, so the last constraint collected ends up
                // outermost; with no filters the plain scope is returned.
                for (Expression filter : filters) {
                    arg = PlanNodes.filter(filter, arg);
                }
                return arg;
            }
        };
    }

}
