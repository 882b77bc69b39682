/*
 * Declares a plan node with one argument that carries a Projection. Its builder's setters return
 * the projection-specific builder type, so chained calls can still reach projection(...).
 */
package com.selrobex.drasator.plan;

/**
 * Repackages query results
 */
public interface ProjectionPlanNode extends UnaryPlanNode {

    Projection getProjection();
    
    ProjectionPlanNode copy();
    
    ProjectionPlanNodeBuilder toBuilder();

    interface ProjectionPlanNodeBuilder extends UnaryPlanNodeBuilder<ProjectionPlanNode> {
        
        ProjectionPlanNodeBuilder projection(Projection theProjection);
        
        Projection getProjection();
        
        ProjectionPlanNodeBuilder arg(PlanNode theNode);

        ProjectionPlanNodeBuilder cardinality(double theCardinality);

        ProjectionPlanNodeBuilder cost(double theCost);
    }
}
