package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanNode;

import java.util.Set;

/**
 * Selector of a sub-scope for a given query plan
 *
 */
interface SubScopeSelector {

    /**
     * Select the best sub-scope of PlanNode nodes
     */
    Set<PlanNode> select(Iterable<? extends PlanNode> theNodes);
}
