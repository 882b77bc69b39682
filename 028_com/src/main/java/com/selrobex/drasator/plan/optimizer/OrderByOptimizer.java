/*
 * Rewrites a limited slice over an ORDER BY under a projection, possibly with DISTINCT or REDUCED
 * between them, so that the ordering node also carries the slice's offset and limit. The
 * optimizing visitor matches two shapes: Slice over Projection over Order, and Slice over
 * Distinct/Reduced over Projection over Order. In either case it recursively optimizes the subtree
 * below the ordering and builds an OrderLimitOffsetPlanNode in place of the Order node. The
 * private node class and its Builder hold the order clauses, offset and limit, and every other
 * plan shape gets the default transformation.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractUnaryPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.Slice;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Optimize for ORDER BY ... LIMIT queries, replacing ORDER BY with an OrderBy implementation that also knows the offset and limit
 *
 */
@OptionalOptimizer
final class OrderByOptimizer extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "orderby.limit";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new OptimizingVisitor() {
            @Override
            protected PlanNode transform(SlicePlanNode theSlice) {
                PlanNode aArg = theSlice.getArg();
                UnaryPlanNode aDistinct = null;

                // A slice without a limit has nothing to pass down, so only the default handling
                // applies.
                if (!theSlice.hasLimit()) {
                    return super.transform(theSlice);
                }
                else if (aArg instanceof DistinctPlanNode || aArg instanceof ReducedPlanNode) {
                    // DISTINCT or REDUCED is stepped over and remembered, because the projection
                    // and order may sit beneath it; later steps pick a case by whether aDistinct
                    // is null.
                    aDistinct = (UnaryPlanNode) aArg;
                    aArg = aDistinct.getArg();
                }

                if (aArg instanceof ProjectionPlanNode) {
                    ProjectionPlanNode aProjection = (ProjectionPlanNode) aArg;

                    if (aProjection.getArg() instanceof OrderPlanNode) {
                        OrderPlanNode aOrder = (OrderPlanNode) aProjection.getArg();

                        if (aDistinct == null) {
                            // Without duplicate removal the result is Slice > Projection >
                            // OrderLimitOffset > (optimized child). Only the Order node is
                            // replaced, and its cost is taken from the optimized child.
                            aArg = TransformingPlanNodeVisitor.transform(aOrder.getArg(), this);
                            aOrder = new OrderLimitOffsetPlanNode(aOrder.getOrder(), aArg, theSlice.getOffset(), theSlice.getLimit(), aArg.getCost());
                            aProjection = aProjection.toBuilder().arg(aOrder).build();
                            // The original slice stays on top, rebuilt around the new projection.
                            return theSlice.toBuilder().arg(aProjection).build();
                        }
                        else if (allOrderVarsInProjection(aProjection, aOrder)) {
                            // The result is Slice > OrderLimitOffset > Distinct/Reduced >
                            // Projection > (optimized child). The old Order node is dropped and
                            // its clauses are reused, and the cost comes from the optimized child,
                            // not from the distinct node.
                            aArg = TransformingPlanNodeVisitor.transform(aOrder.getArg(), this);
                            aProjection = aProjection.toBuilder().arg(aArg).build();
                            aDistinct = (UnaryPlanNode) aDistinct.toBuilder().arg(aProjection).build();
                            aOrder = new OrderLimitOffsetPlanNode(aOrder.getOrder(), aDistinct, theSlice.getOffset(), theSlice.getLimit(), aArg.getCost());
                            return theSlice.toBuilder().arg(aOrder).build();
                        }
                    }
                }

                // Any other shape, such as a projection whose argument is not an Order node, falls
                // back to the default transformation.
                return super.transform(theSlice);
            }

            // Returns true when, for each ORDER BY clause, the variables collected from its
            // expression all lie in the projected set; an empty order list yields true. For
            // example, with projected variables {1,2}, a clause over variables 1 and 2 passes,
            // while one over variable 3 returns false.
            private boolean allOrderVarsInProjection(ProjectionPlanNode theProjection, OrderPlanNode theOrder) {
                Set<Integer> aProjectedVars = theProjection.getProjection().getProjectedVariables();

                for (OrderBy aOrderBy : theOrder.getOrder()) {
                    if (!aProjectedVars.containsAll(CollectVariables.vars(aOrderBy.getExpression()))) {
                        return false;
                    }
                }

                return true;
            }
        };
    }

    @Override
    public boolean needsUpToDateCosts() {
        // Reports that this optimizer does not ask for refreshed costs before it runs.
        return false;
    }

    /**
     * Order node that also implements Slice, so it reports the offset and limit of the slice it
     * was built from. Its cardinality and all of its variable sets are taken from its argument
     * when it is constructed.
     */
    private static class OrderLimitOffsetPlanNode extends AbstractUnaryPlanNode implements OrderPlanNode, Slice {
        private final List<OrderBy> mOrderClauses;
        private final long mOffset;
        private final long mLimit;

        OrderLimitOffsetPlanNode(List<OrderBy> theOrderBy, PlanNode theArg, long theOffset, long theLimit, double theCost) {
            super(theArg,
                  theCost,
                  theArg.getCardinality(),
                  theArg.getSubjectVars(),
                  theArg.getPredicateVars(),
                  theArg.getObjectVars(),
                  theArg.getContextVars(),
                  theArg.getAssuredVars(),
                  theArg.getAllVars());
            mOrderClauses = theOrderBy;
            mOffset = theOffset;
            mLimit = theLimit;
        }

        /**
         * The copy shares the same order clause list with the source node rather than copying it.
         */
        OrderLimitOffsetPlanNode(OrderLimitOffsetPlanNode theOrderLimitOffsetPlanNode) {
            super(theOrderLimitOffsetPlanNode);
            mOrderClauses = theOrderLimitOffsetPlanNode.mOrderClauses;
            mOffset = theOrderLimitOffsetPlanNode.mOffset;
            mLimit = theOrderLimitOffsetPlanNode.mLimit;
        }

        @Override
        public PlanNodeType getType() {
            // Reports the plain Order type, so code that switches on the type treats it like any
            // other ordering node.
            return PlanNodeType.Order;
        }

        @Override
        public String toString() {
            // The limit is printed only when set, e.g. OrderLimitOffset(orderBy=[...], offset=5,
            // limit=10); with a limit of -1 that part is left out.
            return "OrderLimitOffset(orderBy=" + getOrder() + ", offset=" + mOffset + (hasLimit() ? ", limit=" + mLimit : "") + ")";
        }

        @Override
        public void accept(PlanNodeVisitor theVisitor) {
            theVisitor.visit(this);
        }

        @Override
        public List<OrderBy> getOrder() {
            return mOrderClauses;
        }

        @Override
        public OrderPlanNode.OrderPlanNodeBuilder toBuilder() {
            // The builder starts from this node's clauses, argument, offset, limit and cost; it
            // has no setter for offset or limit.
            return new Builder(mOrderClauses, getArg(), mOffset, mLimit, mCost);
        }

        @Override
        public long getOffset() {
            return mOffset;
        }

        @Override
        public long getLimit() {
            return mLimit;
        }

        @Override
        public boolean hasLimit() {
            // -1 marks no limit; any other value, including 0, counts as a limit.
            return mLimit != -1L;
        }

        @Override
        public OrderLimitOffsetPlanNode copy() {
            return new OrderLimitOffsetPlanNode(this);
        }

        @Override
        protected boolean canEquals(Object theObj) {
            return theObj instanceof OrderLimitOffsetPlanNode;
        }

        @Override
        public boolean equals(Object theObj) {
            if (theObj == null) {
                return false;
            }
            else if (theObj == this) {
                return true;
            }
            else if (theObj instanceof OrderLimitOffsetPlanNode) {
                OrderLimitOffsetPlanNode aNode = (OrderLimitOffsetPlanNode) theObj;
                // Equal nodes need the same limit, offset and clause list, and must also pass the
                // superclass comparison.
                return mLimit == aNode.mLimit && mOffset == aNode.mOffset && mOrderClauses.equals(aNode.mOrderClauses) && super.equals(theObj);
            }
            else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // The hash covers only the clauses, offset and limit, a subset of what equals
            // compares, so equal nodes always share a hash.
            return Objects.hashCode(mOrderClauses, mOffset, mLimit);
        }
    }

    /**
     * Mutable builder for OrderLimitOffsetPlanNode whose setters return this for chaining; it also
     * exposes offset and limit through Slice.
     */
    private static class Builder implements OrderPlanNode.OrderPlanNodeBuilder, Slice {
        private List<OrderBy> mOrderBy;
        private PlanNode mArg;
        private long mOffset;
        private long mLimit;
        private double mCost;
        private Cardinality mCardinality;

        private Builder(List<OrderBy> theOrderBy, PlanNode theArg, long theOffset, long theLimit, double theCost) {
            mArg = theArg;
            mOrderBy = theOrderBy;
            mOffset = theOffset;
            mLimit = theLimit;
            mCost = theCost;
        }

        @Override
        public long getLimit() {
            return mLimit;
        }

        @Override
        public boolean hasLimit() {
            return mLimit != -1L;
        }

        @Override
        public long getOffset() {
            return mOffset;
        }

        @Override
        public OrderPlanNode.OrderPlanNodeBuilder orderBy(OrderBy... theOrder) {
            // Copies the varargs into a new list; the List overload keeps the caller's list as
            // given.
            mOrderBy = Lists.newArrayList(theOrder);
            return this;
        }

        @Override
        public OrderPlanNode.OrderPlanNodeBuilder orderBy(List<OrderBy> theOrder) {
            mOrderBy = theOrder;
            return this;
        }

        @Override
        public PlanNode getArg() {
            return mArg;
        }

        @Override
        public Cardinality getCardinality() {
            return mCardinality;
        }

        @Override
        public double getCost() {
            return mCost;
        }

        @Override
        public OrderPlanNode.OrderPlanNodeBuilder cost(double theCost) {
            mCost = theCost;
            return this;
        }

        @Override
        public OrderPlanNode.OrderPlanNodeBuilder cardinality(Cardinality theCardinality) {
            mCardinality = theCardinality;
            return this;
        }

        @Override
        public OrderPlanNode.OrderPlanNodeBuilder arg(PlanNode theNode) {
            mArg = theNode;
            return this;
        }

        @Override
        public OrderLimitOffsetPlanNode build() {
            // Creates a fresh node on each call, so one builder can produce several nodes.
            return new OrderLimitOffsetPlanNode(mOrderBy, mArg, mOffset, mLimit, mCost);
        }
    }
}
