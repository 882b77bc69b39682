/*
 * Rewrites the plan bottom-up, swapping the operands of inner merge joins so that the operand with
 * the lower first-solution cost sits on the left. Every other node is rebuilt with only its
 * children transformed.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;

final class MergeJoinOptimize extends AbstractPlanNodeOptimizer {

	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(IndexReader theReader, PlanVarInfo theVarInfo) {
		return new Visitor();
	}

	private final class Visitor extends TransformingPlanNodeVisitor {
		@Override
		protected PlanNode transform(JoinPlanNode theNode) {
			JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
			// Children are transformed into the builder first, so the costs below are read from
			// the already optimised operands.
			binaryVisit(theNode, aBuilder);
			if ((aBuilder.getJoinType() == JoinType.Merge) && (!aBuilder.isOuter())) {
				// for merge joins put the operand with the lowest first-solution cost on the left
				double aLeftFirstSolnCost = Costs.getFirstSolutionCost(aBuilder.getLeft());
				double aRightFirstSolnCost = Costs.getFirstSolutionCost(aBuilder.getRight());
				// Example: a left cost of 5 and a right cost of 2 swap the operands, while equal
				// costs keep the order. After a swap the node is given the original join's cost.
				if (aLeftFirstSolnCost > aRightFirstSolnCost) {
					PlanNode aTmp = aBuilder.getLeft();
					aBuilder.left(aBuilder.getRight()).right(aTmp).cost(theNode.getCost());
				}
				return aBuilder.build();
			}
			else {
				return aBuilder.build();
			}
		}
	}
}
