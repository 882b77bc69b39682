/*
 * Builds and holds the plan node for a describe query: a unary node over one argument, plus a
 * describe strategy and four variable ids for subject, predicate, object and context. Nodes come
 * from DescribePlanNodeBuilderImpl, whose validate must pass before createNode runs. toBuilder
 * turns a node back into a builder with the same strategy and variables. The node reuses its
 * argument's cost, cardinality and per-position variable sets, while its assured set and its set
 * of all variables are the four projection ids.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.describe.DefaultDescribeStrategy;
import com.selrobex.drasator.plan.describe.DescribeStrategy;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;

public final class DescribePlanNodeImpl extends AbstractUnaryPlanNode implements DescribePlanNode {

	/**
	 * The strategy used to determine which statements to return for a given describe query.
	 */
	private final DescribeStrategy mDescribeStrategy;
	private final int mSubjectVar;
	private final int mPredicateVar;
	private final int mObjectVar;
	private final int mContextVar;

	/**
	 * createNode passes no cost or cardinality, so both always come from theArg here, as do the
	 * subject, predicate, object and context variable sets.
	 */
	private DescribePlanNodeImpl(final PlanNode theArg, final DescribeStrategy theDescribeStrategy,
								 final int theSubjectVar, final int thePredicateVar, final int theObjectVar, final int theContextVar,
								 ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
		super(theArg, theArg.getCost(), theArg.getCardinality(), theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(),
		      theArg.getContextVars(), theAssuredVars, theAllVars);
		mDescribeStrategy = theDescribeStrategy;
		mSubjectVar = theSubjectVar;
		mPredicateVar = thePredicateVar;
		mObjectVar = theObjectVar;
		mContextVar = theContextVar;
	}

	/**
	 * Copy constructor used by copy(); the strategy reference is shared with the source node, not
	 * cloned.
	 */
	private DescribePlanNodeImpl(final DescribePlanNodeImpl theNode) {
		super(theNode);
		mDescribeStrategy = theNode.mDescribeStrategy;
		mSubjectVar = theNode.mSubjectVar;
		mPredicateVar = theNode.mPredicateVar;
		mObjectVar = theNode.mObjectVar;
		mContextVar = theNode.mContextVar;
	}

	@Override
	public int getSubjectVar() {
		return mSubjectVar;
	}

	@Override
	public int getPredicateVar() {
		return mPredicateVar;
	}

	@Override
	public int getObjectVar() {
		return mObjectVar;
	}

	@Override
	public int getContextVar() {
		return mContextVar;
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof DescribePlanNodeImpl;
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Describe;
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public DescribeStrategy getDescribeStrategy() {
		return mDescribeStrategy;
	}

	@Override
	public DescribePlanNodeBuilder toBuilder() {
		// The builder's constructor copies only the strategy, and its variable fields start unset,
		// so the four variables must be set again here to keep them.
		return new DescribePlanNodeBuilderImpl(this)
				           .strategy(mDescribeStrategy)
				           .vars(mSubjectVar, mPredicateVar, mObjectVar, mContextVar);
	}

	@Override
	public PlanNode copy() {
		return new DescribePlanNodeImpl(this);
	}

	/**
	 * Two describe nodes are equal only if they have the same class, pass the inherited equality
	 * check, and match on all four variable ids and an equal strategy; hashCode mixes the same
	 * parts so that equal nodes hash alike.
	 */
	@Override
	public boolean equals(final Object atheO) {
		if (this == atheO) {
			return true;
		}
		if (atheO == null || getClass() != atheO.getClass()) {
			return false;
		}
		if (!super.equals(atheO)) {
			return false;
		}
		final DescribePlanNodeImpl athat = (DescribePlanNodeImpl) atheO;
		return mSubjectVar == athat.mSubjectVar &&
			   mPredicateVar == athat.mPredicateVar &&
			   mObjectVar == athat.mObjectVar &&
			   mContextVar == athat.mContextVar &&
		        Objects.equals(mDescribeStrategy, athat.mDescribeStrategy);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), mDescribeStrategy, mSubjectVar, mPredicateVar, mObjectVar, mContextVar);
	}

	@Override
	public String toString() {
		return mDescribeStrategy.toString();
	}

	/**
	 * Builder for describe nodes; its fields hold the strategy and the projection variables until
	 * createNode copies them into a new node.
	 */
	static final class DescribePlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<DescribePlanNode>
												   implements DescribePlanNodeBuilder {
		
		/**
		 * The default strategy is used when neither strategy nor using is called; the -1 markers
		 * stay until vars replaces them.
		 */
		private DescribeStrategy mDescribeStrategy = new DefaultDescribeStrategy();
		private int mSubjectVar = -1;
		private int mPredicateVar = -1;
		private int mObjectVar = -1;
		private int mContextVar = -1;

		DescribePlanNodeBuilderImpl() {
		}

		private DescribePlanNodeBuilderImpl(final DescribePlanNodeImpl theDescribePlanNode) {
			super(theDescribePlanNode);
			mDescribeStrategy = theDescribePlanNode.mDescribeStrategy;
		}

		@Override
		public DescribePlanNodeBuilder strategy(final DescribeStrategy theDescribeStrategy) {			
			mDescribeStrategy = theDescribeStrategy;
			return this;
		}

		@Override
		public DescribePlanNodeBuilder vars(final int theSubj, final int thePred, final int theObj, final int theContext) {
			mSubjectVar = theSubj;
			mPredicateVar = thePred;
			mObjectVar = theObj;
			mContextVar = theContext;
			return this;
		}

		/**
		 * Has the same effect as strategy, except that a null argument fails here with a
		 * NullPointerException carrying the given message.
		 */
		@Override
		public DescribePlanNodeBuilder using(final DescribeStrategy theDescribeStrategy) {
			mDescribeStrategy = Preconditions.checkNotNull(theDescribeStrategy, "DescribeStrategy cannot be null");
			return this;
		}

		/**
		 * These three setter overrides cast the inherited setter's result, so chained calls keep
		 * the describe builder's type.
		 */
		@Override
		public DescribePlanNodeBuilderImpl arg(final PlanNode theNode) {
			return (DescribePlanNodeBuilderImpl) super.arg(theNode);
		}

		@Override
		public DescribePlanNodeBuilderImpl cardinality(Cardinality theCardinality) {
			return (DescribePlanNodeBuilderImpl) super.cardinality(theCardinality);
		}

		@Override
		public DescribePlanNodeBuilderImpl cost(double theCost) {
			return (DescribePlanNodeBuilderImpl) super.cost(theCost);
		}

		@Override
		protected void validate() {
			super.validate();

			// The variable fields start at -1, so this rejects a build where vars was not called or got negative ids.
			Preconditions.checkState(mSubjectVar >= 0 && mPredicateVar >= 0 && mObjectVar >= 0 && mContextVar >= 0, "Must specify variables for the projection of the describe");
		}

		@Override
		protected DescribePlanNode createNode() {
			// The four ids serve as both the assured set and the full variable set; a repeated id
			// appears once, so vars(0, 1, 0, 3) gives the set {0, 1, 3}.
			final ImmutableSet<Integer> aVars = ImmutableSet.of(mSubjectVar, mPredicateVar, mObjectVar, mContextVar);
			return new DescribePlanNodeImpl(mArg, mDescribeStrategy, mSubjectVar, mPredicateVar, mObjectVar, mContextVar, aVars, aVars);
		}
	}
}
