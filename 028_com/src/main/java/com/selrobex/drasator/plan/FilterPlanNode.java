/*
 * Defines a unary plan node carrying a filter constraint expression and a set of variable numbers,
 * plus a builder for it. The builder redeclares arg, cardinality and cost with the filter builder
 * as return type, so chained calls keep access to constraint without casts.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Set;

/**
 *
 * A plan node that filters its argument based on some condition.
 *
 *
 */
public interface FilterPlanNode extends UnaryPlanNode {

    @Override
    FilterPlanNode.FilterPlanNodeBuilder toBuilder();

    @Override
    FilterPlanNode copy();

    Expression getConstraint();

    Set<Integer> vars();

    interface FilterPlanNodeBuilder extends UnaryPlanNodeBuilder<FilterPlanNode> {
        FilterPlanNode.FilterPlanNodeBuilder constraint(Expression theCondition);

        Expression getConstraint();

        @Override
        FilterPlanNode.FilterPlanNodeBuilder arg(PlanNode theNode);

        @Override
        FilterPlanNode.FilterPlanNodeBuilder cardinality(Cardinality theCardinality);

        @Override
        FilterPlanNode.FilterPlanNodeBuilder cost(double theCost);
    }
}
