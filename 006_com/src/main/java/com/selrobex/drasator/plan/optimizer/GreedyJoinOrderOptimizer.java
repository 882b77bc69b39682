/*
 * Builds a join tree from a list of operators by greedy pairing: each round joins every pair of
 * operators, costs each candidate, keeps the one that comes first in CostComparator's order and
 * puts it in place of its two inputs. The caller's list is changed in place until a single node
 * remains.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

final class GreedyJoinOrderOptimizer implements JoinOrderOptimizer {

    @Override
    public PlanNode optimize(List<PlanNode> theOperators, final IndexReader theReader) {
        List<JoinPlanNode> joins = Lists.newArrayList();

        Map<JoinPlanNode, Pair<PlanNode, PlanNode>> joinMap = Maps.newHashMap();

        // Each round removes two operators and adds one, so three operators take two rounds: three
        // candidate pairs first, then one.
        while (theOperators.size() > 1) {

            joins.clear();
            joinMap.clear();

            for (int i = 0; i < theOperators.size() - 1; i++) {
                for (int j = i + 1; j < theOperators.size(); j++) {
                    JoinPlanNode aJoin = OptimizerUtil.createJoin(theReader.getOrders(), theOperators.get(i), theOperators.get(j));
                    aJoin = (JoinPlanNode) Costs.assignCost(theReader, aJoin);
                    // Maps each candidate back to its inputs so that the chosen join's two
                    // operands can be removed from the list.
                    joinMap.put(aJoin, Pair.create(theOperators.get(i), theOperators.get(j)));
                    joins.add(aJoin);
                }
            }

            if (!joinMap.isEmpty()) {
                Collections.sort(joins, new CostComparator());

                JoinPlanNode aJoin = joins.get(0);

                Pair<PlanNode, PlanNode> aPair = joinMap.get(aJoin);

                theOperators.remove(aPair.first);
                theOperators.remove(aPair.second);

                theOperators.add(aJoin);
            }
        }

        // An empty input yields an empty plan node instead of failing on get(0).
        return theOperators.isEmpty() ? PlanNodes.empty() : theOperators.get(0);
    }
}
