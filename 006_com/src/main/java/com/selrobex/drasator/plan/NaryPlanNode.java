package com.selrobex.drasator.plan;

public interface NaryPlanNode extends PlanNode {
	
	/**
	 * The n-ary join builder reorders the array it is given when it builds.
	 */
	interface NaryPlanNodeBuilder<T extends NaryPlanNode> extends PlanNodeBuilder<T> {
		NaryPlanNodeBuilder<T> children(PlanNode... thePlanNodes);
	}

	/**
	 * Return the child nodes. It is dangerous to modify the children nodes in anyway.
	 *
	 * @return  An array of children nodes
	 */
	PlanNode[] getChildNodes();

	NaryPlanNodeBuilder<? extends NaryPlanNode> toBuilder();


}
