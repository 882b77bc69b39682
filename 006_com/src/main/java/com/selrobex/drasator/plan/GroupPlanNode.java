/*
 * Declares a plan node that groups its input's rows by an ordered list of variables and computes
 * aggregates, plus a chained builder for the group variables, aggregates, input, cost and
 * cardinality.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public interface GroupPlanNode extends UnaryPlanNode {
	ImmutableList<Integer> getGroupVars();

	/**
	 * Keys are the variable ids that the aggregate results are bound to.
	 */
	ImmutableMap<Integer, Aggregate<?>> getAggregates();

	GroupPlanNode copy();

	GroupPlanNodeBuilder toBuilder();

	interface GroupPlanNodeBuilder extends UnaryPlanNodeBuilder<GroupPlanNode> {
		GroupPlanNodeBuilder by(Iterable<Integer> theGroupVars);

		GroupPlanNodeBuilder withAggregates(Map<Integer, Aggregate<?>> theAggregates);

		ImmutableList<Integer> getGroupVars();

		ImmutableMap<Integer, Aggregate<?>> getAggregates();

		GroupPlanNodeBuilder arg(PlanNode theArg);

		GroupPlanNodeBuilder cardinality(double theCardinality);

		GroupPlanNodeBuilder cost(double theCost);
	}
}
