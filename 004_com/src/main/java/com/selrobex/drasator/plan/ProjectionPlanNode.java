/*
 * Declares the plan node that applies a Projection to the solutions of its single argument. Its
 * builder overrides the inherited setters to return the projection builder type, so chained calls
 * can still reach projection().
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

public interface ProjectionPlanNode extends UnaryPlanNode, SolutionModifierPlanNode {

    Projection getProjection();

    @Override
    ProjectionPlanNode copy();

    @Override
    ProjectionPlanNodeBuilder toBuilder();

    interface ProjectionPlanNodeBuilder extends UnaryPlanNodeBuilder<ProjectionPlanNode> {
        ProjectionPlanNodeBuilder projection(Projection theProjection);

        Projection getProjection();

        @Override
        ProjectionPlanNodeBuilder arg(PlanNode theNode);

        @Override
        ProjectionPlanNodeBuilder cardinality(Cardinality theCardinality);

        @Override
        ProjectionPlanNodeBuilder cost(double theCost);
    }
}
