package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * Builder of a node with a left and a right argument. Setters return the builder so that calls can be
 * chained.
 */
public interface BinaryPlanNodeBuilder<T extends PlanNode> extends PlanNodeBuilder<T> {

	BinaryPlanNodeBuilder<T> left(PlanNode theLeft);

	BinaryPlanNodeBuilder<T> right(PlanNode theRight);

	PlanNode getLeft();

	PlanNode getRight();

	BinaryPlanNodeBuilder<T> cardinality(Cardinality theCardinality);

	BinaryPlanNodeBuilder<T> cost(double theCost);
}
