package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * A plan node type for performing Slice operations on a query (offset/limit)
 * 
 */
public interface SlicePlanNode extends UnaryPlanNode, Slice, SolutionModifierPlanNode {

    /**
     * This narrows the return type so callers keep slice access without a cast.
     */
    @Override
    SlicePlanNode copy();

    @Override
    SlicePlanNodeBuilder toBuilder();
    
    /**
     * <p>
     * A builder interface for Slice operations, which allows for the performance of a simple offset, independent of any
     * defined limit, and with the ability to define it as having an offset & limit.
     * </p>
     * 
     */
    public interface SlicePlanNodeBuilder extends UnaryPlanNodeBuilder<SlicePlanNode>, Slice {

        /**
         * Define the desired offset to use for this Slice operation.
         */
        public SlicePlanNodeBuilder offset(long theOffset);

        /**
         * Define the desired limit to use for this Slice operation.
         */
        public SlicePlanNodeBuilder limit(long theLimit);

        /**
         * These overrides narrow the chained return type, so offset() and limit() stay reachable
         * after setting cost, cardinality or arg.
         */
        @Override
        public SlicePlanNodeBuilder cost(double theCost);

        @Override
        public SlicePlanNodeBuilder cardinality(Cardinality theCardinality);

        @Override
        public SlicePlanNodeBuilder arg(PlanNode theNode);
    }
}
