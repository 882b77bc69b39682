package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * <p>Maintains a cardinality and a cost for the current plan node, and
 * provides a simple functional builder interface.</p>
 *
 *
 */
public interface PlanNodeBuilder<T extends PlanNode> {

	/**
	 * Setters return the builder so calls can be chained. Implementations narrow the return type.
	 */
	PlanNodeBuilder<T> cost(double theCost);

	PlanNodeBuilder<T> cardinality(Cardinality theCardinality);

	Cardinality getCardinality();

	double getCost();

	SortType getSortType();

	T build();
}
