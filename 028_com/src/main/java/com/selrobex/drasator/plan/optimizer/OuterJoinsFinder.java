/*
 * Visitor that records whether a plan holds an outer join. It stops descending at an outer join,
 * walks below inner ones, and never resets the flag.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.JoinPlanNode;

final class OuterJoinsFinder extends BasePlanNodeVisitor {

    private boolean containsOuterJoins = false;

    @Override
    public void visitJoin(JoinPlanNode theNode) {
        if (theNode.isOuter()) {
            containsOuterJoins = true;
        }
        else {
            super.visitJoin(theNode);
        }
    }

    public boolean containsOuterJoins() {
        return containsOuterJoins;
    }
}
