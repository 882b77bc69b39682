/*
 * Represents a plan node that orders the rows of a single argument plan by a list of sort keys,
 * each an ascending or descending expression. It takes its duplicates flag and every variable set
 * directly from the argument. It holds the keys as an immutable list and caches a hash over the
 * node type and that list. The nested builder collects the argument, keys, cost and cardinality
 * and creates the node through the package-private constructor; toBuilder reverses this so
 * modified nodes can be derived.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link OrderPlanNode}.
 */
final class OrderPlanNodeImpl extends AbstractUnaryPlanNode implements OrderPlanNode {

    /**
     * Sort keys in priority order; the list is immutable, so getOrder can return it directly.
     */
    private final ImmutableList<OrderBy> mOrder;
    /**
     * Hash over the node type and the sort keys only; the argument is not included, so nodes that
     * order different arguments by the same keys share a hash and are told apart in equals.
     */
    private final int mHashCode;

    OrderPlanNodeImpl(final PlanNode theArg, final List<OrderBy> theOrder, final double theCost, final Cardinality theCardinality) {
        // A null argument fails here with NullPointerException when its duplicates flag is read.
        super(theArg, theArg.hasDuplicates(), theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());
        // Copying detaches the node from the caller's list; ImmutableList.copyOf rejects null
        // elements with NullPointerException.
        mOrder = ImmutableList.copyOf(theOrder);
        mHashCode = Objects.hashCode(PlanNodeType.Order, mOrder);
    }
    
    protected OrderPlanNodeImpl(final OrderPlanNodeImpl theNode) {
        super(theNode);
        
        // Each OrderBy is copied, and that copy also copies its expression, so the new node shares
        // no sort key with the source.
        ImmutableList.Builder<OrderBy> aBuilder = ImmutableList.builder();
        for (final OrderBy aOrderBy : theNode.mOrder) {
            aBuilder.add(aOrderBy.copy());
        }
        
        mOrder = aBuilder.build();
        mHashCode = Objects.hashCode(PlanNodeType.Order, mOrder);
    }
    

    /**
     * @see com.selrobex.drasator.plan.PlanNode#getType()
     */
    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Order;
    }

    /**
     * @see com.selrobex.drasator.plan.AbstractPlanNode#toBuilder()
     */
    @Override
    public final OrderPlanNodeBuilder toBuilder() {
        return
            new OrderNodeBuilderImpl()
                .orderBy(getOrder())
                .arg(getArg())
                .cost(getCost())
                .cardinality(getCardinality());
    }

    /**
     * @see com.selrobex.drasator.plan.PlanNode#getSortType()
     */
    @Override
    public final SortType getSortType() {
        return SortType.EXPRESSION;
    }

    /**
     * @see com.selrobex.drasator.plan.PlanNode#accept(com.selrobex.drasator.plan.PlanNodeVisitor)
     */
    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public OrderPlanNode copy() {
        return new OrderPlanNodeImpl(this);
    }

    /**
     * @see com.selrobex.drasator.plan.AbstractPlanNode#toString()
     */
    @Override
    public String toString() {
        return "OrderBy(" + mOrder + ", card=" + getCardinality() + ", cost=" + getCost() + ")";
    }

    /**
     * @see com.selrobex.drasator.plan.OrderPlanNode#getOrder()
     */
    @Override
    public List<OrderBy> getOrder() {
        return mOrder;
    }

    /**
     * @see com.selrobex.drasator.plan.AbstractPlanNode#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object theObj) {
        // The cached hashes are compared first as a cheap filter before super.equals and the full
        // list comparison run.
        return theObj instanceof OrderPlanNodeImpl
               && ((OrderPlanNodeImpl) theObj).mHashCode == mHashCode
               && super.equals(theObj)
               && ((OrderPlanNodeImpl) theObj).mOrder.equals(mOrder);
    }

    /**
     * @see com.selrobex.drasator.plan.AbstractPlanNode#canEquals(java.lang.Object)
     */
    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof OrderPlanNodeImpl;
    }

    /**
     * @see com.selrobex.drasator.plan.AbstractPlanNode#hashCode()
     */
    @Override
    public int hashCode() {
        return mHashCode;
    }

    static final class OrderNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<OrderPlanNode> implements OrderPlanNodeBuilder {
        /**
         * Defaults to no sort keys, so a node built without orderBy has an empty order list.
         */
        private List<OrderBy> mOrder = Collections.emptyList();

        @Override
        public OrderPlanNodeBuilder cardinality(final Cardinality theCardinality) {
            return (OrderPlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public OrderPlanNodeBuilder cost(final double theCost) {
            return (OrderPlanNodeBuilder) super.cost(theCost);
        }

        /**
         * @see com.selrobex.drasator.plan.OrderPlanNode.OrderPlanNodeBuilder#orderBy(com.selrobex.drasator.plan.OrderBy[])
         */
        @Override
        public OrderPlanNodeBuilder orderBy(final OrderBy... theOrder) {
            // Wraps the varargs array as a list view; the node constructor's copy later detaches
            // it.
            return orderBy(Arrays.asList(theOrder));
        }

        /**
         * @see com.selrobex.drasator.plan.OrderPlanNode.OrderPlanNodeBuilder#orderBy(java.util.List)
         */
        @Override
        public OrderPlanNodeBuilder orderBy(final List<OrderBy> theOrder) {
            mOrder = theOrder;
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.AbstractUnaryPlanNodeBuilder#arg(com.selrobex.drasator.plan.PlanNode)
         */
        @Override
        public OrderPlanNodeBuilder arg(final PlanNode theNode) {
            super.arg(theNode);
            return this;
        }

       /**
        * @see com.selrobex.drasator.plan.AbstractPlanNodeBuilder#createNode()
        */
        @Override
        protected OrderPlanNode createNode() {
            // Cost and cardinality are taken from the builder as they were set, not from the
            // argument.
            return new OrderPlanNodeImpl(mArg, mOrder, mCost, mCardinality);
        }
    }
}
