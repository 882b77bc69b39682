/*
 * Rewrites a plan when a projection sits directly under a Distinct and directly over an Order. The
 * projection is rebuilt over the order's input, wrapped in a new Distinct, and placed under the
 * Order, which is returned in its place.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;

/**
 * Moves order by nodes above distinct nodes where possible.
 */
public class PullOrderByAboveDistinct extends TransformingPlanNodeVisitor {

    @Override
    protected PlanNode transform(ProjectionPlanNode theNode) {
        if (getParent() != null &&
            getParent().getType() == PlanNodeType.Distinct &&
            theNode.getArg().getType() == PlanNodeType.Order) {
            final OrderPlanNode order = (OrderPlanNode)theNode.getArg();
            // The order's input is transformed first, so matches further down are rewritten too.
            final PlanNode orderArg = TransformingPlanNodeVisitor.transform(order.getArg(), this);
            ProjectionPlanNode newProjection = theNode.toBuilder()
                .arg(orderArg)
                .build();
            return order.toBuilder().arg(PlanNodes.distinct(newProjection)).build();
        }
        else {
            return super.transform(theNode);
        }
    }
}
