/*
 * Represents the distinct step as a unary node whose variable sets and sort order are those of its
 * argument, while cost and cardinality are supplied separately. DistinctPlanNodeBuilderImpl
 * collects the argument, cost and cardinality, and createNode passes them to the constructor.
 * toBuilder refills a fresh builder with this node's values, and copy goes through the copy
 * constructor.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

final class DistinctPlanNodeImpl extends AbstractUnaryPlanNode implements DistinctPlanNode {

	protected DistinctPlanNodeImpl(final PlanNode theArg, final double theCost, final Cardinality theCardinality) {
		super(theArg, theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(),
		      theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());
	}

	protected DistinctPlanNodeImpl(DistinctPlanNodeImpl theNode) {
		super(theNode);
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Distinct;
	}

	@Override
	public String toString() {
		return "Distinct";
	}

	@Override
	public SortType getSortType() {
		return getArg().getSortType();
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof DistinctPlanNodeImpl;
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * Starts from an empty builder rather than one seeded from this node, so cost, cardinality and
	 * argument are each set explicitly; a later arg call on the returned builder replaces the
	 * argument while keeping the cost and cardinality.
	 */
	@Override
	public DistinctPlanNodeBuilder toBuilder() {
		return new DistinctPlanNodeBuilderImpl()
					.cost(mCost)
					.cardinality(mCardinality)
					.arg(getArg());
	}

	@Override
	public DistinctPlanNode copy() {
		return new DistinctPlanNodeImpl(this);
	}

	static final class DistinctPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<DistinctPlanNode> implements DistinctPlanNodeBuilder{

		@Override
		public DistinctPlanNodeBuilder arg(final PlanNode theNode) {
			return (DistinctPlanNodeBuilder) super.arg(theNode);
		}

		@Override
		public DistinctPlanNodeBuilder cardinality(Cardinality theCardinality) {
			return (DistinctPlanNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public DistinctPlanNodeBuilder cost(double theCost) {
			return (DistinctPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		protected DistinctPlanNode createNode() {
			return new DistinctPlanNodeImpl(mArg, mCost, mCardinality);
		}
	}
}
