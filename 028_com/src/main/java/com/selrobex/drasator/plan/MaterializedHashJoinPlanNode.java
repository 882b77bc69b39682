/*
 * Join node the builder creates for JoinType.Hash. It adds no state to JoinPlanNodeImpl and only
 * fixes the join type, label, sort order, visitor dispatch and equality class.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.ImmutableSet;

public class MaterializedHashJoinPlanNode extends JoinPlanNodeImpl {

	MaterializedHashJoinPlanNode(final PlanNode theLeft, final PlanNode theRight,
								 final Expression theFilter, final int theTheJoinKey,
								 final OuterType theOuterType, final double theCost,
								 final Cardinality theCardinality,
								 final ImmutableSet<Integer> theSubjVars,
								 final ImmutableSet<Integer> thePredVars,
								 final ImmutableSet<Integer> theObjVars,
								 final ImmutableSet<Integer> theContextVars,
								 final ImmutableSet<Integer> theAssuredVars,
								 final ImmutableSet<Integer> theAllVars) {
		super(theLeft, theRight, theFilter, theTheJoinKey, theOuterType, theCost, theCardinality,
			  theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
	}

	MaterializedHashJoinPlanNode(final MaterializedHashJoinPlanNode theNode) {
		super(theNode);
	}

	@Override
	public JoinPlanNode copy() {
		return new MaterializedHashJoinPlanNode(this);
	}

	@Override
	public JoinType getJoinType() {
		return JoinType.Hash;
	}

	@Override
	protected String getJoinTypeAsString() {
		return "MaterializedHashJoin";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SortType getSortType() {
		// Keeps the left child's sort order unless the outer type is LeftHashedOuter, which gives
		// UNSORTED; a null or None outer type keeps the left order.
		return mOuterType != OuterType.LeftHashedOuter ? getLeft().getSortType() : SortType.UNSORTED;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		// Limits equality to other MaterializedHashJoinPlanNode instances.
		return theObj instanceof MaterializedHashJoinPlanNode;
	}
}
