/*
 * Describes an n-ary merge join of any number of child plans on a single join-key variable. The
 * builder gathers the children, key, cost and cardinality, then in createNode unions each variable
 * category across all children before calling the private constructor. The hash is computed once
 * from the key and the children array at construction, and equality compares the key and the
 * children in order. The join type is fixed at Merge and the output is reported as sorted by the
 * join key.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class NaryJoinPlanNodeImpl extends AbstractPlanNode implements NaryJoinPlanNode {

	/**
	 * Children in builder order; that order counts for both equality and hashing.
	 */
	private final PlanNode[] mChildNodes;
	private final int mJoinKey;
	/**
	 * Cached from the key and children when the node is built, so hashCode does no work per call.
	 */
	private final int mHash;

	NaryJoinPlanNodeImpl(NaryJoinPlanNodeImpl theNode) {
		super(theNode);

		mJoinKey = theNode.getJoinKey();
		// Only the array is copied; the child nodes themselves are shared with the source node.
		mChildNodes = Arrays.copyOf(theNode.getChildNodesAsArray(), theNode.getChildNodesAsArray().length);

		mHash = getHashCode(mJoinKey, mChildNodes);
	}

	private NaryJoinPlanNodeImpl(double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars, PlanNode[] theChildNodes, int theJoinKey) {
		super(theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

		mJoinKey = theJoinKey;
		mChildNodes = theChildNodes;

		mHash = getHashCode(mJoinKey, mChildNodes);
	}

	private int getHashCode(int theJoinKey, PlanNode[] theChildNodes) {
		// HashCodeBuilder appends array elements by their own hashCode in sequence, so equal
		// children in the same order hash alike while reordered children usually hash differently.
		return new HashCodeBuilder().append(theJoinKey).append(theChildNodes).hashCode();
	}

	@Override
	public Collection<? extends PlanNode> getChildNodes() {
		return Arrays.asList(mChildNodes);
	}

	public PlanNode[] getChildNodesAsArray() {
		return mChildNodes;
	}

	@Override
	public SortType getSortType() {
		return SortType.by(mJoinKey);
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.NaryJoin;
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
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
		// Always Merge, matching the builder, whose joinType accepts no other value.
		return JoinType.Merge;
	}

	@Override
	public NaryJoinPlanNodeBuilder toBuilder() {
		// No join type is passed, since Merge is the only one this node has.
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
		if (super.equals(theObj)) {
			NaryJoinPlanNodeImpl aNode = (NaryJoinPlanNodeImpl) theObj;

			// Children are compared element by element and in order, so the same children in a
			// different order make the nodes unequal.
			return mJoinKey == aNode.getJoinKey() &&
				   Arrays.equals(mChildNodes, aNode.getChildNodesAsArray());
		}

		return false;
	}

	@Override
	public String toString() {
		return "NaryMergeJoin (key=" + mJoinKey +
			   " card=" + getCardinality() +
			   " cost=" + getCost() +
			   ")";
	}


	static class NaryJoinPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<NaryJoinPlanNode> implements NaryJoinPlanNodeBuilder {

		private PlanNode[] mChildNodes;
		/**
		 * Stays 0 when joinKey is never called.
		 */
		private int mJoinKey;

		@Override
		public NaryJoinPlanNodeBuilderImpl children(Iterable<? extends PlanNode> theChildren) {
			// A List is turned into an array directly; any other iterable is first copied through
			// ImmutableList, which throws NullPointerException on a null element.
			if (theChildren instanceof List) {
				mChildNodes = ((List<? extends PlanNode>) theChildren).toArray(new PlanNode[0]);
			}
			else {
				mChildNodes = ImmutableList.copyOf(theChildren).toArray(new PlanNode[0]);
			}

			return this;
		}

		@Override
		public Collection<PlanNode> getChildNodes() {
			return Arrays.asList(mChildNodes);
		}

		@Override
		public NaryJoinPlanNodeBuilderImpl joinKey(int theJoinKey) {
			mJoinKey = theJoinKey;

			return this;
		}

		@Override
		public NaryJoinPlanNodeBuilderImpl joinType(JoinType theJoinType) {
			// Anything other than Merge throws IllegalArgumentException; since Merge is the only
			// type kept, nothing is stored.
			if (theJoinType != JoinType.Merge) {
				throw new IllegalArgumentException("Only merge n-ary joins are supported");
			}

			return this;
		}

		@Override
		protected NaryJoinPlanNode createNode() {

			// One builder per variable category; ImmutableSet.Builder drops duplicates, so a
			// variable shared by several children appears once.
			final ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

			// Each category becomes the union over all children, e.g. children with object vars
			// {1} and {1,2} give {1,2}; with an empty children list every set is empty.
			for (PlanNode aChild : mChildNodes) {
				aSubjVars.addAll(aChild.getSubjectVars());
				aPredVars.addAll(aChild.getPredicateVars());
				aObjVars.addAll(aChild.getObjectVars());
				aCtxVars.addAll(aChild.getContextVars());
				aAssuredVars.addAll(aChild.getAssuredVars());
				aAllVars.addAll(aChild.getAllVars());
			}


			// The builder's array is handed to the node as is, without a copy.
			return new NaryJoinPlanNodeImpl(mCost, mCardinality, aSubjVars.build(), aPredVars.build(),
					aObjVars.build(), aCtxVars.build(), aAssuredVars.build(), aAllVars.build(), mChildNodes, mJoinKey);
		}

		@Override
		public NaryJoinPlanNodeBuilderImpl cost(double theCost) {
			return (NaryJoinPlanNodeBuilderImpl) super.cost(theCost);
		}

		@Override
		public NaryJoinPlanNodeBuilderImpl cardinality(Cardinality theCardinality) {
			return (NaryJoinPlanNodeBuilderImpl) super.cardinality(theCardinality);
		}
	}
}
