/*
 * Builds a binary plan node whose duplicate flag and variable sets all come from the left input
 * alone; the right input is kept only as a child. The builder passes the inputs, cost and
 * cardinality straight to the constructor. toBuilder feeds them back, so a node can be rebuilt.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Objects;

final class MinusPlanNodeImpl extends AbstractBinaryPlanNode implements MinusPlanNode {

	MinusPlanNodeImpl(final MinusPlanNodeImpl theNode) {
		super(theNode);
	}

	MinusPlanNodeImpl(final PlanNode theLeftArg,
	                  final PlanNode theRightArg,
	                  double theCost,
	                  double theCardinality) {
		// Only the left argument's variables are exposed, so variables bound only on the right are
		// not visible above this node.
		super(theLeftArg,
		      theRightArg,
		      theLeftArg.hasDuplicates(),
		      theCost,
		      theCardinality,
		      theLeftArg.getSubjectVars(),
		      theLeftArg.getPredicateVars(),
		      theLeftArg.getObjectVars(),
		      theLeftArg.getContextVars(),
		      theLeftArg.getAssuredVars(),
		      theLeftArg.getAllVars());
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Minus;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public MinusPlanNodeBuilder toBuilder() {
		return new MinusPlanNodeBuilderImpl().left(getLeft())
		                                     .right(getRight())
		                                     .cost(mCost)
		                                     .cardinality(mCardinality);
	}

	@Override
	public MinusPlanNode copy() {
		return new MinusPlanNodeImpl(this);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof MinusPlanNodeImpl;
	}

	@Override
	public boolean equals(Object theObj) {
		// The null and identity checks return before super.equals runs, and the instanceof
		// MinusPlanNode test turns away any other binary node.
		if(theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else {
			return theObj instanceof MinusPlanNode && super.equals(theObj);
		}
	}
	
	@Override
	public int hashCode() {
		// Hashes only the node type and the two children, leaving cost and cardinality out.
		return Objects.hashCode(getType(), getLeft(), getRight());
	}

	static final class MinusPlanNodeBuilderImpl extends AbstractBinaryPlanNodeBuilder<MinusPlanNode> implements MinusPlanNodeBuilder {

		MinusPlanNodeBuilderImpl() {
		}

		@Override
		public MinusPlanNodeBuilder left(final PlanNode theLeft) {
			return (MinusPlanNodeBuilder) super.left(theLeft);
		}

		@Override
		public MinusPlanNodeBuilder right(final PlanNode theRight) {
			return (MinusPlanNodeBuilder) super.right(theRight);
		}

		@Override
		public MinusPlanNodeBuilder cardinality(final double theCardinality) {
			return (MinusPlanNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public MinusPlanNodeBuilder cost(final double theCost) {
			return (MinusPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		protected MinusPlanNode createNode() {
			// The variable sets are not computed here because the constructor takes them from the
			// left input.
			return new MinusPlanNodeImpl(mLeft, mRight, mCost, mCardinality);
		}
	}
}
