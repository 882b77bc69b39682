package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.describe.DescribeStrategy;

/**
 * Describe plan node, which yields the set of triples which describe the resources returned by the plan
 * node's argument.
 *
 */
public interface DescribePlanNode extends UnaryPlanNode {

	/**
	 * Returns the underlying describe strategy to be used when evaluating this plan node
	 */
	DescribeStrategy getDescribeStrategy();
	
	/**
	 * Narrows the return type so callers get the describe builder without a cast.
	 */
	@Override
	DescribePlanNodeBuilder toBuilder();

	/**
	 * @return The var that correspond to the subject variables
	 */
	int getSubjectVar();

	/**
	 * @return The var that correspond to the predicate variables
	 */
	int getPredicateVar();

	/**
	 * @return	The variable corresponding to the object variables
	 */
	int getObjectVar();

	/**
	 * @return The variable corresponding to the context variables
	 */
	int getContextVar();
	
	/**
	 * strategy and using both set the describe strategy. In DescribePlanNodeImpl only using
	 * rejects null.
	 */
	interface DescribePlanNodeBuilder extends UnaryPlanNodeBuilder<DescribePlanNode>{
		
		/**
		 * @param theDescribeStrategy
		 * @return	{@code this}
		 */
		DescribePlanNodeBuilder strategy(final DescribeStrategy theDescribeStrategy);

		/**
		 * Sets all four output variables together. DescribePlanNodeImpl rejects any negative id
		 * when building.
		 */
		DescribePlanNodeBuilder vars(final int theSubjectVar, final int thePredicateVar, final int theObjectVar, final int theContextVar);
		/**
		 * @param theDescribeStrategy
		 * @return	{@code this}
		 */
		DescribePlanNodeBuilder using(final DescribeStrategy theDescribeStrategy);
		
		@Override
		DescribePlanNodeBuilder arg(final PlanNode theArg);

	}
}
