/*
 * Declares a plan node that keeps the rows of its single input that satisfy a condition
 * expression, plus a chained builder for that condition, input, cost and cardinality.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.ValueProvider;

import java.util.Set;

public interface FilterPlanNode extends UnaryPlanNode {
	ValueProvider getCondition();

	Set<Integer> vars();

	interface FilterPlanNodeBuilder extends UnaryPlanNodeBuilder<FilterPlanNode> {
		FilterPlanNodeBuilder condition(ValueProvider theCondition);

		ValueProvider getCondition();

		FilterPlanNodeBuilder arg(PlanNode theArg);

		FilterPlanNodeBuilder cardinality(double theCardinality);

		FilterPlanNodeBuilder cost(double theCost);
	}

	FilterPlanNodeBuilder toBuilder();

	FilterPlanNode copy();
}
