/*
 * A logical join plan node for a grace hash join. The package-private constructor forwards
 * everything to the shared join base class and fixes the outer type to None, so this node only
 * describes inner joins. Copies are made through a private copy constructor. The node reports
 * unsorted output and its own join type, and its canEquals limits equality to other nodes of this
 * class.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.ImmutableSet;

/**
 * A logical plan node representing a grace hash join.
 */
public class GraceHashJoinPlanNode extends JoinPlanNodeImpl {

	public static final long DEFAULT_HASHTABLE_SIZE = 2000000L;

	GraceHashJoinPlanNode(PlanNode theLeft, PlanNode theRight, Expression theFilter,
	                               int theTheJoinKey, double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars,
	                               ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars,
	                               ImmutableSet<Integer> theContextVars,
	                               ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
		super(theLeft, theRight, theFilter, theTheJoinKey, OuterType.None, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars,
		      theAssuredVars, theAllVars);
	}

	private GraceHashJoinPlanNode(final GraceHashJoinPlanNode theNode) {
		super(theNode);
	}

	@Override
	public JoinPlanNode copy() {
		return new GraceHashJoinPlanNode(this);
	}

	@Override
	public JoinType getJoinType() {
		return JoinType.GraceHash;
	}

	@Override
	protected String getJoinTypeAsString() {
		return "GraceHashJoin";
	}

	@Override
	public SortType getSortType() {
		// Rows come out in no particular order, so parent nodes cannot rely on any sort order
		// coming from this join.
		return SortType.UNSORTED;
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof GraceHashJoinPlanNode;
	}
}
