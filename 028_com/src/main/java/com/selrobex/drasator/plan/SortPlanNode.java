/*
 * Declares a unary sort plan node whose copy and toBuilder return sort-specific types. Its builder
 * narrows each setter's return type so calls chain, and sort() picks the integer sort key.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

public interface SortPlanNode extends UnaryPlanNode {
    @Override
    SortPlanNode copy();

    @Override
    SortNodeBuilder toBuilder();

    public interface SortNodeBuilder extends UnaryPlanNodeBuilder<SortPlanNode> {
        @Override
        SortNodeBuilder arg(final PlanNode theNode);

        SortNodeBuilder sort(final int theSortKey);

        @Override
        SortNodeBuilder cost(final double theCost);

        @Override
        SortNodeBuilder cardinality(final Cardinality theCardinality);
    }

}
