/*
 * Declares a binary plan node that joins two inputs and exposes its join algorithm, outer type,
 * optional condition and join key. It also declares a builder whose setters chain and whose
 * getters return the settings made so far, and toBuilder turns an existing node back into such a
 * builder.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.ValueProvider;

public interface JoinPlanNode extends BinaryPlanNode {

	/**
	 * Marks that no join key was chosen; the builder selects one when it creates the node.
	 */
	public static final int NO_JOIN_KEY = -1;
	
	interface JoinNodeBuilder extends BinaryPlanNodeBuilder<JoinPlanNode> {

		JoinNodeBuilder right(PlanNode node);

		JoinNodeBuilder left(PlanNode node);

		JoinNodeBuilder cardinality(double theCardinality);

		JoinNodeBuilder cost(double theCost);

		JoinNodeBuilder merge();

		JoinNodeBuilder hash();

		JoinNodeBuilder loop();

		JoinNodeBuilder leftOuter();

		JoinNodeBuilder condition(ValueProvider theFilter);

		JoinNodeBuilder outer(OuterType theOuterType);

		JoinNodeBuilder joinType(JoinType theJoinType);

		JoinNodeBuilder joinKey(int theKey);
		
		ValueProvider getCondition();

		boolean isOuter();

		JoinType getJoinType();

		OuterType getOuterType();

		public int getJoinKey();
	}

	JoinNodeBuilder toBuilder();

	@Override
	JoinPlanNode copy();

	int getJoinKey();

	JoinType getJoinType();

	boolean isOuter();

	OuterType getOuterType();

	ValueProvider getCondition();
}
