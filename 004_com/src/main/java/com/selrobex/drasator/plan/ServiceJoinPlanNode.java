/*
 * Represents a join of a remote service query with one argument plan, keeping the service node
 * beside the single child argument. The builder combines the variable sets of both sides into the
 * node. Sort order carries over only when the service query reports that it preserves the
 * argument's ordering. toBuilder feeds the same service node, argument, cost and cardinality back
 * into a new builder.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

public class ServiceJoinPlanNode extends AbstractUnaryPlanNode {
    private final ServicePlanNode mServiceNode;

    ServiceJoinPlanNode(final ServicePlanNode theServiceNode,
                        final PlanNode theRight,
                        final double theCost,
                        final Cardinality theCardinality,
                        final ImmutableSet<Integer> theSubjVars,
                        final ImmutableSet<Integer> thePredVars,
                        final ImmutableSet<Integer> theObjVars,
                        final ImmutableSet<Integer> theContextVars,
                        final ImmutableSet<Integer> theAssuredVars,
                        final ImmutableSet<Integer> theAllVars) {
        super(theRight, true, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mServiceNode = theServiceNode;
    }

    ServiceJoinPlanNode(final ServiceJoinPlanNode toCopy) {
        super(toCopy);
        mServiceNode = toCopy.mServiceNode;
    }

    public ServicePlanNode getServiceNode() {
        return mServiceNode;
    }

    @Override
    public SortType getSortType() {
        // Sorted output carries over only when the service query keeps the argument's row order;
        // otherwise the join reports UNSORTED, whatever the argument's sort.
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
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof ServiceJoinPlanNode;
    }

    @Override
    public ServiceJoinPlanNode copy() {
        return new ServiceJoinPlanNode(this);
    }

    @Override
    public ServiceJoinPlanNodeBuilder toBuilder() {
        // The chained setters return the base builder type, hence the cast back to
        // ServiceJoinPlanNodeBuilder.
        return (ServiceJoinPlanNodeBuilder) new ServiceJoinPlanNodeBuilder().serviceNode(mServiceNode).arg(getArg()).cardinality(getCardinality()).cost(getCost());
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj instanceof ServiceJoinPlanNode) {
            final ServiceJoinPlanNode aNode = (ServiceJoinPlanNode) theObj;
            // Compares the service node first, then defers the rest to the base class equality.
            return mServiceNode.equals(aNode.getServiceNode()) && super.equals(aNode);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XOR of the base hash and the service node's hash, matching the two parts that equals
        // compares.
        return super.hashCode() ^ mServiceNode.hashCode();
    }

    @Override
    public String toString() {
        return "ServiceJoin(card=" + getCardinality() + ", cost=" + getCost() + ")";
    }

    public static class ServiceJoinPlanNodeBuilder extends AbstractUnaryPlanNodeBuilder<ServiceJoinPlanNode> {
        /**
         * Must be set, directly or through query, before building; createNode rejects a null
         * service node.
         */
        private ServicePlanNode mServiceNode;

        public ServiceJoinPlanNodeBuilder serviceNode(ServicePlanNode theServiceNode) {
            mServiceNode = theServiceNode;
            return this;
        }

        public ServiceJoinPlanNodeBuilder query(ServiceQuery q) {
            // Wraps the query in a service node through PlanNodes.serviceOf, replacing any service
            // node set before.
            return serviceNode(PlanNodes.serviceOf(q));
        }

        @Override
        protected ServiceJoinPlanNode createNode() {
            // Fails with a NullPointerException carrying this message when no service node was
            // given.
            Preconditions.checkNotNull(mServiceNode, "Service join must have a service query");
            final ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();

            // Each variable set is the union of the argument's and the service node's, so a
            // variable bound on either side appears once. Example: argument subjects {1, 2} and
            // service subjects {2, 3} give {1, 2, 3}.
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

            return new ServiceJoinPlanNode(mServiceNode, mArg, mCost, mCardinality, aSubjVars.build(), aPredVars.build(), aObjVars.build(), aCtxVars.build(), aAssuredVars.build(), aAllVars.build());
        }
    }
}
