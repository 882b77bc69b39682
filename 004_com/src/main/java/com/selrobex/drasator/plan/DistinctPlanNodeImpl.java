/*
 * A plan node that marks its child's rows as deduplicated: it reports no duplicates, takes cost
 * and cardinality as given, and copies the child's variable sets and sort order. toBuilder
 * rebuilds from cost, cardinality and child, and the nested builder's createNode turns those three
 * into a fresh node.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

final class DistinctPlanNodeImpl extends AbstractUnaryPlanNode implements DistinctPlanNode {

	protected DistinctPlanNodeImpl(final PlanNode theArg, final double theCost, final Cardinality theCardinality) {
		// The duplicates flag is false whatever the child reports; every variable set passes
		// through from the child unchanged.
		super(theArg,
		      false,
		      theCost,
		      theCardinality,
		      theArg.getSubjectVars(),
		      theArg.getPredicateVars(),
		      theArg.getObjectVars(),
		      theArg.getContextVars(),
		      theArg.getAssuredVars(),
		      theArg.getAllVars());
	}

	protected DistinctPlanNodeImpl(final DistinctPlanNodeImpl theNode) {
		super(theNode);
	}

	public PlanNodeType getType() {
		return PlanNodeType.Distinct;
	}

	@Override
	public String toString() {
		return "Distinct";
	}

	@Override
	public SortType getSortType() {
		// The sort order is read from the child at each call rather than stored.
		return getArg().getSortType();
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof DistinctPlanNodeImpl;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public DistinctPlanNodeBuilder toBuilder() {
		return new DistinctPlanNodeBuilderImpl().cost(mCost)
		                                        .cardinality(mCardinality)
		                                        .arg(getArg());
	}

	@Override
	public DistinctPlanNode copy() {
		return new DistinctPlanNodeImpl(this);
	}

	static final class DistinctPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<DistinctPlanNode> implements
			DistinctPlanNodeBuilder {

		@Override
		public DistinctPlanNodeBuilder arg(final PlanNode theNode) {
			return (DistinctPlanNodeBuilder) super.arg(theNode);
		}

		@Override
		public DistinctPlanNodeBuilder cardinality(final Cardinality theCardinality) {
			return (DistinctPlanNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public DistinctPlanNodeBuilder cost(final double theCost) {
			return (DistinctPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		protected DistinctPlanNode createNode() {
			return new DistinctPlanNodeImpl(mArg, mCost, mCardinality);
		}
	}
}
