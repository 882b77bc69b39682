/*
 * Represents a plan step that combines the results of two child plans into one, built only through
 * its nested builder or the copy constructor. The builder derives the variable sets from the two
 * children: each role set is the intersection of both sides and the all-variables set is their
 * union. The sort type is the intersection of the children's sort types, and visitors reach this
 * node through the union visit overload.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

/**
 * <p>Operator which combines elements from the two downstream operators.
 * </p>
 *
 */
final class UnionPlanNodeImpl extends AbstractBinaryPlanNode implements UnionPlanNode {

    private UnionPlanNodeImpl(final PlanNode theLeft,
                              final PlanNode theRight,
                              final double theCost,
                              final Cardinality theCardinality,
                              final ImmutableSet<Integer> theSubjVars,
                              final ImmutableSet<Integer> thePredVars,
                              final ImmutableSet<Integer> theObjVars,
                              final ImmutableSet<Integer> theContextVars,
                              final ImmutableSet<Integer> theAssuredVars,
                              final ImmutableSet<Integer> theAllVars) {

        super(theLeft,
              theRight,
              true,
              theCost,
              theCardinality,
              theSubjVars,
              thePredVars,
              theObjVars,
              theContextVars,
              theAssuredVars,
              theAllVars);
    }

    private UnionPlanNodeImpl(final UnionPlanNodeImpl theUnionNode) {
        super(theUnionNode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Union;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UnionPlanNodeBuilder toBuilder() {
        // Variable sets are not copied into the builder; createNode recomputes them from the
        // children, so a replaced child also updates the sets.
        return new UnionPlanNodeBuilderImpl().left(getLeft()).right(getRight()).cost(getCost()).cardinality(getCardinality());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortType getSortType() {
        // The result is only ordered by what both inputs share, since rows from the two sides are
        // combined.
        return getLeft().getSortType().intersect(getRight().getSortType());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Sort keys appear in the text only when the node is sorted, for example Union(card=...
        // cost=...) for an unsorted union.
        return "Union(" + (getSortType().isSorted() ? "sort keys=" + getSortType().getSortKeys() + " " : "") +
               "card=" + getCardinality() +
               " cost=" + getCost() +
               ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UnionPlanNode copy() {
        return new UnionPlanNodeImpl(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        // Limits equality to this implementation class, so other binary nodes with the same
        // children are never equal to a union.
        return theObj instanceof UnionPlanNodeImpl;
    }

    static final class UnionPlanNodeBuilderImpl extends AbstractBinaryPlanNodeBuilder<UnionPlanNode> implements UnionPlanNodeBuilder {

        /**
         * {@inheritDoc}
         */
        @Override
        public UnionPlanNodeBuilderImpl left(PlanNode theLeft) {
            super.left(theLeft);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public UnionPlanNodeBuilderImpl right(PlanNode theRight) {
            super.right(theRight);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public UnionPlanNodeBuilderImpl cost(final double theCost) {
            // The cast returns this builder as its concrete type so calls can be chained; the
            // parent cost setter returns a supertype.
            return (UnionPlanNodeBuilderImpl) super.cost(theCost);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public UnionPlanNodeBuilderImpl cardinality(final Cardinality theCardinality) {
            return (UnionPlanNodeBuilderImpl) super.cardinality(theCardinality);
        }

        @Override
        protected UnionPlanNode createNode() {
            // All variables are the union of both sides: left {1,2} and right {2,3} give {1,2,3}.
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            aAllVars.addAll(mLeft.getAllVars());
            aAllVars.addAll(mRight.getAllVars());
            return new UnionPlanNodeImpl(mLeft,
                                         mRight,
                                         mCost,
                                         mCardinality,
                                         Sets.intersection(getLeft().getSubjectVars(), getRight().getSubjectVars()).immutableCopy(),
                                         Sets.intersection(getLeft().getPredicateVars(), getRight().getPredicateVars()).immutableCopy(),
                                         Sets.intersection(getLeft().getObjectVars(), getRight().getObjectVars()).immutableCopy(),
                                         Sets.intersection(getLeft().getContextVars(), getRight().getContextVars()).immutableCopy(),
                                         Sets.intersection(getLeft().getAssuredVars(), getRight().getAssuredVars()).immutableCopy(),
                                         aAllVars.build());
        }
    }
}
