/*
 * Supplies BGPIndexOptimizer with the plan nodes to replace, grouped by the index signature each
 * should use.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.index.Signature;

import java.util.Map;
import java.util.Set;

interface BGPIndexStrategy {
    Map<Signature,Set<NormalizedPlanNode>> getReplacementMap(PlanNode thePlanNode);
}
