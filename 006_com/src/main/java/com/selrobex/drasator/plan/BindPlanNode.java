/*
 * Defines a unary plan node that assigns values, produced by ValueProvider instances, to integer
 * variable ids, together with a builder used to create or change such nodes.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.ValueProvider;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public interface BindPlanNode extends UnaryPlanNode, BindingPlanNode {

    /**
     * Map keys are the output variable ids and values produce what each variable is bound to.
     */
    ImmutableMap<Integer, ValueProvider> getBindings();

    BindPlanNodeBuilder toBuilder();

    interface BindPlanNodeBuilder extends UnaryPlanNodeBuilder<BindPlanNode> {
        ImmutableMap<Integer, ValueProvider> getBindings();

        /**
         * Adds one binding and returns the builder so calls can be chained.
         */
        BindPlanNodeBuilder bindTo(int theOutput, ValueProvider theValueProvider);

        BindPlanNodeBuilder bindAll(Map<Integer, ValueProvider> theBindings);

        @Override
        BindPlanNodeBuilder arg(PlanNode theNode);

        @Override
        BindPlanNodeBuilder cardinality(double theCardinality);

        @Override
        BindPlanNodeBuilder cost(double theCost);
    }
}
