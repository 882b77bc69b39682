/*
 * Declares the plan node for the SPARQL REDUCED modifier; copy, toBuilder and the nested builder's
 * setters are overridden only to return reduced-specific types so chained calls keep them.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * PlanNode describing REDUCED modifier of SPARQL queries.
 *
 */
public interface ReducedPlanNode extends SolutionModifierPlanNode {

	@Override
    ReducedPlanNode copy();

    @Override
    ReducedPlanNodeBuilder toBuilder();

    interface ReducedPlanNodeBuilder extends UnaryPlanNodeBuilder<ReducedPlanNode> {
    	@Override
        ReducedPlanNodeBuilder arg(PlanNode theNode);

    	@Override
        ReducedPlanNodeBuilder cardinality(Cardinality theCardinality);

    	@Override
        ReducedPlanNodeBuilder cost(double theCost);
    }
}
