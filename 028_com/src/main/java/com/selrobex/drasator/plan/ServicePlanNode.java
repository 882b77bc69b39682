/*
 * Declares the leaf node that evaluates a ServiceQuery and binds variables, with a silent flag,
 * plus a builder whose cost and cardinality setters return its own type for chaining.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;

public interface ServicePlanNode extends LeafNode, BindingPlanNode {
    boolean isSilent();
    ServiceQuery getQuery();

    @Override
    ServicePlanNode copy();

    @Override
    ServicePlanNodeBuilder toBuilder();

    public interface ServicePlanNodeBuilder extends PlanNodeBuilder<ServicePlanNode> {
        boolean isSilent();

        ServicePlanNodeBuilder silent(boolean theSilent);

        ServicePlanNodeBuilder query(ServiceQuery theQuery);

        @Override
        ServicePlanNodeBuilder cost(double theCost);

        @Override
        ServicePlanNodeBuilder cardinality(Cardinality theCardinality);
    }
}
