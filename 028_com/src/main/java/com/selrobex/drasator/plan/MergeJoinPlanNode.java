/*
 * Join node the builder creates for JoinType.Merge. It adds no state and differs from the base
 * only in join type, label, sort order, visitor dispatch and equality class.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.ImmutableSet;

public class MergeJoinPlanNode extends JoinPlanNodeImpl {

	MergeJoinPlanNode(final PlanNode theLeft, final PlanNode theRight,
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

	/**
	 * Private, so copies are made only through copy().
	 */
	private MergeJoinPlanNode(final MergeJoinPlanNode theNode) {
		super(theNode);
	}

	@Override
	public JoinPlanNode copy() {
		return new MergeJoinPlanNode(this);
	}

	@Override
	public JoinType getJoinType() {
		return JoinType.Merge;
	}

	@Override
	protected String getJoinTypeAsString() {
		return "MergeJoin";

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SortType getSortType() {
		// Reports the output as sorted on the join key whatever the outer type; for example, key 3
		// gives SortType.by(3).
		return SortType.by(mJoinKey);
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		// Limits equality to other MergeJoinPlanNode instances.
		return theObj instanceof MergeJoinPlanNode;
	}
}
