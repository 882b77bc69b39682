/*
 * Builder contract for reasoning plan nodes: callers set contexts, ordered input and output
 * variables, the operator type and an extra plan node argument.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.Variable;

import java.util.LinkedHashSet;
import java.util.List;

public interface ReasoningNodeBuilder extends UnaryPlanNodeBuilder<ReasoningPlanNode> {

    ReasoningNodeBuilder contexts(List<Long> theContexts);

    ReasoningNodeBuilder inputs(LinkedHashSet<Variable> theInputs);

    ReasoningNodeBuilder outputs(LinkedHashSet<Variable> theOutputs);

    ReasoningNodeBuilder type(ReasoningOperatorType theType);

    ReasoningNodeBuilder arg(PlanNode thePlanNode);
}
