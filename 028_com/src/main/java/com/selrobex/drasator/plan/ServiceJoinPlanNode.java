/*
 * Represents a join of one argument node with a service node: the argument is kept by the unary
 * base class and the service node beside it. The builder takes the service node directly or wraps
 * a ServiceQuery into one. It unions the variable sets of argument and service and passes cost and
 * cardinality through unchanged. Sort order is inherited from the argument only when the service
 * query says it keeps join argument ordering.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * <p>A plan node that represents a join of its argument with a service.</p>
 */
public class ServiceJoinPlanNode extends AbstractUnaryPlanNode {

    /**
     * Non-null in any node built by the builder, because createNode rejects a missing one.
     */
    private final ServicePlanNode mServiceNode;

    ServiceJoinPlanNode(ServicePlanNode theServiceNode, PlanNode theRight, double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
        super(theRight, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

        mServiceNode = theServiceNode;
    }

    /**
     * Shares the service node reference with the source node.
     */
    ServiceJoinPlanNode(ServiceJoinPlanNode toCopy) {
        super(toCopy);

        mServiceNode = toCopy.mServiceNode;
    }

    public ServicePlanNode getServiceNode() {
        return mServiceNode;
    }

    /**
     * The argument's sort type carries over only when the service query reports that it preserves
     * join argument ordering; otherwise the result is reported as unsorted.
     */
    @Override
    public SortType getSortType() {
        if (mServiceNode.getQuery().preservesJoinArgumentOrdering()) {
            return getArg().getSortType();
        }
        else {
            return SortType.UNSORTED;
        }
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.ServiceJoin;
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof ServiceJoinPlanNode;
    }

    @Override
    public ServiceJoinPlanNode copy() {
        return new ServiceJoinPlanNode(this);
    }

    /**
     * The cast is needed because the last call in the chain returns a base builder type. Variable
     * sets are not passed along; they are recomputed from the argument and service node on build.
     */
    @Override
    public ServiceJoinPlanNodeBuilder toBuilder() {
        return (ServiceJoinPlanNodeBuilder)new ServiceJoinPlanNodeBuilder().
                serviceNode(mServiceNode).
                arg(getArg()).
                cardinality(getCardinality()).
                cost(getCost());
    }

    /**
     * Compares the service node first, then defers to the base class equality.
     */
    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj instanceof ServiceJoinPlanNode) {
            ServiceJoinPlanNode aNode = (ServiceJoinPlanNode) theObj;

            return mServiceNode.equals(aNode.getServiceNode())
                    && super.equals(aNode);
        }
        else {
            return false;
        }
    }

    /**
     * XOR of the base hash and the service node hash; nodes equal under equals match on both
     * parts, so their hashes agree.
     */
    @Override
    public int hashCode() {
        return super.hashCode() ^ mServiceNode.hashCode();
    }

    @Override
    public String toString() {
        return "ServiceJoin(card=" + getCardinality() + ", cost=" + getCost() + ")";
    }

    public static class ServiceJoinPlanNodeBuilder extends AbstractUnaryPlanNodeBuilder<ServiceJoinPlanNode>
    {
        private ServicePlanNode mServiceNode;

        public ServiceJoinPlanNodeBuilder serviceNode(ServicePlanNode theServiceNode){
            mServiceNode = theServiceNode;
            return this;
        }

        /**
         * Wraps the query in a service node through PlanNodes.serviceOf, replacing any service
         * node set earlier.
         */
        public ServiceJoinPlanNodeBuilder query(ServiceQuery q) {
            return serviceNode(PlanNodes.serviceOf(q));
        }

        /**
         * Fails with a NullPointerException when no service node was set. Each variable set is the
         * union of the argument's and the service's: for example, argument all vars {1,2} and
         * service {2,3} give {1,2,3}. Cost and cardinality are taken as set on the builder.
         */
        @Override
        protected ServiceJoinPlanNode createNode() {
            Preconditions.checkNotNull(mServiceNode, "Service join must have a service query");

            final ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();

            aSubjVars.addAll(mArg.getSubjectVars());
            aSubjVars.addAll(mServiceNode.getSubjectVars());
            aPredVars.addAll(mArg.getPredicateVars());
            aPredVars.addAll(mServiceNode.getPredicateVars());
            aObjVars.addAll(mArg.getObjectVars());
            aObjVars.addAll(mServiceNode.getObjectVars());
            aCtxVars.addAll(mArg.getContextVars());
            aCtxVars.addAll(mServiceNode.getContextVars());
            aAllVars.addAll(mArg.getAllVars());
            aAllVars.addAll(mServiceNode.getAllVars());
            aAssuredVars.addAll(mArg.getAssuredVars());
            aAssuredVars.addAll(mServiceNode.getAssuredVars());

            return new ServiceJoinPlanNode(mServiceNode, mArg,
                    mCost,
                    mCardinality,
                    aSubjVars.build(),
                    aPredVars.build(),
                    aObjVars.build(),
                    aCtxVars.build(),
                    aAssuredVars.build(),
                    aAllVars.build());
        }
    }
}
