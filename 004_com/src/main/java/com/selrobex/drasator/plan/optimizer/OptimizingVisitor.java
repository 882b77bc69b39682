package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.update.ModifyPlanNode;

/**
 * A PlanNodeVisitor that does recursive transformation
 * and cache reuse of child nodes.
 */
public abstract class OptimizingVisitor extends TransformingPlanNodeVisitor {

	/**
	 * By default every cache hit is reused. Subclasses replace this field.
	 */
	protected ReuseDecisionFunction mReuseFunction = ReuseDecisionFunctions.ALWAYS_REUSE;

	/**
	 * Gets the ReuseDecisionFunction used to decide if a plan subtree
	 * cache hit can be reused.
	 */
	protected ReuseDecisionFunction getReuseDecisionFunction() {
		return mReuseFunction;
	}

	/**
	 * Indicates if updated variables are being tracked.
	 */
	protected boolean updatedVars() {
		// Subclasses that track updated variables override this to return true.
		return false;
	}

	/**
	 * Final: the WHERE part of a modify node is handed back as is, and subclasses cannot change
	 * this.
	 */
	@Override
	protected final PlanNode transformWhere(ModifyPlanNode theNode) {
		return theNode.getWhere();
	}
	
	/**
	 * The path of a path node is returned untransformed.
	 */
	@Override
	protected PlanNode pathVisit(PathPlanNode theOldNode, PathPlanNode.PathPlanNodeBuilder theBuilder) {
		return theOldNode.getPath();
	}
}
