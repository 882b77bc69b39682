package com.selrobex.drasator.plan;

/**
 * A join node that takes its relation from a set of PlanNodes rather than just two.
 */
public interface NaryJoinPlanNode extends NaryPlanNode {
	/**
	 * In the shown implementation, joinType accepts only Merge and rejects every other type.
	 */
	interface NaryJoinPlanNodeBuilder extends NaryPlanNodeBuilder<NaryJoinPlanNode> {
		NaryJoinPlanNodeBuilder children(PlanNode... thePlanNodes);
		NaryJoinPlanNodeBuilder joinKey(int theJoinKey);
		NaryJoinPlanNodeBuilder joinType(JoinType theJoinType);
	}

	/**
	 * The single variable on which all children are joined. It is also the order of the output.
	 */
	int getJoinKey();

	JoinType getJoinType();

	/**
	 * Creates a builder that will build an {@link com.selrobex.drasator.plan.NaryJoinPlanNode}. A shallow copy of all the children, as well as a
	 * copy of the join key, are done. The pointers to the children nodes must <b>not</b> be modified. Changing the pointers will
	 * result in undefined behaviour.
	 *
	 * @return  A builder object that builds
	 */
	NaryJoinPlanNodeBuilder toBuilder();
}
