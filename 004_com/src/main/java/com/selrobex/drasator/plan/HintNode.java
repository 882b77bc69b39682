package com.selrobex.drasator.plan;

import com.selrobex.common.util.EnhancedProperties;

/**
 * Contains {@code EnhancedProperties} for the query execution planning. Has no effect on output of other nodes.
 */
public interface HintNode extends UnaryPlanNode {

    HintNodeBuilder toBuilder();

    /**
     * Planner properties carried with the plan; they never change the node's output.
     */
    EnhancedProperties hints();

    interface HintNodeBuilder extends UnaryPlanNodeBuilder<HintNode> {

        @Override
        HintNodeBuilder arg(PlanNode theArg);

        /**
         * Replaces any hints set earlier.
         */
        HintNodeBuilder hints(EnhancedProperties theHints);
    }
}
