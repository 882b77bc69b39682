/*
 * Plan node that orders one input by a list of OrderBy expressions; the nested builder gathers
 * order, input, cost and cardinality and passes them to the main constructor in createNode. The
 * duplicate flag and every variable set come straight from the input, so ordering changes neither.
 * The hash is fixed at construction, and equals compares it before the deeper checks.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link OrderPlanNode}.
 *
 */
final class OrderPlanNodeImpl extends AbstractUnaryPlanNode implements OrderPlanNode {

    /**
     * Immutable, so the copy constructor can share it and the cached hash stays valid.
     */
    private final ImmutableList<OrderBy> mOrder;
    private final int                    mHashCode;

    OrderPlanNodeImpl(final PlanNode theArg, final List<OrderBy> theOrder, final double theCost, final double theCardinality) {
        super(theArg, theArg.hasDuplicates(), theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());
        // copyOf snapshots the builder's list, so later edits to the list given to orderBy do not
        // reach the node.
        mOrder = ImmutableList.copyOf(theOrder);
        // Only type and order feed the hash, so order nodes over different inputs can share a
        // hash; equals settles that through super.equals.
        mHashCode = Objects.hashCode(getType(), mOrder);
    }

    protected OrderPlanNodeImpl(final OrderPlanNodeImpl theNode) {
        super(theNode);
        mOrder = theNode.mOrder;
        mHashCode = Objects.hashCode(getType(), mOrder);
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Order;
    }

    @Override
    public final OrderPlanNodeBuilder toBuilder() {
        return new OrderNodeBuilderImpl().orderBy(getOrder())
                                         .arg(getArg())
                                         .cost(getCost())
                                         .cardinality(getCardinality());
    }

    @Override
    public final SortType getSortType() {
        // Reported for any order list, including an empty one.
        return SortType.EXPRESSION;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public OrderPlanNode copy() {
        return new OrderPlanNodeImpl(this);
    }

    @Override
    public String toString() {
        return "OrderBy(" + mOrder +
               ", card=" + getCardinality() +
               ", cost=" + getCost() +
               ')';
    }

    @Override
    public List<OrderBy> getOrder() {
        return mOrder;
    }

    @Override
    public boolean equals(final Object theObj) {
        // The hash comparison is a cheap early reject; the order list is compared last.
        return theObj instanceof OrderPlanNodeImpl
               && ((OrderPlanNodeImpl) theObj).mHashCode == mHashCode
               && super.equals(theObj)
               && ((OrderPlanNodeImpl) theObj).mOrder.equals(mOrder);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof OrderPlanNodeImpl;
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    static final class OrderNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<OrderPlanNode> implements OrderPlanNodeBuilder {
        /**
         * Empty by default, so a builder that never calls orderBy creates a node with no sort
         * keys.
         */
        private List<OrderBy> mOrder = Collections.emptyList();

        @Override
        public OrderPlanNodeBuilder cardinality(final double theCardinality) {
            // The cast succeeds only when the base builder returns this same instance.
            return (OrderPlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public OrderPlanNodeBuilder cost(final double theCost) {
            return (OrderPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        public OrderPlanNodeBuilder orderBy(final OrderBy... theOrder) {
            return orderBy(Arrays.asList(theOrder));
        }

        @Override
        public OrderPlanNodeBuilder orderBy(final List<OrderBy> theOrder) {
            // Kept by reference until createNode copies it.
            mOrder = theOrder;
            return this;
        }

        @Override
        public OrderPlanNodeBuilder arg(PlanNode theNode) {
            super.arg(theNode);
            return this;
        }

        @Override
        protected OrderPlanNode createNode() {
            return new OrderPlanNodeImpl(mArg, mOrder, mCost, mCardinality);
        }
    }
}
