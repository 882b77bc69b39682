/*
 * Implements the immutable join plan node and the builder that creates it. The builder collects
 * the inputs, algorithm, outer type, condition and key, and most of its setters reset the cost to
 * Double.MAX_VALUE, so cost has to be set after them. createNode fills in a missing join key and
 * algorithm, merges the variable sets of both inputs and derives the output sort order before
 * calling the constructor. toBuilder goes the other way, so an existing node can be edited into a
 * new one.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.optimizer.OptimizerUtil;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

final class JoinPlanNodeImpl extends AbstractBinaryPlanNode implements JoinPlanNode {

	private final JoinType mJoinType;

	private final OuterType mOuterType;

	private final ValueProvider mFilter;

	private final int mJoinKey;

	private final SortType mSortType;

	JoinPlanNodeImpl(final PlanNode theLeft,
	                 final PlanNode theRight,
	                 final ValueProvider theFilter,
	                 final JoinType theJoinType,
	                 final int theTheJoinKey,
	                 final OuterType theOuterType,
	                 final double theCost,
	                 final double theCardinality,
	                 final SortType theSortType,
	                 final ImmutableSet<Integer> theSubjVars,
	                 final ImmutableSet<Integer> thePredVars,
	                 final ImmutableSet<Integer> theObjVars,
	                 final ImmutableSet<Integer> theContextVars,
	                 final ImmutableSet<Integer> theAssuredVars,
	                 final ImmutableSet<Integer> theAllVars) {
		// The join may hold duplicates whenever either input may.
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
		      theAllVars);
		mFilter = theFilter;
		mJoinType = theJoinType;
		mJoinKey = theTheJoinKey;
		mOuterType = theOuterType;
		mSortType = theSortType;
	}

	/**
	 * Copies the scalar fields and copies the condition through Copyables; the superclass copy
	 * constructor takes care of the inputs and variable sets.
	 */
	JoinPlanNodeImpl(final JoinPlanNodeImpl theNode) {
		super(theNode);

		mJoinType = theNode.mJoinType;
		mOuterType = theNode.mOuterType;
		mFilter = Copyables.copy(theNode.mFilter);
		mJoinKey = theNode.mJoinKey;
		mSortType = theNode.mSortType;
	}

	@Override
	public JoinNodeBuilder toBuilder() {
		// cost comes last because left, right, condition, joinType, outer and cardinality each
		// reset the builder's cost to Double.MAX_VALUE, while joinKey does not. The sort type is
		// not passed, because createNode recomputes it.
		return new JoinNodeBuilderImpl().left(getLeft())
		                                .right(getRight())
		                                .condition(Copyables.copy(getCondition()))
		                                .joinKey(getJoinKey())
		                                .joinType(getJoinType())
		                                .outer(getOuterType())
		                                .cardinality(getCardinality())
		                                .cost(getCost());
	}

	@Override
	public final PlanNodeType getType() {
		return PlanNodeType.Join;
	}

	@Override
	public String toString() {
		// -1 is NO_JOIN_KEY, so the key part is dropped when no key was set. Example: a Hash join
		// with key 3, cardinality 10 and cost 5 prints HashJoin(key=3 card=10.0 cost=5.0).
		return mJoinType + "Join("  +
		                    (mJoinKey == -1 ? "" : "key=" + mJoinKey)  + " card=" + getCardinality() + " cost=" + getCost() + (isOuter() ? " " + mOuterType.toString() : "") + (mFilter != null ? " " + mFilter : "") + ")";
	}

	@Override
	public SortType getSortType() {
		return mSortType;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public JoinPlanNode copy() {
		return new JoinPlanNodeImpl(this);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof JoinPlanNodeImpl;
	}

	@Override
	public int hashCode() {
		// Only the join type is added to the superclass hash; nodes that are equal share that
		// type, so the hash stays consistent with equals.
		return super.hashCode() + mJoinType.hashCode();
	}
	
	@Override
	public boolean equals(Object theObj) {
		// The cast depends on super.equals having accepted the object. The sort type takes no part
		// in equality.
		if(super.equals(theObj)) {
			JoinPlanNodeImpl aNode = (JoinPlanNodeImpl)theObj;
			return mJoinType == aNode.mJoinType
			    && mOuterType == aNode.mOuterType
			    && Objects.equal(mFilter, aNode.mFilter)
			    && Objects.equal(mJoinKey, aNode.mJoinKey);
		}
		
		return false;
	}

	@Override
	public int getJoinKey() {
		return mJoinKey;
	}

	@Override
	public JoinType getJoinType() {
		return mJoinType;
	}

	@Override
	public boolean isOuter() {
		// A null outer type counts as an inner join, the same as OuterType.None.
		return mOuterType != null && mOuterType != OuterType.None;
	}

	@Override
	public OuterType getOuterType() {
		return mOuterType;
	}

	@Override
	public ValueProvider getCondition() {
		return mFilter;
	}

	static final class JoinNodeBuilderImpl extends AbstractBinaryPlanNodeBuilder<JoinPlanNode> implements JoinNodeBuilder {

		/**
		 * The defaults describe an inner join with no condition, no chosen key and no chosen
		 * algorithm; createNode fills in the key and the algorithm.
		 */
		private OuterType mOuterType = OuterType.None;

		private ValueProvider mCondition = null;

		private int mJoinKey = -1;

		private JoinType mJoinType = null;

		JoinNodeBuilderImpl() {
		}

		/**
		 * Every setter that calls this discards a cost given earlier, so cost must be called after
		 * them.
		 */
		private JoinNodeBuilderImpl resetCost() {
			cost(Double.MAX_VALUE);
			return this;
		}

		@Override
		public OuterType getOuterType() {
			return mOuterType;
		}

		@Override
		public JoinNodeBuilder right(final PlanNode theRight) {
			super.right(theRight);

			return resetCost();
		}

		@Override
		public JoinNodeBuilder left(final PlanNode theLeft) {
			super.left(theLeft);

			return resetCost();
		}

		@Override
		public JoinNodeBuilder cost(final double theCost) {
			return (JoinNodeBuilder) super.cost(theCost);
		}

		@Override
		public JoinNodeBuilder cardinality(final double theCardinality) {
			super.cardinality(theCardinality);

			return resetCost();
		}

		@Override
		public JoinNodeBuilder merge() {
			joinType(JoinType.Merge);

			return resetCost();
		}

		@Override
		public JoinNodeBuilder hash() {
			joinType(JoinType.Hash);

			return resetCost();
		}

		@Override
		public JoinNodeBuilder loop() {
			joinType(JoinType.Loop);

			return resetCost();
		}

		@Override
		public JoinNodeBuilder leftOuter() {
			outer(OuterType.LeftOuter);

			return resetCost();
		}

		@Override
		public JoinNodeBuilder condition(ValueProvider theCondition) {
			mCondition = theCondition;

			return resetCost();
		}

		@Override
		public JoinNodeBuilder outer(OuterType theOuter) {
			mOuterType = theOuter;

			return resetCost();
		}

		@Override
		public JoinNodeBuilder joinType(JoinType theJoinType) {
			mJoinType = theJoinType;

			return resetCost();
		}

		/**
		 * Unlike the other setters, this one keeps the current cost.
		 */
		@Override
		public JoinNodeBuilder joinKey(int theKey) {
			mJoinKey = theKey;
			return this;
		}

		@Override
		public ValueProvider getCondition() {
			return mCondition;
		}

		@Override
		public boolean isOuter() {
			return mOuterType != OuterType.None;
		}

		public JoinType getJoinType() {
			return mJoinType;
		}

		public int getJoinKey() {
			return mJoinKey;
		}

		/**
		 * A nested loop join keeps the left input's order. Merge joins, and hash joins unless the
		 * outer type is LeftHashedOuter, are sorted by the join key when the left input's sort
		 * keys contain it. Everything else is unsorted. Example: a merge on key 2 with the left
		 * input sorted by {2} gives SortType.by(2).
		 */
		private SortType computeSortType() {
			if (mJoinType == JoinType.Loop) {
				// preserve the sort with a nested loop join
				return getLeft().getSortType();
			}
			else if ((mJoinType == JoinType.Merge || (mJoinType == JoinType.Hash && mOuterType != OuterType.LeftHashedOuter))
			         && getLeft().getSortType().getSortKeys().contains(mJoinKey)) {
				return SortType.by(mJoinKey);
			}
			else {
				return SortType.UNSORTED;
			}
		}

		@Override
		protected JoinPlanNode createNode() {
			// A missing key is chosen from the two inputs. If none can be chosen, the check below
			// leaves an unset algorithm as Loop.
			if (mJoinKey == JoinPlanNode.NO_JOIN_KEY) {
				mJoinKey = OptimizerUtil.selectJoinVar(mLeft, mRight);
			}

			JoinType aJoinType = mJoinType;

			// The algorithm is picked when none was set, and also when Loop was set but a key
			// exists. With a key it becomes Merge if canMergeJoin allows it, otherwise Hash;
			// without a key it stays Loop. An explicit Merge or Hash is kept as given.
			if (mJoinType == null || (mJoinType == JoinType.Loop && mJoinKey != JoinPlanNode.NO_JOIN_KEY)) {
				aJoinType = JoinType.Loop;

				if (mJoinKey != JoinPlanNode.NO_JOIN_KEY) {
					aJoinType = OptimizerUtil.canMergeJoin(mJoinKey, mLeft, mRight) ? JoinType.Merge : JoinType.Hash;
				}

				// The choice is stored back in the builder so that computeSortType, called below,
				// sees the final algorithm.
				mJoinType = aJoinType;
			}

			final ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

			// All the join vars can be in any position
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

			// An outer join keeps only the left input's assured variables, while an inner join
			// assures the union of both inputs'.
			return new JoinPlanNodeImpl(mLeft,
			                            mRight,
			                            mCondition,
			                            aJoinType,
			                            mJoinKey,
			                            mOuterType,
			                            mCost,
			                            mCardinality,
			                            computeSortType(),
			                            aSubjVars.build(),
			                            aPredVars.build(),
			                            aObjVars.build(),
			                            aCtxVars.build(),
			                            isOuter() ? mLeft.getAssuredVars() : Sets.union(mLeft.getAssuredVars(),
			                                                                            mRight.getAssuredVars()).immutableCopy(),
			                            aAllVars.build()
			);
		}
	}
}
