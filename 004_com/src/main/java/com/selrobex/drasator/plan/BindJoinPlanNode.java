package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.ImmutableSet;

/**
 * A join that evaluates its right argument once for each solution of its left argument, with the
 * bindings of that solution (index lookups and a bound query). Its output follows the order of the left
 * argument.
 */
public class BindJoinPlanNode extends JoinPlanNodeImpl {

	BindJoinPlanNode(final PlanNode theLeft, final PlanNode theRight,
	                 final Expression theFilter, final int theJoinKey,
	                 final OuterType theOuterType, final double theCost,
	                 final Cardinality theCardinality,
	                 final ImmutableSet<Integer> theSubjVars,
	                 final ImmutableSet<Integer> thePredVars,
	                 final ImmutableSet<Integer> theObjVars,
	                 final ImmutableSet<Integer> theContextVars,
	                 final ImmutableSet<Integer> theAssuredVars,
	                 final ImmutableSet<Integer> theAllVars) {
		super(theLeft, theRight, theFilter, theJoinKey, theOuterType, theCost, theCardinality,
		      theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
	}

	private BindJoinPlanNode(final BindJoinPlanNode theNode) {
		super(theNode);
	}

	@Override
	public JoinPlanNode copy() {
		return new BindJoinPlanNode(this);
	}

	@Override
	public JoinType getJoinType() {
		return JoinType.Bind;
	}

	@Override
	protected String getJoinTypeAsString() {
		return "BindJoin";
	}

	@Override
	public SortType getSortType() {
		return getLeft().getSortType();
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof BindJoinPlanNode;
	}
}
