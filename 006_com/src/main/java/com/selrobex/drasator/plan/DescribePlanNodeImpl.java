/*
 * Plan node that wraps a child plan for a DESCRIBE, holding the describe strategy and an array of
 * active graphs. The constructor copies cost, cardinality and the subject, predicate, object and
 * context variables from the argument, while the assured and full variable sets come from the
 * caller. The nested builder starts from defaults, is filled through arg, vars, using and
 * activeGraph, checks in validate that both variable sets were given, and then creates the node.
 * toBuilder seeds a builder from an existing node, and copy duplicates it through the copy
 * constructor.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.plan.describe.DefaultDescribeStrategy;
import com.selrobex.drasator.plan.describe.DescribeStrategy;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

public final class DescribePlanNodeImpl extends AbstractUnaryPlanNode implements DescribePlanNode {
	private final DescribeStrategy mDescribeStrategy;
	private final long[] mActiveGraph;
	public DescribePlanNodeImpl(final PlanNode theArg, final DescribeStrategy theDescribeStrategy, long[] theActiveGraph, final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
		super(theArg, false, theArg.getCost(), theArg.getCardinality(), theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(), theAssuredVars, theAllVars);
		mActiveGraph = theActiveGraph;
		mDescribeStrategy = theDescribeStrategy;
	}
	/**
	 * Only the array reference is copied, so the copy and the source share one active-graph array.
	 */
	protected DescribePlanNodeImpl(final DescribePlanNodeImpl theNode) {
		super(theNode);
		mDescribeStrategy = theNode.mDescribeStrategy;
		mActiveGraph = theNode.mActiveGraph;
	}
	@Override
	protected boolean canEquals(final Object obj) {
		return obj instanceof DescribePlanNodeImpl;
	}
	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Describe;
	}
	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);

	}

	@Override
	public DescribeStrategy getDescribeStrategy() {
		return mDescribeStrategy;
	}
	@Override
	public long[] getActiveGraph() {
		// Returns the internal array itself, so a caller changing its elements changes this node.
		return mActiveGraph;
	}
	@Override
	public DescribePlanNodeBuilder toBuilder() {
		return new DescribePlanNodeBuilderImpl(this);
	}
	@Override
	public PlanNode copy() {
		return new DescribePlanNodeImpl(this);
	}
	@Override
	public String toString() {
		// The text form is the strategy's alone, with nothing from the argument.
		return mDescribeStrategy.toString();
	}

	static final class DescribePlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<DescribePlanNode> implements DescribePlanNodeBuilder {
		private DescribeStrategy mDescribeStrategy = DefaultDescribeStrategy.Instance;
		private ImmutableSet<Integer> mAssured = ImmutableSet.of();
		private ImmutableSet<Integer> mAllVars = ImmutableSet.of();
		/**
		 * Defaults to a one-element array whose value depends on QUERY_ALL_CONTEXTS, read from the
		 * configuration when the builder is created.
		 */
		private long[] mActiveGraph = new long[]{DrasatorConfiguration.get().QUERY_ALL_CONTEXTS ? -2L : -1L};
		DescribePlanNodeBuilderImpl() {
			super();
		}
		private DescribePlanNodeBuilderImpl(final DescribePlanNodeImpl theDescribePlanNode) {
			super(theDescribePlanNode);
			mDescribeStrategy = theDescribePlanNode.mDescribeStrategy;
			mAssured = theDescribePlanNode.getAssuredVars();
			mAllVars = theDescribePlanNode.getAllVars();
			// The builder shares the node's active-graph array rather than copying it.
			mActiveGraph = theDescribePlanNode.mActiveGraph;
		}
		@Override
		public DescribePlanNodeBuilder activeGraph(long[] theGraphs) {
			mActiveGraph = theGraphs;
			return this;
		}

		@Override
		public DescribePlanNodeBuilder vars(int theSubj, int thePred, int theObj, int theContext) {
			// first three variables are always returned no matter what so we don't have to ask for them inputs...
			mAllVars = ImmutableSet.of(theSubj, thePred, theObj, theContext);
			// The context variable is left out of the assured set; equal indices collapse into one
			// element since these are sets.
			mAssured = ImmutableSet.of(theSubj, thePred, theObj);
			return this;
		}
		@Override
		public DescribePlanNodeBuilder using(final DescribeStrategy theDescribeStrategy) {
			// Rejects null at once, so createNode never receives a null strategy from this path.
			mDescribeStrategy = Preconditions.checkNotNull(theDescribeStrategy, "DescribeStrategy cannot be null");
			return this;
		}
		@Override
		public DescribePlanNodeBuilderImpl arg(final PlanNode theNode) {
			// Covariant overrides narrow the return type so chained calls keep this builder's
			// type.
			return (DescribePlanNodeBuilderImpl) super.arg(theNode);
		}
		@Override
		public DescribePlanNodeBuilderImpl cardinality(final double theCardinality) {
			return (DescribePlanNodeBuilderImpl) super.cardinality(theCardinality);
		}
		@Override
		public DescribePlanNodeBuilderImpl cost(final double theCost) {
			return (DescribePlanNodeBuilderImpl) super.cost(theCost);
		}
		@Override
		protected void validate() {
			super.validate();
			// Both sets start empty, so vars must be called before building.
			Preconditions.checkState(! mAllVars.isEmpty(),
			                         "Must specify variables for the projection of the describe");
			Preconditions.checkState(! mAssured.isEmpty(),
			                         "Must specify variables for the projection of the describe");
		}
		@Override
		protected DescribePlanNode createNode() {
			// The node takes its cost and cardinality from the argument as it is at this moment.
			return new DescribePlanNodeImpl(mArg, mDescribeStrategy, mActiveGraph, mAssured, mAllVars);
		}
	}
}
