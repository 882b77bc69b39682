/*
 * Implements the plan node for a remote service call, holding the service query and a silent flag,
 * with a builder that creates the node from a query. The node's variables come from the query: all
 * of its variables count as bound, and its assured variables count only when the service is not
 * silent. Its output is always reported as unsorted, and toBuilder restarts from the query and the
 * flag alone.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

final class ServicePlanNodeImpl extends AbstractPlanNode implements ServicePlanNode {

    /**
     * When set, the node assures no variables, as createNode below shows.
     */
    private final boolean mIsSilent;

    private final ServiceQuery mQuery;

    private ServicePlanNodeImpl(final boolean theDuplicates,
                               final double theCost,
                               final Cardinality theCardinality,
                               final ImmutableSet<Integer> theSubjVars,
                               final ImmutableSet<Integer> thePredVars,
                               final ImmutableSet<Integer> theObjVars,
                               final ImmutableSet<Integer> theContextVars,
                               final ImmutableSet<Integer> theAssuredVars,
                               final ImmutableSet<Integer> theAllVars,
                               final boolean theIsSilent,
                               final ServiceQuery theQuery) {
        super(theDuplicates, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mIsSilent = theIsSilent;
        mQuery = theQuery;
    }

    private ServicePlanNodeImpl(final ServicePlanNodeImpl theNode) {
        super(theNode);
        mIsSilent = theNode.mIsSilent;
        mQuery = theNode.mQuery;
    }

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
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ServicePlanNodeBuilder toBuilder() {
        return new ServicePlanNodeBuilderImpl(this);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof ServicePlanNodeImpl;
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj instanceof ServicePlanNodeImpl) {
            final ServicePlanNodeImpl aNode = (ServicePlanNodeImpl) theObj;
            // Equal only with the same silent flag, an equal query and equal base state.
            return mIsSilent == aNode.isSilent() &&
                   Objects.equal(mQuery, aNode.mQuery) && super.equals(aNode);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three parts that equals compares.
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
            super();
        }

        public ServicePlanNodeBuilderImpl(ServicePlanNode theNode) {
            // Only the query and the silent flag are taken from the node; cost and cardinality
            // come from the builder's own settings.
            mQuery = theNode.getQuery();
            mIsSilent = theNode.isSilent();
        }

        @Override
        protected void validate() {
            super.validate();
            // Throws IllegalStateException when no query has been set.
            Preconditions.checkState(mQuery != null, "You must specify a query for the service");
        }

        @Override
        protected ServicePlanNode createNode() {
            // Repeats the null check, here as an IllegalArgumentException.
            Preconditions.checkArgument(mQuery != null, "Service query cannot be null");

            // The first argument sets duplicates to true, and the subject, predicate, object and
            // context sets stay empty; only the query's all and assured variables are used.
            // Example: a query assuring {5} with all variables {5, 7} gives assured {5} when not
            // silent, assured {} when silent, and all {5, 7} either way.
            return new ServicePlanNodeImpl(true,
                                          getCost(),
                                          getCardinality(),
                                          ImmutableSet.<Integer>of(),
                                          ImmutableSet.<Integer>of(),
                                          ImmutableSet.<Integer>of(),
                                          ImmutableSet.<Integer>of(),
                                          // silent services do NOT assure any variables
                                          mIsSilent ? ImmutableSet.<Integer>of() : mQuery.getAssuredVars(),
                                          mQuery.getAllVars(),
                                          mIsSilent,
                                          mQuery);
        }

        @Override
        public ServicePlanNodeBuilder cost(double theCost) {
            // Overridden only to narrow the return type for chaining; the base builder stores the
            // value.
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
