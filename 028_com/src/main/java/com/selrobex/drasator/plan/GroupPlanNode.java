/*
 * Describes a grouping plan node with a single input: the variable ids it groups by, and
 * aggregates keyed by the id of the variable each one produces. The builder gathers grouping
 * variables and aggregates, either in bulk or one at a time, and can be asked whether a variable
 * is already grouped or aggregated. Its overrides narrow return types so chained builder calls
 * keep the group builder type.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public interface GroupPlanNode extends UnaryPlanNode {

	ImmutableSet<Integer> getGroupVars();

	ImmutableMap<Integer, Aggregate> getAggregates();

	@Override
	GroupPlanNode copy();

	@Override
	GroupPlanNodeBuilder toBuilder();

	interface GroupPlanNodeBuilder extends UnaryPlanNodeBuilder<GroupPlanNode> {

		GroupPlanNodeBuilder by(Collection<Integer> theVars);

		GroupPlanNodeBuilder withAggregates(Map<Integer, Aggregate> theaggregates);

		GroupPlanNodeBuilder withAggregate(Integer theVar, Aggregate theaggregate);

		GroupPlanNodeBuilder addGroupBy(int theVar);

		boolean isAggregatedVar(int theVar);

		boolean isGroupedBy(int theVar);

		ImmutableSet<Integer> getGroupVars();

		ImmutableMap<Integer, Aggregate> getAggregates();

		@Override
		GroupPlanNodeBuilder arg(PlanNode theArg);

		@Override
		GroupPlanNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		GroupPlanNodeBuilder cost(double theCost);
	}
}
