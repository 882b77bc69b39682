/*
 * Plan node for grouping: it partitions its child's rows by a set of variable ids and binds
 * aggregate results to further variable ids. Nodes are made by GroupPlanNodeBuilderImpl, whose
 * createNode copies cost and cardinality straight from the child. It makes the group and aggregate
 * variables the node's assured and all variables, with empty subject, predicate, object and
 * context sets. toBuilder seeds a builder with this node's state, and copy() makes a new node
 * through the copy constructor.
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

final class GroupPlanNodeImpl extends AbstractUnaryPlanNode implements GroupPlanNode {

    private final ImmutableSet<Integer> mGroupVars;

    private final ImmutableMap<Integer, Aggregate> mAggregates;

    /**
     * Passes false as the duplicates flag to the superclass.
     */
    GroupPlanNodeImpl(PlanNode theArg, ImmutableSet<Integer> theGroupVars, ImmutableMap<Integer, Aggregate> theAggs, double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
        super(theArg, false, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mGroupVars = theGroupVars;
        mAggregates = theAggs;
    }

    /**
     * Group variables are shared with the source node since the set is immutable; aggregates go
     * through Copyables.copy.
     */
    private GroupPlanNodeImpl(GroupPlanNodeImpl theNode) {
        super(theNode);
        mGroupVars = theNode.mGroupVars;
        mAggregates = Copyables.copy(theNode.mAggregates);
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Group;
    }

    @Override
    public String toString() {
        // Produces, for example, "Group(by=[1, 2] aggregates=[3 as <aggregate>] card=<cardinality>
        // cost=<cost>)". Sections for empty group or aggregate lists are left out, and trim drops
        // the leading space left when the by section is missing.
        StringBuilder aArgs = new StringBuilder();
        if (!Iterables.isEmpty(mGroupVars)) {
            aArgs.append("by=[")
                    .append(Joiner.on(", ").join(mGroupVars))
                    .append("]");
        }
        if (!mAggregates.isEmpty()) {
            aArgs.append(" aggregates=[")
                    .append(Joiner.on(", ").withKeyValueSeparator(" as ").join(mAggregates))
                    .append("]");
        }
        aArgs.append(" card=")
                .append(getCardinality());
        aArgs.append(" cost=")
                .append(getCost());
        return "Group(" + aArgs.toString().trim() + ")";
    }

    @Override
    public ImmutableSet<Integer> getGroupVars() {
        return mGroupVars;
    }

    @Override
    public ImmutableMap<Integer, Aggregate> getAggregates() {
        return mAggregates;
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public GroupPlanNodeBuilder toBuilder() {
        return new GroupPlanNodeBuilderImpl().cost(mCost)
                .cardinality(mCardinality)
                .arg(getArg())
                .by(mGroupVars)
                .withAggregates(mAggregates);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof GroupPlanNodeImpl;
    }

    /**
     * Accepts any GroupPlanNode, not just this class, comparing group variables, aggregates and
     * then the superclass's state.
     */
    @Override
    public boolean equals(Object theObj) {
        if (theObj == null) {
            return false;
        }

        if (theObj == this) {
            return true;
        }

        if (theObj instanceof GroupPlanNode) {
            GroupPlanNode aNode = (GroupPlanNode) theObj;
            return mGroupVars.equals(aNode.getGroupVars())
                    && mAggregates.equals(aNode.getAggregates())
                    && super.equals(aNode);
        }

        return false;
    }

    /**
     * Hashes the node type together with the group variables and aggregates.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(PlanNodeType.Group, mGroupVars, mAggregates);
    }

    @Override
    public GroupPlanNode copy() {
        return new GroupPlanNodeImpl(this);
    }

    /**
     * Builder class for a {@link Group} node.
     *
     */
    static final class GroupPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<GroupPlanNode>
        implements GroupPlanNode.GroupPlanNodeBuilder {

        /**
         * Starts as a list, so addGroupBy without a prior by() can record a variable twice;
         * ImmutableSet.copyOf in createNode removes the duplicate.
         */
        private Collection<Integer> mGroupVars = Lists.newArrayListWithCapacity(1);

        private Map<Integer, Aggregate> mAggregates = Maps.newHashMapWithExpectedSize(2);

        /**
         * Returns immutable copies, so later builder changes do not affect values already
         * returned.
         */
        @Override
        public ImmutableMap<Integer, Aggregate> getAggregates() {
            return ImmutableMap.copyOf(mAggregates);
        }

        @Override
        public ImmutableSet<Integer> getGroupVars() {
            return ImmutableSet.copyOf(mGroupVars);
        }

        /**
         * Replaces the current group variables with a mutable set copy, which later addGroupBy
         * calls extend.
         */
        @Override
        public GroupPlanNodeBuilder by(Collection<Integer> theGroupVars) {
            mGroupVars = Sets.newHashSet(theGroupVars);
            return this;
        }

        @Override
        public GroupPlanNodeBuilder addGroupBy(int theVar) {
            mGroupVars.add(theVar);
            return this;
        }

        @Override
        public boolean isAggregatedVar(int theVar) {
            return mAggregates.keySet().contains(theVar);
        }

        @Override
        public boolean isGroupedBy(int theVar) {
            return mGroupVars.contains(theVar);
        }

        /**
         * Immutable maps are copied into a HashMap so later withAggregate calls can put into it.
         * Any other map is kept as given, so withAggregate then writes into the caller's map.
         */
        @Override
        public GroupPlanNodeBuilder withAggregates(Map<Integer, Aggregate> theAggregates) {
            mAggregates = theAggregates instanceof ImmutableMap ? Maps.newHashMap(theAggregates) : theAggregates;
            return this;
        }

        public GroupPlanNodeBuilder withAggregate(Integer theVar, Aggregate theAgg) {
            mAggregates.put(theVar, theAgg);
            return this;
        }

        /**
         * Assured and all variables are both the union of group and aggregate variables: grouping
         * by {1} with an aggregate bound to 3 gives {1, 3}.
         */
        protected GroupPlanNode createNode() {
            double aCost = mArg.getCost(); // cost stays about the same
            Cardinality aCardinality = mArg.getCardinality(); // group by cardinality?  min(card)? put in statistics

            ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
            aAssured.addAll(mGroupVars);
            aAssured.addAll(mAggregates.keySet());

            return new GroupPlanNodeImpl(mArg,
                                         ImmutableSet.copyOf(mGroupVars),
                                         ImmutableMap.copyOf(mAggregates),
                                         aCost,
                                         aCardinality,
                                         ImmutableSet.of(),
                                         ImmutableSet.of(),
                                         ImmutableSet.of(),
                                         ImmutableSet.of(),
                                         aAssured.build(),
                                         aAssured.build());
        }

        /**
         * These overrides only narrow the return type, so chained calls stay on
         * GroupPlanNodeBuilder.
         */
        @Override
        public GroupPlanNodeBuilder arg(PlanNode theNode) {
            return (GroupPlanNodeBuilder) super.arg(theNode);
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
