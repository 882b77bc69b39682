/*
 * Runs ModelTrainingRewriter over update plans before planning and rebuilds the plan from the
 * rewritten node. Any other plan type is returned unchanged.
 */
package com.selrobex.drasator.analytics.plan;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.parser.PrePlanningQueryRewriter;

public class AnalyticsRewriter implements PrePlanningQueryRewriter {

    @Override
    public Plan rewrite(Plan thePlan) {

        if (thePlan.getNode().getType() == PlanNodeType.Update) {

            ModelTrainingRewriter rewriter = new ModelTrainingRewriter(thePlan.getVarInfo());

            PlanNode rewritten = TransformingPlanNodeVisitor.transform(thePlan.getNode(), rewriter);

            // Variable info is read from the rewriter after the transform, because a
            // model-deletion rewrite replaces it.
            return Plan.create(rewritten, thePlan.getQueryDataset(), rewriter.getVarInfo());
        }
        else {
            return thePlan;
        }
    }
}
