/*
 * A plan node that wraps one child and carries a describe strategy plus four variable ids for the
 * subject, predicate, object and context of the describe output. The node's cost, cardinality and
 * per-position variable sets come from the child. Its assured and all-variable sets both come from
 * the builder, which passes the set of the four variables for each. Nodes are made through the
 * nested builder: validate demands all four variables, and createNode builds the node. toBuilder
 * seeds a builder from an existing node, and copy duplicates fields with the copy constructor,
 * sharing the same strategy instance.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.describe.DefaultDescribeStrategy;
import com.selrobex.drasator.plan.describe.DescribeStrategy;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;

public final class DescribePlanNodeImpl extends AbstractUnaryPlanNode implements DescribePlanNode {

	private final DescribeStrategy mDescribeStrategy;

	private final int mSubjectVar;

	private final int mPredicateVar;

	private final int mObjectVar;

	private final int mContextVar;

	private DescribePlanNodeImpl(PlanNode theArg, DescribeStrategy theDescribeStrategy, int theSubjectVar, int thePredicateVar, int theObjectVar, int theContextVar, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
		// The node never reports duplicates, and its cost and cardinality are exactly the child's.
		super(theArg, false, theArg.getCost(), theArg.getCardinality(), theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(), theAssuredVars, theAllVars);

		mDescribeStrategy = theDescribeStrategy;
		mSubjectVar = theSubjectVar;
		mPredicateVar = thePredicateVar;
		mObjectVar = theObjectVar;
		mContextVar = theContextVar;
	}

	private DescribePlanNodeImpl(DescribePlanNodeImpl theNode) {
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
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof DescribePlanNodeImpl;
	}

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
		// The private builder constructor carries over only the strategy and the parent builder's
		// state, so vars must be set here too. Without that call, validate would find -1 and
		// reject the rebuilt node.
		return new DescribePlanNodeBuilderImpl(this).strategy(mDescribeStrategy)
		                                            .vars(mSubjectVar, mPredicateVar, mObjectVar, mContextVar);
	}

	@Override
	public PlanNode copy() {
		return new DescribePlanNodeImpl(this);
	}

	@Override
	public boolean equals(final Object theO) {
		if (this == theO) {
			return true;
		}
		// Comparing exact classes instead of using instanceof keeps equals symmetric; super.equals
		// then checks the shared node state before the describe fields are compared.
		if (theO == null || getClass() != theO.getClass()) {
			return false;
		}
		if (!super.equals(theO)) {
			return false;
		}
		final DescribePlanNodeImpl that = (DescribePlanNodeImpl) theO;
		return mSubjectVar == that.mSubjectVar &&
		       mPredicateVar == that.mPredicateVar &&
		       mObjectVar == that.mObjectVar &&
		       mContextVar == that.mContextVar &&
		       Objects.equals(mDescribeStrategy, that.mDescribeStrategy);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal nodes get equal hashes.
		return Objects.hash(super.hashCode(), mDescribeStrategy, mSubjectVar, mPredicateVar, mObjectVar, mContextVar);
	}

	@Override
	public String toString() {
		return mDescribeStrategy.toString();
	}

	static final class DescribePlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<DescribePlanNode> implements DescribePlanNodeBuilder {

		/**
		 * Used when neither strategy nor using is called.
		 */
		private DescribeStrategy mDescribeStrategy = new DefaultDescribeStrategy();

		/**
		 * -1 means the variable is not yet set, and validate rejects it; the other three variable
		 * fields follow the same rule.
		 */
		private int mSubjectVar = -1;

		private int mPredicateVar = -1;

		private int mObjectVar = -1;

		private int mContextVar = -1;

		DescribePlanNodeBuilderImpl() {

		}

		private DescribePlanNodeBuilderImpl(DescribePlanNodeImpl theDescribePlanNode) {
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

		@Override
		public DescribePlanNodeBuilder using(final DescribeStrategy theDescribeStrategy) {
			// Guava's checkNotNull throws NullPointerException with this message when given null.
			mDescribeStrategy = Preconditions.checkNotNull(theDescribeStrategy, "DescribeStrategy cannot be null");
			return this;
		}

		@Override
		public DescribePlanNodeBuilderImpl arg(final PlanNode theNode) {
			return (DescribePlanNodeBuilderImpl) super.arg(theNode);
		}

		@Override
		public DescribePlanNodeBuilderImpl cardinality(final Cardinality theCardinality) {
			return (DescribePlanNodeBuilderImpl) super.cardinality(theCardinality);
		}

		@Override
		public DescribePlanNodeBuilderImpl cost(final double theCost) {
			return (DescribePlanNodeBuilderImpl) super.cost(theCost);
		}

		protected void validate() {
			super.validate();
			// Every variable must be zero or more; for example vars(0, 1, 2, -1) fails here with
			// IllegalStateException.
			Preconditions.checkState(mSubjectVar >= 0 &&
			                         mPredicateVar >= 0 &&
			                         mObjectVar >= 0 &&
			                         mContextVar >= 0, "Must specify variables for the projection of the describe");
		}

		@Override
		protected DescribePlanNode createNode() {
			// ImmutableSet drops duplicates, so vars(3, 3, 4, 5) yields the set {3, 4, 5}. The
			// same set serves as both the assured and the all-variable set.
			final ImmutableSet<Integer> aVars = ImmutableSet.of(mSubjectVar, mPredicateVar, mObjectVar, mContextVar);
			return new DescribePlanNodeImpl(mArg,
			                                mDescribeStrategy,
			                                mSubjectVar, mPredicateVar, mObjectVar, mContextVar,
			                                aVars,
			                                aVars);
		}
	}
}
