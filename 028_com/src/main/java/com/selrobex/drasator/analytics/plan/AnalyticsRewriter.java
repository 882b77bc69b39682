/*
 * Chooses how analytics query parts are rewritten, based on the plan's root type. Update plans go
 * to the training and deletion rewriter, which may replace the variable info. Every other plan
 * goes to the scoring rewriter, and its variable info is passed on unchanged.
 */
package com.selrobex.drasator.analytics.plan;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;

/**
 * Rewriting ML-specific query components into SERVICE calls.
 */
public class AnalyticsRewriter {

	public static Pair<PlanNode, PlanVarInfo> rewrite(PlanNode node, PlanVarInfo varInfo) {
		if (node.getType() == PlanNodeType.Update) {
			ModelTrainingRewriter rewriter = new ModelTrainingRewriter(varInfo);
			PlanNode rewritten = TransformingPlanNodeVisitor.transform(node, rewriter);
			// getVarInfo is read after transform because a model deletion rewrite replaces the
			// variable info while it walks the plan.
			return Pair.create(rewritten, rewriter.getVarInfo());
		}
		else {
			return Pair.create(ModelScoringRewriter.rewrite(node), varInfo); 
		}
	}
}
