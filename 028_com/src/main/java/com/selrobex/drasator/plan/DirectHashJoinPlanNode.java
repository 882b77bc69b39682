package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.ImmutableSet;

/**
 * A direct hash join node.
 */
public class DirectHashJoinPlanNode extends JoinPlanNodeImpl {
	/**
	 * Creates a direct hash join node.
	 *
	 * @param theLeft the left node
	 * @param theRight the right node
	 * @param theFilter the filter
	 * @param theTheJoinKey the join key
	 * @param theOuterType the outerness of the join
	 * @param theCost the cost estimate of the operation
	 * @param theCardinality the cardinality estimate of the operation
	 * @param theSubjVars the subject variables
	 * @param thePredVars the predicate variables
	 * @param theObjVars the object variables
	 * @param theContextVars the context variables
	 * @param theAssuredVars the assured variables
	 * @param theAllVars all the variables
	 */
	DirectHashJoinPlanNode(PlanNode theLeft, PlanNode theRight, Expression theFilter, int theTheJoinKey, OuterType theOuterType, double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
		// All join state, including the join key and outerness, is held by JoinPlanNodeImpl. This
		// class fixes only the join kind.
		super(theLeft, theRight, theFilter, theTheJoinKey, theOuterType, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
	}

	DirectHashJoinPlanNode(final DirectHashJoinPlanNode theNode) {
		super(theNode);
	}

	@Override
	public JoinPlanNode copy() {
		// Copying through this constructor keeps the subclass, so the copy still reports
		// JoinType.DirectHash.
		return new DirectHashJoinPlanNode(this);
	}

	@Override
	public JoinType getJoinType() {
		return JoinType.DirectHash;
	}

	@Override
	protected String getJoinTypeAsString() {
		// Name of this join kind, kept alongside JoinType.DirectHash.
		return "DirectHashJoin";
	}

	@Override
	public SortType getSortType() {
		// the result is in the order of the left side stream
		return getLeft().getSortType();
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		// Used by equality checks to accept only DirectHashJoinPlanNode instances.
		return theObj instanceof DirectHashJoinPlanNode;
	}
}
