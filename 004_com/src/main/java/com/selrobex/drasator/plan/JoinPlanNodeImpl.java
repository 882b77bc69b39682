/*
 * Base class for binary join plan nodes, holding the join filter, join key and outer type shared
 * by the concrete join algorithms. The nested builder collects children, join type, key, outer
 * type, constraint, cost and cardinality. Its createNode merges the children's variable sets and
 * picks the concrete node class by join type. toBuilder goes the other way, seeding a new builder
 * from an existing node so a changed node can be built. Equality compares join type, outer type,
 * filter and key on top of the base class check, while hashCode mixes only node type, join type,
 * children and key.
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

abstract class JoinPlanNodeImpl extends AbstractBinaryPlanNode implements JoinPlanNode {

	/**
	 * Null and OuterType.None both mean an inner join; see isOuter.
	 */
	final OuterType mOuterType;

	/**
	 * Optional join condition; null means there is no filter beyond the join key.
	 */
	protected final Expression mFilter;

	/**
	 * Join key, or -1 when the sides share none; -1 also drops the key from toString.
	 */
	final int mJoinKey;


	JoinPlanNodeImpl(final PlanNode theLeft, final PlanNode theRight, final Expression theFilter, final int theTheJoinKey,
	                 final OuterType theOuterType, final double theCost, final Cardinality theCardinality, final ImmutableSet<Integer> theSubjVars,
	                 final ImmutableSet<Integer> thePredVars, final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars,
	                 final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
		// The join may repeat rows if either child can. The filter's variables are added to all
		// variables, so the node also reports the variables its condition reads.
		super(theLeft,
		      theRight,
		      theLeft.hasDuplicates() || theRight.hasDuplicates(),
		      theCost,
		      theCardinality,
		      theSubjVars,
		      thePredVars,
		      theObjVars,
		      theContextVars,
		      theAssuredVars,
		      theFilter == null ? theAllVars : PlanUtil.getAllVariables(theAllVars, theFilter));
		mFilter = theFilter;
		mJoinKey = theTheJoinKey;
		mOuterType = theOuterType;
	}

	/**
	 * The base class copies the shared state, and the filter goes through Copyables.copy rather
	 * than being assigned directly.
	 */
	JoinPlanNodeImpl(JoinPlanNodeImpl theNode) {
		super(theNode);
		mOuterType = theNode.mOuterType;
		mFilter = Copyables.copy(theNode.mFilter);
		mJoinKey = theNode.mJoinKey;
	}

	@Override
	public JoinNodeBuilder toBuilder() {
		// Children are passed as they are, while the constraint goes through Copyables.copy before
		// it reaches the builder.
		return new JoinNodeBuilderImpl().left(getLeft())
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

	protected String getJoinTypeAsString() {
		return getJoinType().toString() + "Join";
	}

	@Override
	public abstract SortType getSortType();

	@Override
	public String toString() {
		// Prints something like HashJoin(key=2 card=... cost=...). The key part is left out when
		// the key is -1, and the outer type and filter appear only when present.
		String aType = getJoinTypeAsString();
		return aType
		       + "("
		       + (mJoinKey == -1 ? "" : "key=" + mJoinKey + " ")
		       + "card=" + getCardinality()
		       + " cost=" + getCost()
		       + (isOuter() ? " " + mOuterType.toString() : "")
		       + (mFilter != null ? " " + mFilter : "")
		       + ")";
	}

	@Override
	public int hashCode() {
		// The children are combined in order, so swapping left and right changes this part of the
		// hash.
		HashCode aChildrenHash = Hashing.combineOrdered(Arrays.asList(HashCode.fromInt(getLeft().hashCode()),
		                                                              HashCode.fromInt(getRight().hashCode())));
		// The outer combination is unordered; combineUnordered needs hashes of one bit length, and
		// all four parts are 32-bit. Outer type and filter are not mixed in, so nodes that differ
		// only in those share a hash.
		return Hashing.combineUnordered(Arrays.asList(HashCode.fromInt(PlanNodeType.Join.hashCode()),
		                                              HashCode.fromInt(getJoinType().hashCode()),
		                                              aChildrenHash,
		                                              HashCode.fromInt(mJoinKey)))
		              .asInt();
	}

	@Override
	public boolean equals(Object theObj) {
		// After the base class check, join type, outer type, filter and key must all match as
		// well.
		if (super.equals(theObj)) {
			JoinPlanNodeImpl aNode = (JoinPlanNodeImpl) theObj;
			return getJoinType() == aNode.getJoinType() && mOuterType == aNode.mOuterType && Objects.equal(mFilter,
			                                                                                               aNode.mFilter) && Objects.equal(mJoinKey, aNode.mJoinKey);
		}
		return false;
	}

	@Override
	public int getJoinKey() {
		return mJoinKey;
	}

	@Override
	public boolean isOuter() {
		// Null is treated like None, so a node built without an outer type is an inner join.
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

	static final class JoinNodeBuilderImpl extends AbstractBinaryPlanNodeBuilder<JoinPlanNode> implements JoinPlanNode.JoinNodeBuilder {

		/**
		 * The builder starts as an inner join.
		 */
		private OuterType mOuterType = OuterType.None;

		private Expression mCondition = null;

		/**
		 * -1 means no join key, which the cardinality estimator treats as a cross product.
		 */
		private int mJoinKey = -1;

		/**
		 * Stays null until set; createNode then falls back to NestedLoop.
		 */
		private JoinType mJoinType = null;

		@Override
		public OuterType getOuterType() {
			return mOuterType;
		}

		@Override
		public JoinPlanNode.JoinNodeBuilder right(PlanNode theRight) {
			super.right(theRight);
			return this;
		}

		@Override
		public JoinPlanNode.JoinNodeBuilder left(PlanNode theLeft) {
			super.left(theLeft);
			return this;
		}

		@Override
		public JoinPlanNode.JoinNodeBuilder cost(double theCost) {
			// The cast relies on the superclass cost method returning this builder.
			return (JoinNodeBuilder) super.cost(theCost);
		}

		@Override
		public JoinPlanNode.JoinNodeBuilder cardinality(Cardinality theCardinality) {
			super.cardinality(theCardinality);
			return this;
		}

		@Override
		public JoinNodeBuilder merge() {
			// Shortcut for joinType. Like the hash, nestedLoop and bind shortcuts, it replaces any
			// join type set before, so the last call wins.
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
			// Sets LeftOuter, replacing any outer type set before.
			outer(OuterType.LeftOuter);
			return this;
		}

		@Override
		public JoinNodeBuilder constraint(Expression theCondition) {
			// The expression is stored as given; toBuilder runs it through Copyables.copy before
			// calling here.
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
			// Same rule as the node: null or None means inner.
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
			// A DirectHash join combined with LeftHashedOuter fails this state check when the
			// builder validates.
			Preconditions.checkState(mJoinType != JoinType.DirectHash || mOuterType != OuterType.LeftHashedOuter,
			                         "Direct hash joins cannot be left hashed");
		}

		@Override
		protected JoinPlanNode createNode() {

			// The field itself is filled, so after building, the builder's getJoinType reports
			// NestedLoop instead of null.
			if (mJoinType == null) {
				// choose the default
				mJoinType = JoinType.NestedLoop;
			}

			// propagate the used variables
			ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

			// Each variable set of the new node is the union of both children's sets, and the set
			// builder merges duplicates.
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

			// For an outer join, only the left side's variables are assured, since matching right
			// rows may be missing. An inner join assures the variables of both sides.
			ImmutableSet<Integer> aAssuredVars = isOuter() ? mLeft.getAssuredVars() : Sets.union(mLeft.getAssuredVars(),
			                                                                                     mRight.getAssuredVars())
			                                                                               .immutableCopy();

			// create our concrete join implementation
			switch (mJoinType) {
				case DirectHash:
					return new DirectHashJoinPlanNode(mLeft,
					                                  mRight,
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
					return new MaterializedHashJoinPlanNode(mLeft,
					                                        mRight,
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
				// Unlike the other cases, the grace hash node receives no outer type.
				case GraceHash:
					return new GraceHashJoinPlanNode(mLeft,
					                                 mRight,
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
					return new NestedLoopJoinPlanNode(mLeft,
					                                  mRight,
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
					return new BindJoinPlanNode(mLeft,
					                            mRight,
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
					return new MergeJoinPlanNode(mLeft,
					                             mRight,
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
				default:
					// Reached for any JoinType value that has no case above.
					throw new IllegalStateException("Unknown join type: " + getJoinType());
			}
		}
	}
}
