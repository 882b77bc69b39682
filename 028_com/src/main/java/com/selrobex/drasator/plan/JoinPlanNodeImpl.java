/*
 * Holds the shared state and behaviour of join plan nodes, plus the builder that creates them.
 * JoinNodeBuilderImpl records children, constraint, key, join type, outer type, cost and
 * cardinality. Its createNode merges the children's variable sets and picks one concrete subclass
 * by join type, whose constructor hands everything up to JoinPlanNodeImpl. toBuilder feeds a
 * node's values back into a new builder, so a node can be rebuilt with changes.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.util.Arrays;

/**
 * Common base for join nodes; a join key of -1 means no key, and a null or None outer type means
 * an inner join.
 */
abstract class JoinPlanNodeImpl extends AbstractBinaryPlanNode implements JoinPlanNode {

	final OuterType mOuterType;

	protected final Expression mFilter;

	final int mJoinKey;

	JoinPlanNodeImpl(final PlanNode theLeft, final PlanNode  theRight,
					 final Expression theFilter, final int theTheJoinKey,
					 final OuterType theOuterType,
					 final double theCost,
					 final Cardinality theCardinality,
					 final ImmutableSet<Integer> theSubjVars,
					 final ImmutableSet<Integer> thePredVars,
					 final ImmutableSet<Integer> theObjVars,
					 final ImmutableSet<Integer> theContextVars,
					 final ImmutableSet<Integer> theAssuredVars,
					 final ImmutableSet<Integer> theAllVars) {
		// When a filter is present, the all-variables set is first combined with it by
		// PlanUtil.getAllVariables; without one, the given set is passed up as is.
		super(theLeft,
			  theRight,
			  theCost,
			  theCardinality,
			  theSubjVars,
			  thePredVars,
			  theObjVars,
			  theContextVars,
			  theAssuredVars,
			  theFilter != null ? PlanUtil.getAllVariables(theAllVars, theFilter) : theAllVars);
		mFilter = theFilter;
		mJoinKey = theTheJoinKey;
		mOuterType = theOuterType;
	}

	/**
	 * Copy constructor behind the subclasses' copy(); the filter goes through Copyables.copy,
	 * while the outer type and join key are assigned directly.
	 */
	JoinPlanNodeImpl(final JoinPlanNodeImpl theNode) {
		super(theNode);
		mOuterType = theNode.mOuterType;
		mFilter = Copyables.copy(theNode.mFilter);
		mJoinKey = theNode.mJoinKey;
	}

	@Override
	public JoinNodeBuilder toBuilder() {
		// Because createNode picks the class from the join type, a builder made here builds the
		// same subclass unless the join type is changed. The children are passed as they are; only
		// the constraint goes through Copyables.copy.
		return new JoinNodeBuilderImpl()
					 .left(getLeft())
					 .right(getRight())
					 .constraint(Copyables.copy(getConstraint()))
					 .joinKey(getJoinKey())
					 .joinType(getJoinType())
					 .outer(getOuterType())
					 .cost(getCost())
					 .cardinality(getCardinality());
	}

	@Override
	public final PlanNodeType getType() {
		return PlanNodeType.Join;
	}

	/**
	 * Return the type of Join as a string.  Used for debugging/writing a String representation
	 * of this PlanNode
	 */
	protected String getJoinTypeAsString() {
		// Default label such as NestedLoopJoin, built from the enum name; the hash and merge
		// subclasses override it.
		return getJoinType().toString() + "Join";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract SortType getSortType();

	@Override
	public String toString() {
		// Example: key 3, no outer type and no filter prints as MergeJoin(key=3 card=<cardinality>
		// cost=<cost>); key -1 drops the key part.
		final String aType = getJoinTypeAsString();
		return aType + "("
			   + (mJoinKey == -1 ? "" : ("key=" + mJoinKey + " ")) +
			   "card=" + getCardinality() +
			   " cost=" + getCost() +
			   (isOuter() ? (" " + mOuterType.toString()) : "") +
			   (mFilter != null ? " " + mFilter : "") + ")";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Children are combined in order, so swapping left and right changes the hash.
		final HashCode aChildrenHash = Hashing.combineOrdered(Arrays.asList(HashCode.fromInt(getLeft().hashCode()), HashCode.fromInt(getRight().hashCode())));
		// Node type, join type, child hash and key are mixed without regard to order; the filter
		// and outer type are not hashed.
		return Hashing.combineUnordered(Arrays.asList(HashCode.fromInt(getType().hashCode()),
													  HashCode.fromInt(getJoinType().hashCode()), //also take the join type into account
													  aChildrenHash,
													  HashCode.fromInt(mJoinKey))).asInt();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object theObj) {
		// The cast is reached only after the parent equals has accepted theObj; join type, outer
		// type, filter and key must then all match.
		if (super.equals(theObj)) {
			final JoinPlanNodeImpl aNode = (JoinPlanNodeImpl) theObj;
			return getJoinType() == aNode.getJoinType() &&
				   mOuterType == aNode.mOuterType &&
				   Objects.equal(mFilter, aNode.mFilter) &&
				   Objects.equal(mJoinKey, aNode.mJoinKey);
		}
		return false;
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public int getJoinKey() {
		return mJoinKey;
	}

	@Override
	public boolean isOuter() {
		return mOuterType != null && mOuterType != OuterType.None;
	}

	@Override
	public OuterType getOuterType() {
		return mOuterType;
	}

	@Override
	public Expression getConstraint() {
		return mFilter;
	}

	/**
	 * Setters only record values and return this; the node class is chosen in createNode.
	 */
	static final class JoinNodeBuilderImpl
		extends AbstractBinaryPlanNodeBuilder<JoinPlanNode>
		implements JoinNodeBuilder {

		/**
		 * Defaults are an inner join, no constraint, key -1 and no join type, which createNode
		 * turns into NestedLoop.
		 */
		private OuterType mOuterType = OuterType.None;
		private Expression mCondition = null;
		private int mJoinKey = -1;
		private JoinType mJoinType = null;

		@Override
		public OuterType getOuterType() {
			return mOuterType;
		}

		@Override
		public JoinNodeBuilder right(PlanNode theRight) {
			super.right(theRight);
			return this;
		}

		@Override
		public JoinNodeBuilder left(PlanNode theLeft) {
			super.left(theLeft);
			return this;
		}

		@Override
		public JoinNodeBuilder cost(double theCost) {
			// Unlike the other setters, this returns the parent's result cast to JoinNodeBuilder.
			return (JoinNodeBuilder) super.cost(theCost);
		}

		@Override
		public JoinNodeBuilder cardinality(Cardinality theCardinality) {
			super.cardinality(theCardinality);
			return this;
		}

		@Override
		public JoinNodeBuilder merge() {
			// merge, hash, nestedLoop and bind are shorthands for joinType; the last join type set
			// wins.
			joinType(JoinType.Merge);
			return this;
		}

		@Override
		public JoinNodeBuilder hash() {
			joinType(JoinType.Hash);
			return this;
		}

		@Override
		public JoinNodeBuilder nestedLoop() {
			joinType(JoinType.NestedLoop);
			return this;
		}

		@Override
		public JoinNodeBuilder bind() {
			joinType(JoinType.Bind);
			return this;
		}

		@Override
		public JoinNodeBuilder leftOuter() {
			outer(OuterType.LeftOuter);
			return this;
		}

		@Override
		public JoinNodeBuilder constraint(Expression theCondition) {
			mCondition = theCondition;
			return this;
		}

		@Override
		public JoinNodeBuilder outer(OuterType theOuter) {
			mOuterType = theOuter;
			return this;
		}

		@Override
		public JoinNodeBuilder joinType(JoinType theJoinType) {
			mJoinType = theJoinType;
			return this;
		}

		@Override
		public JoinNodeBuilder joinKey(int theKey) {
			mJoinKey = theKey;
			return this;
		}

		@Override
		public Expression getConstraint() {
			return mCondition;
		}

		@Override
		public boolean isOuter() {
			return mOuterType != null && mOuterType != OuterType.None;
		}

		@Override
		public JoinType getJoinType() {
			return mJoinType;
		}

		@Override
		public int getJoinKey() {
			return mJoinKey;
		}

		@Override
		protected void validate() {
			super.validate();

			// Throws IllegalStateException for a DirectHash join with a LeftHashedOuter outer
			// type; any other pairing, including a null join type, passes.
			Preconditions.checkState(mJoinType != JoinType.DirectHash || mOuterType != OuterType.LeftHashedOuter, "Direct hash joins cannot be left hashed");
		}

		@Override
		protected JoinPlanNode createNode() {
			// The NestedLoop default is stored back in the builder.
			if (mJoinType == null) {
				mJoinType = JoinType.NestedLoop;
			}

			final ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

			// Each set is the union of left then right; ImmutableSet.Builder drops duplicates, so
			// a variable bound on both sides appears once.
			aSubjVars.addAll(mLeft.getSubjectVars());
			aSubjVars.addAll(mRight.getSubjectVars());

			aPredVars.addAll(mLeft.getPredicateVars());
			aPredVars.addAll(mRight.getPredicateVars());

			aObjVars.addAll(mLeft.getObjectVars());
			aObjVars.addAll(mRight.getObjectVars());

			aCtxVars.addAll(mLeft.getContextVars());
			aCtxVars.addAll(mRight.getContextVars());

			aAllVars.addAll(mLeft.getAllVars());
			aAllVars.addAll(mRight.getAllVars());

			// In an outer join a row may lack the right side's bindings, so only the left's
			// assured variables are kept. For example, left {1,2} and right {3} give {1,2,3} when
			// inner but {1,2} when outer.
			final ImmutableSet<Integer> aAssuredVars = isOuter()
															   ? mLeft.getAssuredVars()
															   : Sets.union(mLeft.getAssuredVars(), mRight.getAssuredVars()).immutableCopy();

			// Hash maps to MaterializedHashJoinPlanNode; GraceHashJoinPlanNode is built without an
			// outer type argument.
			switch (mJoinType) {
				case DirectHash:
					return new DirectHashJoinPlanNode(mLeft, mRight,
													  mCondition,
													  mJoinKey,
													  mOuterType,
													  mCost,
													  mCardinality,
													  aSubjVars.build(),
													  aPredVars.build(),
													  aObjVars.build(),
													  aCtxVars.build(),
													  aAssuredVars,
													  aAllVars.build());
				case Hash:
					return new MaterializedHashJoinPlanNode(mLeft, mRight,
															mCondition,
															mJoinKey,
															mOuterType,
															mCost,
															mCardinality,
															aSubjVars.build(),
															aPredVars.build(),
															aObjVars.build(),
															aCtxVars.build(),
															aAssuredVars,
															aAllVars.build());
				case GraceHash:
					return new GraceHashJoinPlanNode(mLeft, mRight,
													 mCondition,
													 mJoinKey,
													 mCost,
													 mCardinality,
													 aSubjVars.build(),
													 aPredVars.build(),
													 aObjVars.build(),
													 aCtxVars.build(),
													 aAssuredVars,
													 aAllVars.build());
				case NestedLoop:
					return new NestedLoopJoinPlanNode(mLeft, mRight,
													  mCondition,
													  mJoinKey,
													  mOuterType,
													  mCost,
													  mCardinality,
													  aSubjVars.build(),
													  aPredVars.build(),
													  aObjVars.build(),
													  aCtxVars.build(),
													  aAssuredVars,
													  aAllVars.build());
				case Bind:
					return new BindJoinPlanNode(mLeft, mRight,
												mCondition,
												mJoinKey,
												mOuterType,
												mCost,
												mCardinality,
												aSubjVars.build(),
												aPredVars.build(),
												aObjVars.build(),
												aCtxVars.build(),
												aAssuredVars,
												aAllVars.build());
				case Merge:
					return new MergeJoinPlanNode(mLeft, mRight,
												 mCondition,
												 mJoinKey,
												 mOuterType,
												 mCost,
												 mCardinality,
												 aSubjVars.build(),
												 aPredVars.build(),
												 aObjVars.build(),
												 aCtxVars.build(),
												 aAssuredVars,
												 aAllVars.build());
				// SortMerge, the only JoinType with no case here, lands in this branch and throws.
				default:
					throw new IllegalStateException("Unknown join type: " + getJoinType());

			}

		}
	}
}
