package com.selrobex.drasator.plan.parser;

import com.selrobex.drasator.plan.Plan;

/**
 * Invoked on the query plan before planning starts.
 */
public interface PrePlanningQueryRewriter {
    /**
     * Rewrites the given plan
     * @param plan the plan to rewrite
     * @return the rewritten plan
     */
    Plan rewrite(Plan plan);
}
