package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.JoinPlanNode;

/**
 * Finds and keeps track of outer joins
 */
final class OuterJoinsFinder  extends BasePlanNodeVisitor {
	/**
	 * Never reset, so an instance keeps reporting true after any visited plan had an outer join.
	 */
	private boolean containsOuterJoins = false;
	
	@Override
	public void visit(final JoinPlanNode theNode) {
		// Once an outer join is found, its subtree is not visited; only the flag matters.
		if (theNode.isOuter()) {
			containsOuterJoins = true;
		}
		else {
			super.visit(theNode);
		}
	}
	
	/**
	 * Returns whether or not the plan has outer joins.
	 *
	 * @return whether or not the plan has outer joins.
	 */
	public boolean containsOuterJoins() {
		return containsOuterJoins;
	}
}
