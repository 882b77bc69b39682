/*
 * Implements the REDUCED node as a unary wrapper that changes neither the variables nor the sort
 * order of its argument and only tags itself as Reduced. New nodes come from the nested builder's
 * createNode, using the argument, cost and cardinality set on it; toBuilder seeds a fresh builder
 * with this node's values, and copy goes through the base class's copy constructor.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 *
 * Plan node to represent REDUCED query
 */
final class ReducedPlanNodeImpl extends AbstractUnaryPlanNode implements ReducedPlanNode {
	
	protected ReducedPlanNodeImpl(final PlanNode theArg, final double theCost, final Cardinality theCardinality) {
		// Every variable set is taken unchanged from the argument, since REDUCED removes at most
		// duplicate rows and never adds or drops columns.
		super(theArg, theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(),
				theArg.getObjectVars(), theArg.getContextVars(), theArg.getAssuredVars(),
				theArg.getAllVars());
	}

	protected ReducedPlanNodeImpl(final ReducedPlanNodeImpl theNode) {
		super(theNode);
	}

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Reduced;
    }

    @Override
    public String toString() {
        return "Reduced";
    }

	@Override
	public SortType getSortType() {
		return getArg().getSortType();
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof ReducedPlanNodeImpl;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ReducedPlanNodeBuilder toBuilder() {
		return new ReducedPlanNodeBuilderImpl().cost(mCost)
				.cardinality(mCardinality)
				.arg(getArg());
	}

	@Override
	public ReducedPlanNode copy() {
		return new ReducedPlanNodeImpl(this);
	}

	static final class ReducedPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<ReducedPlanNode>
		implements ReducedPlanNodeBuilder {
		@Override
	    public ReducedPlanNodeBuilder arg(final PlanNode theNode) {
	        // These casts succeed as long as the base setter returns this same builder object.
	        return (ReducedPlanNodeBuilder) super.arg(theNode);
	    }

		@Override
		public ReducedPlanNodeBuilder cardinality(final Cardinality theCardinality) {
			return (ReducedPlanNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public ReducedPlanNodeBuilder cost(final double theCost) {
			return (ReducedPlanNodeBuilder) super.cost(theCost);
		}

		@Override
	    protected ReducedPlanNode createNode() {
	        return new ReducedPlanNodeImpl(mArg, mCost, mCardinality);
	    }
	}
}
