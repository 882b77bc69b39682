/*
 * Implements the group node. The builder's createNode derives the node's properties from its
 * settings. Cost and cardinality come from the input node, and the node reports no duplicates and
 * no subject, predicate, object or context variables. Its assured and full variable sets are the
 * group variables plus the aggregate keys. Copying keeps the immutable group list but copies each
 * aggregate, while toBuilder hands the same aggregate instances to the builder.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Map;

final class GroupPlanNodeImpl extends AbstractUnaryPlanNode implements GroupPlanNode {

	private final ImmutableList<Integer> mGroupVars;

	private final ImmutableMap<Integer, Aggregate<?>> mAggregates;

	GroupPlanNodeImpl(PlanNode theArg, ImmutableList<Integer> theGroupVars, ImmutableMap<Integer, Aggregate<?>> theAggs,
	                  double theCost, double theCardinality,
	                  ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars,
	                  ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars,
	                  ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
		// The duplicates flag is always false for a group node, whatever the input holds.
		super(theArg, false, theCost, theCardinality,
		      theSubjVars, thePredVars, theObjVars, theContextVars,
		      theAssuredVars, theAllVars);
		mGroupVars = theGroupVars;
		mAggregates = theAggs;
	}

	GroupPlanNodeImpl(GroupPlanNodeImpl theNode) {
		super(theNode);

		// Immutable lists
		mGroupVars = theNode.mGroupVars;
		// Rebuilds the map with a copy of each aggregate, in the same key order, so the copy
		// shares no aggregate state with this node.
		ImmutableMap.Builder<Integer, Aggregate<?>> aBuilder = ImmutableMap.builder();
		for (Map.Entry<Integer, Aggregate<?>> aEntry : theNode.mAggregates.entrySet()) {
			aBuilder.put(aEntry.getKey(), aEntry.getValue().copy());
		}

		mAggregates = aBuilder.build();
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Group;
	}

	@Override
	public String toString() {
		final StringBuilder aArgs = new StringBuilder();

		// Example: group vars [1, 2] and aggregates {3=a} give "Group(by=[1, 2] aggregates=[3 as
		// a] card=10.0 cost=4.0)". The trim drops the leading space when there are no group vars.
		if (!Iterables.isEmpty(mGroupVars)) {
			aArgs.append("by=[").append(Joiner.on(", ").join(mGroupVars)).append("]");
		}

		if(!mAggregates.isEmpty()) {
			aArgs.append(" aggregates=[").append(Joiner.on(", ").withKeyValueSeparator(" as ").join(mAggregates)).append("]");
		}

		aArgs.append(" card=").append(getCardinality());
		aArgs.append(" cost=").append(getCost());

		return "Group(" + aArgs.toString().trim() + ")";
	}

	@Override
	public ImmutableList<Integer> getGroupVars() {
		return mGroupVars;
	}

	@Override
	public ImmutableMap<Integer, Aggregate<?>> getAggregates() {
		return mAggregates;
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public GroupPlanNode.GroupPlanNodeBuilder toBuilder() {
		// Aggregates are passed without copying, so a node built from this builder shares them
		// with this one.
		return new GroupPlanNodeBuilderImpl()
			.cost(mCost)
			.cardinality(mCardinality)
				.arg(getArg())
				.by(mGroupVars)
				.withAggregates(mAggregates);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof GroupPlanNodeImpl;
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof GroupPlanNode) {
			GroupPlanNode aNode = (GroupPlanNode) theObj;
			// Accepts any GroupPlanNode, not only this class. Group vars compare in order, so [1,
			// 2] and [2, 1] differ.
			return mGroupVars.equals(aNode.getGroupVars()) && mAggregates.equals(aNode.getAggregates()) && super.equals(aNode);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only the node type, group vars and aggregates; equals requires the group vars and
		// aggregates to match.
		return Objects.hashCode(PlanNodeType.Group, mGroupVars, mAggregates);
	}

	@Override
	public GroupPlanNode copy() {
		return new GroupPlanNodeImpl(this);
	}

	static final class GroupPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<GroupPlanNode> implements GroupPlanNode.GroupPlanNodeBuilder {

		/**
		 * These empty defaults let a node be built with no grouping or no aggregates when by or
		 * withAggregates is never called.
		 */
		private Iterable<Integer> mGroupVars = Collections.emptyList();

		private Map<Integer, Aggregate<?>> mAggregates = Collections.emptyMap();

		@Override
		public GroupPlanNodeBuilder withAggregates(Map<Integer, Aggregate<?>> theAggregates) {
			mAggregates = theAggregates;
			return this;
		}

		@Override
		public ImmutableMap<Integer, Aggregate<?>> getAggregates() {
			// Returns a fresh immutable copy on each call, so a result already returned does not
			// see later changes to the map passed in.
			return ImmutableMap.copyOf(mAggregates);
		}

		@Override
		public ImmutableList<Integer> getGroupVars() {
			return ImmutableList.copyOf(mGroupVars);
		}

		@Override
		public GroupPlanNodeBuilder by(Iterable<Integer> theGroupVars) {
			mGroupVars = theGroupVars;
			return this;
		}

		@Override
		protected GroupPlanNode createNode() {
			// Values set through cost() or cardinality() are not used here; the input's cost and
			// cardinality are used instead.
			double aCost = mArg.getCost();
			double aCardinality = mArg.getCardinality();

			// Example: by [1, 2] with aggregate keys {2, 3} gives {1, 2, 3}, which is used as both
			// the assured and the full variable set.
			ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
			aAssured.addAll(mGroupVars);
			aAssured.addAll(mAggregates.keySet());

			return new GroupPlanNodeImpl(mArg, ImmutableList.copyOf(mGroupVars), ImmutableMap.copyOf(mAggregates),
					aCost, aCardinality,
			                             ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(),
			                             ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(),
					                     aAssured.build(), aAssured.build());
		}

		@Override
		public GroupPlanNodeBuilder arg(PlanNode theNode) {
			// The casts narrow the inherited return types so that chaining keeps the group
			// builder's methods.
			return (GroupPlanNodeBuilder) super.arg(theNode);
		}

		@Override
		public GroupPlanNodeBuilder cost(double theCost) {
			return (GroupPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		public GroupPlanNodeBuilder cardinality(double theCardinality) {
			return (GroupPlanNodeBuilder) super.cardinality(theCardinality);
		}
	}
}
