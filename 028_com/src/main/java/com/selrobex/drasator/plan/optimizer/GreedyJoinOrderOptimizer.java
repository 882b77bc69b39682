package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A simple greedy join-order planner.  It looks for the cheapest join between any pair of operators, replaces these two operators with a join and
 * repeats the procedure until there is only one operator left.
 */
final class GreedyJoinOrderOptimizer implements JoinOrderOptimizer {

	@Override
	public PlanNode optimize(final List<PlanNode> theOperators, final JoinChoiceStrategy theStrategy, final OptimizationContext theContext) {
		List<PlanNode> joins = Lists.newArrayList();
		Map<PlanNode, Pair<PlanNode, PlanNode>> joinMap = Maps.newHashMap();

		// Each round joins exactly one pair, so the list shrinks by one. n operators take n-1
		// rounds, and each round builds and costs n(n-1)/2 candidate joins. The caller's list is
		// modified in place.
		while (theOperators.size() > 1) {
			joins.clear();
			joinMap.clear();
			// determine potential joins
			for (int i = 0; i < theOperators.size() - 1; i++) {
				for (int j = i + 1; j < theOperators.size(); j++) {
					// the strategy picks the cheapest join of the pair and costs it
					PlanNode aJoin = theStrategy.selectJoin(theOperators.get(i), theOperators.get(j), OuterType.None, null, theContext.getCosts());
					joinMap.put(aJoin, Pair.create(theOperators.get(i), theOperators.get(j)));
					joins.add(aJoin);
				}
			}

			if (!joinMap.isEmpty()) {
				// determine join to execute by looking at the costs
				Collections.sort(joins, new CostComparator());

				// replace the two elements to be joined with the join itself
				PlanNode aJoin = joins.get(0);
				Pair<PlanNode, PlanNode> aPair = joinMap.get(aJoin);
				// Removal uses equals and drops the first matching element. The new join goes to
				// the end of the list.
				theOperators.remove(aPair.first);
				theOperators.remove(aPair.second);
				theOperators.add(aJoin);
			}
		}

		// An empty input gives an empty plan. A single operator is returned without any join.
		return theOperators.isEmpty() ? PlanNodes.empty() : theOperators.get(0);
	}
}
