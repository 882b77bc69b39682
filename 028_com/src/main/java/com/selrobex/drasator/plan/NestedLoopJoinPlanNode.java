/*
 * Nested-loop variant of the binary join node: it hands every field to the shared join
 * implementation and itself fixes only the join type, its display name, the reported sort order,
 * visitor dispatch and the class used in equality.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.ImmutableSet;

/**
 * Plan node for a nested-loop join between the left and the right subexpressions
 */
public class NestedLoopJoinPlanNode extends JoinPlanNodeImpl {

	NestedLoopJoinPlanNode(PlanNode theLeft, PlanNode theRight, Expression theFilter, int theTheJoinKey, OuterType theOuterType, double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
		super(theLeft, theRight, theFilter, theTheJoinKey, theOuterType, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
	}

	NestedLoopJoinPlanNode(NestedLoopJoinPlanNode theNode) {
		super(theNode);
	}

	@Override
	public JoinPlanNode copy() {
		return new NestedLoopJoinPlanNode(this);
	}

	@Override
	public JoinType getJoinType() {
		return JoinType.NestedLoop;
	}

	@Override
	protected String getJoinTypeAsString() {
		return "NestedLoopJoin";
	}

	@Override
	public SortType getSortType() {
		// Reports the left input's sort order as its own rather than an order by the join key.
		return getLeft().getSortType();
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		// Accepts only NestedLoopJoinPlanNode instances, including subclasses, as candidates for
		// equality.
		return theObj instanceof NestedLoopJoinPlanNode;
	}

}
