/*
 * Represents a loop join in a query plan. The inherited join node holds the inputs, filter, join
 * key, outer type, cost, cardinality and variable sets. This class only fixes the join type, its
 * label, sort order, visitor dispatch and which objects it may equal.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.ImmutableSet;

/**
 * <p>
 * A loop join plan node.
 * </p>
 */
public class LoopJoinPlanNode extends JoinPlanNodeImpl {

	LoopJoinPlanNode(PlanNode theLeft, PlanNode theRight, Expression theFilter,
					 int theTheJoinKey, OuterType theOuterType, double theCost, double theCardinality,
					 ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars,
					 ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars,
					 ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
		super(theLeft, theRight, theFilter, theTheJoinKey, theOuterType, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars,
			  theAssuredVars, theAllVars);
	}

	/**
	 * Copy constructor behind copy(); the superclass constructor decides which fields are carried
	 * over.
	 */
	LoopJoinPlanNode(LoopJoinPlanNode theNode) {
		super(theNode);
	}

	@Override
	public JoinPlanNode copy() {
		return new LoopJoinPlanNode(this);
	}

	@Override
	public JoinType getJoinType() {
		return JoinType.Loop;
	}

	@Override
	protected String getJoinTypeAsString() {
		return "LoopJoin";
	}

	public SortType getSortType() {
		// Takes the left input's sort order as the join's own; the right input's order plays no
		// part.
		return getLeft().getSortType();
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		// True for loop join nodes and their subclasses, not for other join types.
		return theObj instanceof LoopJoinPlanNode;
	}

}
