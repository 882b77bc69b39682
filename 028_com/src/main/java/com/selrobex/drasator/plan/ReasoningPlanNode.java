/*
 * Describes a single-input plan node that binds variables through reasoning: it carries query
 * terms and an operator type, and turns into an executable operator built over its child's
 * operator.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;

import java.util.List;

public interface ReasoningPlanNode extends UnaryPlanNode, BindingPlanNode {

    @Override
    ReasoningNodeBuilder toBuilder();
    
    List<QueryTerm> getTerms();
    
    ReasoningOperatorType getReasoningOpType();

    Operator translate(ExecutionContext theContext,
                       Operator theChild) throws TranslateException;

    void estimate(Costs.CostingContext theContext);
    
    /**
     * Reports possible duplicate results unless an implementation overrides this.
     */
    default boolean hasDuplicates() {
        return true;
    }

}
