package com.selrobex.drasator.plan;

/**
 * Interface for all nodes which are n-ary joins (anything which derived from {@link JoinPlanNode} can't be)
 */
public interface NaryJoinPlanNode extends NaryPlanNode {

	/**
	 * Returns the key used for joining, i.e. the variable with which the inputs are joined
	 */
	int getJoinKey();

	/**
	 * Returns the type of join to perform, e.g. hash-based or merge joins
	 */
	JoinType getJoinType();

	/**
	 * Narrows the builder type so join key and join type can be chained.
	 */
	@Override
	NaryJoinPlanNodeBuilder toBuilder();

	interface NaryJoinPlanNodeBuilder extends NaryPlanNodeBuilder<NaryJoinPlanNode> {
		@Override
		NaryJoinPlanNodeBuilder children(Iterable<? extends PlanNode> theChildren);

		/**
		 * The variable on which all children are joined.
		 */
		NaryJoinPlanNodeBuilder joinKey(int theJoinKey);

		NaryJoinPlanNodeBuilder joinType(JoinType theJoinType);
	}
}
