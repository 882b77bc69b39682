package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.List;

/**
 * Sort ordering for a given set of results
 */
public interface OrderPlanNode extends UnaryPlanNode, SolutionModifierPlanNode {

	/**
	 * Narrowed so copies need no cast.
	 */
	@Override
	OrderPlanNode copy();

	/**
	 * Returns the order specification, e.g. the proposed order of the results
	 */
	List<OrderBy> getOrder();

	/**
	 * Narrowed so order specs can be chained.
	 */
	@Override
	OrderPlanNodeBuilder toBuilder();

	/**
	 * Builder for creating instances of {@link OrderPlanNode}.
	 */
	interface OrderPlanNodeBuilder extends UnaryPlanNodeBuilder<OrderPlanNode> {

		/**
		 * Overridden only to return this builder type for chaining.
		 */
		@Override
		OrderPlanNodeBuilder cost(double theCost);

		/**
		 * Overridden only to return this builder type for chaining.
		 */
		@Override
		OrderPlanNodeBuilder cardinality(Cardinality theCardinality);

		/**
		 * Sets the expressions by which to order the child solutions. Each {@link OrderBy} sets whether its expression
		 * is ordered ascending or descending.
		 * @param theOrder   an array of order expressions
		 * @return this builder
		 */
		OrderPlanNodeBuilder orderBy(final OrderBy... theOrder);

		/**
		 * Sets the expressions by which to order the child solutions. Each {@link OrderBy} sets whether its expression
		 * is ordered ascending or descending.
		 * @param theOrder   a list of order expressions
		 * @return this builder
		 */
		OrderPlanNodeBuilder orderBy(final List<OrderBy> theOrder);

		/**
		 * Sets the input whose solutions are sorted. Overridden so chaining keeps this builder
		 * type.
		 */
		@Override
		OrderPlanNodeBuilder arg(PlanNode theNode);
	}
}
