/*
 * Fluent builder contract for single-child plan nodes: setters for argument, cardinality and cost
 * return the builder for chaining.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

public interface UnaryPlanNodeBuilder<T extends PlanNode> extends PlanNodeBuilder<T> {
    UnaryPlanNodeBuilder<T> arg(PlanNode theArg);
    PlanNode getArg();
    UnaryPlanNodeBuilder<T> cardinality(Cardinality theCard);
    UnaryPlanNodeBuilder<T> cost(double theCost);
}
