/*
 * Represents a grouping step in a query plan: a node over one argument that holds a set of
 * grouping variable ids and a map from output variable id to Aggregate. The builder collects group
 * variables and aggregates. createNode then freezes them into immutable collections and takes
 * cost, cardinality and assured variables from the argument node. toBuilder feeds a node's fields
 * back into a fresh builder, and copy duplicates the aggregates. equals and hashCode compare the
 * grouping variables and the aggregates.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;

/**
 * <p>Implementation of {@link GroupPlanNode}</p>
 *
 */
final class GroupPlanNodeImpl extends AbstractUnaryPlanNode implements GroupPlanNode {

	private final ImmutableSet<Integer> mGroupVars;

	/**
	 * Keyed by the variable id that receives each aggregate's result, so toString prints each
	 * entry as "key as aggregate".
	 */
	private final ImmutableMap<Integer, Aggregate> mAggregates;

	GroupPlanNodeImpl(final PlanNode theArg,
	                  final ImmutableSet<Integer> theGroupVars,
	                  final ImmutableMap<Integer, Aggregate> theAggs,
	                  final double theCost,
	                  final Cardinality theCardinality, final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> thePredVars, final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
		super(theArg, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

		mGroupVars = theGroupVars;
		mAggregates = theAggs;
	}

	private GroupPlanNodeImpl(GroupPlanNodeImpl theNode) {
		super(theNode);
		this.mGroupVars = theNode.mGroupVars;
		// The immutable group-variable set is shared as is, while the aggregate map is passed
		// through Copyables.copy rather than reused directly.
		this.mAggregates = Copyables.copy(theNode.mAggregates);
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Group;
	}

	public String toString() {
		StringBuilder aArgs = new StringBuilder();
		if (!Iterables.isEmpty(mGroupVars)) {
			aArgs.append("by=[").append(Joiner.on(", ").join(mGroupVars)).append("]");
		}
		if (!mAggregates.isEmpty()) {
			aArgs.append(" aggregates=[").append(Joiner.on(", ").withKeyValueSeparator(" as ").join(mAggregates)).append("]");
		}
		aArgs.append(" card=").append(getCardinality());
		aArgs.append(" cost=").append(getCost());

		// With no group variables the text would start with a space, which trim removes; e.g.
		// group var 1 and aggregate target 3 give Group(by=[1] aggregates=[3 as …] card=… cost=…).
		return "Group(" + aArgs.toString().trim() + ")";
	}

	/**
	 * {@inheritDoc}
	 */
	public ImmutableSet<Integer> getGroupVars() {
		return mGroupVars;
	}

	/**
	 * {@inheritDoc}
	 */
	public ImmutableMap<Integer, Aggregate> getAggregates() {
		return mAggregates;
	}

	/**
	 * {@inheritDoc}
	 */
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public GroupPlanNodeBuilder toBuilder() {
		// Passes the cost and cardinality along with the arg, grouping variables and aggregates;
		// withAggregates copies this ImmutableMap into a HashMap, so later additions on the
		// builder leave this node untouched.
		return new GroupPlanNodeBuilderImpl().cost(mCost).cardinality(mCardinality).arg(getArg()).by(mGroupVars).withAggregates(mAggregates);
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
		
		// Matches any GroupPlanNode through its getters, not only this class, and then defers to
		// super.equals.
		if (theObj instanceof GroupPlanNode) {
			GroupPlanNode aNode = (GroupPlanNode) theObj;

			return mGroupVars.equals(aNode.getGroupVars()) && mAggregates.equals(aNode.getAggregates()) &&
		       super.equals(aNode);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only a subset of what equals compares, so equal nodes still produce equal hashes.
		return Objects.hashCode(PlanNodeType.Group, mGroupVars, mAggregates);
	}

	@Override
	public GroupPlanNode copy() {
		return new GroupPlanNodeImpl(this);
	}

	static final class GroupPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<GroupPlanNode> implements GroupPlanNodeBuilder {

		/**
		 * Starts as a list, so addGroupBy calls made before any by call can record duplicates;
		 * createNode collapses them through ImmutableSet.copyOf.
		 */
		private Collection<Integer> mGroupVars = Lists.newArrayListWithCapacity(1);

		private Map<Integer, Aggregate> mAggregates = Maps.newHashMapWithExpectedSize(2);

		@Override
		public ImmutableMap<Integer, Aggregate> getAggregates() {
			return ImmutableMap.copyOf(mAggregates);
		}

		@Override
		public ImmutableSet<Integer> getGroupVars() {
			return ImmutableSet.copyOf(mGroupVars);
		}

		public GroupPlanNodeBuilder by(final Collection<Integer> theGroupVars) {
			// Replaces the collection with a HashSet, so duplicates are dropped, order is lost and
			// later addGroupBy calls add to that set.
			mGroupVars = Sets.newHashSet(theGroupVars);
			return this;
		}

		public GroupPlanNodeBuilder addGroupBy(final int theVar) {
			mGroupVars.add(theVar);
			return this;
		}

		public boolean isAggregatedVar(int theVar) {
			return mAggregates.keySet().contains(theVar);
		}

		public boolean isGroupedBy(int theVar) {
			return mGroupVars.contains(theVar);
		}

		public GroupPlanNodeBuilder withAggregates(final Map<Integer, Aggregate> theAggregates) {
			// An ImmutableMap is copied into a HashMap so that withAggregate can put into it; any
			// other map is kept as passed and receives those later puts.
			mAggregates = theAggregates instanceof ImmutableMap ? Maps.newHashMap(theAggregates) : theAggregates;
			return this;
		}

		public GroupPlanNodeBuilder withAggregate(final Integer theVar, final Aggregate theAgg) {
			mAggregates.put(theVar, theAgg);
			return this;
		}

		@Override
		protected GroupPlanNode createNode() {
			// Cost and cardinality come straight from the argument node, so mArg must be set
			// before this runs.
			double aCost = mArg.getCost();
			Cardinality aCardinality = mArg.getCardinality();

			ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
			// Group variables the argument already assures, plus every aggregate target; e.g.
			// group vars {1,2}, an argument assuring {1,3} and aggregates on {5} give {1,5}. The
			// same set is also passed as all vars, and the subject, predicate, object and context
			// sets are empty.
			aAssured.addAll(Iterables.filter(mGroupVars, mArg.getAssuredVars()::contains));
			aAssured.addAll(mAggregates.keySet());

			// TODO: determine assured / possible vars better
			return new GroupPlanNodeImpl(mArg,
			                             ImmutableSet.copyOf(mGroupVars),
			                             ImmutableMap.copyOf(mAggregates),
			                             aCost,
			                             aCardinality,
			                             ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), aAssured.build(), aAssured.build());
		}

		@Override
		public GroupPlanNodeBuilder arg(PlanNode theNode) {
			// These overrides narrow the inherited setters' return types; each cast holds only
			// while the super call returns this builder.
			return (GroupPlanNodeBuilderImpl) super.arg(theNode);
		}

		@Override
		public GroupPlanNodeBuilder cost(double theCost) {
			return (GroupPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		public GroupPlanNodeBuilder cardinality(Cardinality theCardinality) {
			return (GroupPlanNodeBuilder) super.cardinality(theCardinality);
		}
	}
}
