/*
 * Implements an n-ary join node that always reports a merge join on a single key, with its output
 * sorted by that key. The builder unions the variable sets and duplicate flags of all children,
 * sorts the children by ascending cardinality and hands a copy of the sorted array to the node.
 * The node computes its hash once from the key and the child array, and toBuilder passes the
 * children, key, cost and cardinality to a new builder.
 */
package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Doubles;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A plan for n-ary joins.
 */
public class NaryJoinPlanNodeImpl extends AbstractPlanNode implements NaryJoinPlanNode {

	private final PlanNode[] mChildNodes;

	private final int mJoinKey;

	/**
	 * Computed once from the join key and child array, so hashCode reflects the array as it was at
	 * construction.
	 */
	private final int mHash;

	NaryJoinPlanNodeImpl(final NaryJoinPlanNodeImpl theNode) {
		super(theNode);

		mJoinKey = theNode.getJoinKey();
		// The copy gets its own array but shares the child nodes themselves.
		mChildNodes = Arrays.copyOf(theNode.getChildNodes(), theNode.getChildNodes().length);
		mHash = getHashCode(mJoinKey, mChildNodes);
	}

	private NaryJoinPlanNodeImpl(final boolean theDuplicates,
	                             final double theCost,
	                             final double theCardinality,
	                             final ImmutableSet<Integer> theSubjVars,
	                             final ImmutableSet<Integer> thePredVars,
	                             final ImmutableSet<Integer> theObjVars,
	                             final ImmutableSet<Integer> theContextVars,
	                             final ImmutableSet<Integer> theAssuredVars,
	                             final ImmutableSet<Integer> theAllVars,
	                             final PlanNode[] theChildNodes,
	                             final int theJoinKey) {
		super(theDuplicates,
		      theCost,
		      theCardinality,
		      theSubjVars,
		      thePredVars,
		      theObjVars,
		      theContextVars,
		      theAssuredVars,
		      theAllVars);

		mJoinKey = theJoinKey;
		// Stores the array as given; the builder passes a fresh copy.
		mChildNodes = theChildNodes;
		mHash = getHashCode(mJoinKey, mChildNodes);
	}

	private int getHashCode(final int theJoinKey, final PlanNode[] theChildNodes) {
		// HashCodeBuilder hashes an array element by element in order, so the order of the
		// children changes the hash.
		return new HashCodeBuilder().append(theJoinKey).append(theChildNodes).hashCode();
	}

	@Override
	public PlanNode[] getChildNodes() {
		return mChildNodes;
	}
	
	@Override
	public SortType getSortType() {
		// Always reports order by the join key, in line with the merge-only join type.
		return SortType.by(mJoinKey);
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.NaryJoin;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public PlanNode copy() {
		return new NaryJoinPlanNodeImpl(this);
	}

	@Override
	public int getJoinKey() {
		return mJoinKey;
	}

	@Override
	public JoinType getJoinType() {
		return JoinType.Merge;
	}

	@Override
	public NaryJoinPlanNodeBuilder toBuilder() {
		return new NaryJoinPlanNodeBuilderImpl().children(getChildNodes())
		                                        .joinKey(getJoinKey())
		                                        .cost(getCost())
		                                        .cardinality(getCardinality());
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof NaryJoinPlanNodeImpl;
	}

	@Override
	public int hashCode() {
		return mHash;
	}
	
	@Override
	public boolean equals(Object theObj) {
		if(super.equals(theObj)) {
			NaryJoinPlanNodeImpl aNode = (NaryJoinPlanNodeImpl)theObj;
			// Children are compared pairwise in order, so the same children in another order make
			// the nodes unequal.
			return mJoinKey == aNode.getJoinKey() &&
			       Arrays.equals(mChildNodes, aNode.getChildNodes());
		}

		return false;
	}

	@Override
	public String toString() {
		return "NaryMergeJoin (key=" + mJoinKey + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	static class NaryJoinPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<NaryJoinPlanNode> implements NaryJoinPlanNodeBuilder {

		private PlanNode[] mChildNodes;

		/**
		 * Left at 0 unless joinKey is called; there is no NO_JOIN_KEY default here.
		 */
		private int mJoinKey;

		@Override
		public NaryJoinPlanNodeBuilderImpl children(final PlanNode... theChildren) {
			// Keeps the caller's array, which createNode later sorts in place.
			mChildNodes = theChildren;
			return this;
		}

		@Override
		public NaryJoinPlanNodeBuilderImpl joinKey(final int theJoinKey) {
			mJoinKey = theJoinKey;
			return this;
		}

		@Override
		public NaryJoinPlanNodeBuilderImpl joinType(final JoinType theJoinType) {
			// Any type other than Merge is rejected. Merge itself stores nothing, because
			// getJoinType always returns Merge.
			if (theJoinType != JoinType.Merge) {
				throw new IllegalArgumentException("Only merge n-ary joins are supported");
			}

			return this;
		}

		@Override
		protected NaryJoinPlanNode createNode() {
			ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

			boolean aHasDuplicates = false;

			// children must be set first, since a null array fails here. An empty array gives
			// empty variable sets and no duplicates.
			for (PlanNode aChild : mChildNodes) {
				aSubjVars.addAll(aChild.getSubjectVars());
				aPredVars.addAll(aChild.getPredicateVars());
				aObjVars.addAll(aChild.getObjectVars());
				aCtxVars.addAll(aChild.getContextVars());
				aAssuredVars.addAll(aChild.getAssuredVars());
				aAllVars.addAll(aChild.getAllVars());

				aHasDuplicates |= aChild.hasDuplicates();
			}

			// Puts the smallest input first. Ties keep their order because Arrays.sort on objects
			// is stable. Example: cardinalities 50, 5 and 20 become 5, 20 and 50.
			Arrays.sort(mChildNodes, new Comparator<PlanNode>() {
				@Override
				public int compare(PlanNode o1, PlanNode o2) {
					return Doubles.compare(o1.getCardinality(), o2.getCardinality());
				}
			});

			// The node gets its own copy, so later changes to the builder's array do not reach it.
			return new NaryJoinPlanNodeImpl(aHasDuplicates,
			                                mCost,
			                                mCardinality,
			                                aSubjVars.build(),
			                                aPredVars.build(),
			                                aObjVars.build(),
			                                aCtxVars.build(),
			                                aAssuredVars.build(),
			                                aAllVars.build(),
			                                Arrays.copyOf(mChildNodes, mChildNodes.length),
			                                mJoinKey
			);
		}

		@Override
		public NaryJoinPlanNodeBuilderImpl cost(final double theCost) {
			return (NaryJoinPlanNodeBuilderImpl) super.cost(theCost);
		}

		@Override
		public NaryJoinPlanNodeBuilderImpl cardinality(final double theCardinality) {
			return (NaryJoinPlanNodeBuilderImpl) super.cardinality(theCardinality);
		}	
	}
}
