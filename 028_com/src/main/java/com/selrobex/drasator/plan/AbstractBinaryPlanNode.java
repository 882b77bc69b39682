/*
 * Adds a left and a right child to the cost, cardinality and variable sets kept by the base plan
 * node. Equality and hashing build on the base class, which compares only the node type, by also
 * comparing both children.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

public abstract class AbstractBinaryPlanNode extends AbstractPlanNode implements BinaryPlanNode {

	private final PlanNode mLeft;
	private final PlanNode mRight;

	protected AbstractBinaryPlanNode(PlanNode theLeftArg,
	                                 PlanNode theRightArg,
	                                 double theCost,
	                                 Cardinality theCardinality,
	                                 ImmutableSet<Integer> theSubjVars,
	                                 ImmutableSet<Integer> thePredVars,
	                                 ImmutableSet<Integer> theObjVars,
	                                 ImmutableSet<Integer> theContextVars,
	                                 ImmutableSet<Integer> theAssuredVars,
	                                 ImmutableSet<Integer> theAllVars) {
		super(theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
		mLeft = theLeftArg;
		mRight = theRightArg;
	}

	/**
	 * The children are shared with the source node, not copied, so both nodes point at the same
	 * subtrees.
	 */
	protected AbstractBinaryPlanNode(AbstractBinaryPlanNode thePlanNode) {
		super(thePlanNode);

		mLeft = thePlanNode.getLeft();
		mRight = thePlanNode.getRight();
	}

	@Override
	public boolean equals(Object theObj) {
		// canEquals is called on the other object with this, so each class gets its say on whether
		// the two can match. Equal nodes must have the same type and equal left and right
		// children, where two null children count as equal.
		return (theObj instanceof AbstractBinaryPlanNode) &&
		       ((AbstractBinaryPlanNode) theObj).canEquals(this) &&
		       super.equals(theObj) &&
		       Objects.equal(mLeft, ((AbstractBinaryPlanNode) theObj).mLeft) &&
		       Objects.equal(mRight, ((AbstractBinaryPlanNode) theObj).mRight);
	}

	@Override
	public int hashCode() {
		// The type hash plus both child hashes, so equal nodes always get equal hashes; a null
		// child adds 0.
		return super.hashCode() +
		       (mLeft == null ? 0 : mLeft.hashCode()) +
		       (mRight == null ? 0 : mRight.hashCode());
	}

	@Override
	public final PlanNode getLeft() {
		return mLeft;
	}

	@Override
	public final PlanNode getRight() {
		return mRight;
	}
}
