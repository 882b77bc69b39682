/*
 * Visitor that re-chooses the join for each outer join it transforms by handing the left, right,
 * outer type and constraint, plus the context's costs, to the join choice strategy; inner joins
 * are returned unchanged.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;

final class OuterJoinOptimize extends TransformingPlanNodeVisitor {
	private final OptimizationContext mContext;
	private final JoinChoiceStrategy mJoinChoiceStrategy;

	OuterJoinOptimize(OptimizationContext theContext, JoinChoiceStrategy theJoinChoiceStrategy) {
		mContext = theContext;
		mJoinChoiceStrategy = theJoinChoiceStrategy;
	}

	@Override
	protected PlanNode transform(JoinPlanNode theNode) {
		if (!theNode.isOuter()) {
			return theNode;
		}
		return mJoinChoiceStrategy.selectJoin(theNode.getLeft(), theNode.getRight(), theNode.getOuterType(), theNode.getConstraint(), mContext.getCosts());
	}
}
