/*
 * Implements the service leaf node, holding the query and silent flag alongside the cost,
 * cardinality and variable sets kept by the base class. Nodes come only from the nested builder or
 * by copying. The builder takes every variable from the query: all variables always, and assured
 * variables only when not silent. Equality and hashing cover the flag, the query and the base
 * state, and the node always reports itself unsorted.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * <p>An immutable implementation of the {@link ServicePlanNode} interface.</p>
 */
final class ServicePlanNodeImpl extends AbstractPlanNode implements ServicePlanNode {

    /**
     * When true, createNode leaves the assured variable set empty.
     */
    private final boolean mIsSilent;

    private final ServiceQuery mQuery;

    /**
     * Private, so nodes come only from the builder or copy; createNode always passes empty
     * subject, predicate, object and context sets.
     */
    private ServicePlanNodeImpl(double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars, boolean theIsSilent, ServiceQuery theQuery) {
        super(theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

        mIsSilent = theIsSilent;
        mQuery = theQuery;
    }

    private ServicePlanNodeImpl(ServicePlanNodeImpl theNode) {
        super(theNode);

        mIsSilent = theNode.mIsSilent;
        mQuery = theNode.mQuery;
    }

    /**
     * Every variable of the query counts as bound, whatever the silent flag.
     */
    @Override
    public Set<Integer> getBoundVars() {
        return getAllVars();
    }

    @Override
    public ServiceQuery getQuery() {
        return mQuery;
    }

    @Override
    public boolean isSilent() {
        return mIsSilent;
    }

    @Override
    public ServicePlanNode copy() {
        return new ServicePlanNodeImpl(this);
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Service;
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ServicePlanNodeBuilder toBuilder() {
        // The copy constructor takes the query and silent flag, and cost and cardinality are set here.
        return new ServicePlanNodeBuilderImpl(this)
                .cost(getCost())
                .cardinality(getCardinality());
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof ServicePlanNodeImpl;
    }

    /**
     * Compares the flag and query (Guava's Objects.equal tolerates null), then the base state.
     */
    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj instanceof ServicePlanNodeImpl) {
            ServicePlanNodeImpl aNode = (ServicePlanNodeImpl) theObj;

            return mIsSilent == aNode.isSilent()
                    && Objects.equal(mQuery, aNode.mQuery)
                    && super.equals(aNode);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the flag, query and base hash, the same three parts that equals compares.
        return Objects.hashCode(mIsSilent, getQuery(), super.hashCode());
    }

    @Override
    public SortType getSortType() {
        return SortType.UNSORTED;
    }

    public static final class ServicePlanNodeBuilderImpl extends AbstractPlanNodeBuilder<ServicePlanNode> implements ServicePlanNodeBuilder {

        private boolean mIsSilent = false;

        private ServiceQuery mQuery;

        public ServicePlanNodeBuilderImpl() {
        }

        /**
         * Takes only the query and silent flag; cost and cardinality stay unset here.
         */
        public ServicePlanNodeBuilderImpl(ServicePlanNode theNode) {
            mQuery = theNode.getQuery();
            mIsSilent = theNode.isSilent();
        }

        /**
         * Throws IllegalStateException when no query was set.
         */
        @Override
        protected void validate() {
            super.validate();

            Preconditions.checkState(mQuery != null, "You must specify a query for the service");
        }

        /**
         * Throws IllegalArgumentException without a query. Example: a query with all vars {4,5}
         * and assured vars {4} gives assured {4} when not silent and an empty assured set when
         * silent; all vars are {4,5} either way.
         */
        @Override
        protected ServicePlanNode createNode() {
            Preconditions.checkArgument(mQuery != null, "Service query cannot be null");

            return new ServicePlanNodeImpl(getCost(),
                    getCardinality(),
                    ImmutableSet.of(),
                    ImmutableSet.of(),
                    ImmutableSet.of(),
                    ImmutableSet.of(),
                    mIsSilent ? ImmutableSet.of() : mQuery.getAssuredVars(),
                    mQuery.getAllVars(),
                    mIsSilent,
                    mQuery);
        }

        /**
         * Overridden only to narrow the return type for chaining; cardinality below does the same.
         */
        @Override
        public ServicePlanNodeBuilder cost(double theCost) {
            super.cost(theCost);

            return this;
        }

        @Override
        public ServicePlanNodeBuilder cardinality(Cardinality theCardinality) {
            super.cardinality(theCardinality);

            return this;
        }

        @Override
        public ServicePlanNodeBuilder query(ServiceQuery theQuery) {
            mQuery = theQuery;

            return this;
        }

        @Override
        public boolean isSilent() {
            return mIsSilent;
        }

        @Override
        public ServicePlanNodeBuilder silent(boolean theSilent) {
            mIsSilent = theSilent;

            return this;
        }
    }
}
