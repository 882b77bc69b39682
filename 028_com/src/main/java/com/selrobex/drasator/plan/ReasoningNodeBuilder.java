/*
 * Declares a builder for reasoning plan nodes that adds terms and operator-type setters and
 * narrows the inherited arg setter's return type.
 */
package com.selrobex.drasator.plan;

import java.util.List;

public interface ReasoningNodeBuilder extends UnaryPlanNodeBuilder<ReasoningPlanNode> {

    public ReasoningNodeBuilder terms(List<QueryTerm> theTerms);

    public ReasoningNodeBuilder type(ReasoningOperatorType theType);
    
    @Override
    public ReasoningNodeBuilder arg(PlanNode thNode);
    
}
