/*
 * Plan node for a reasoning step that has one argument and binds variables. It exposes its query
 * terms and its reasoning operator type, and it translates itself into an executable operator
 * wrapped around its argument's operator.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;

import java.util.List;

public interface ReasoningPlanNode extends UnaryPlanNode, BindingPlanNode {
    @Override
    public ReasoningNodeBuilder toBuilder();

    /**
     * ReasoningCosts reads these terms by position: subject, predicate and object for property
     * nodes, and instance and type for type nodes.
     */
    public List<QueryTerm> getTerms();

    ReasoningOperatorType getReasoningOpType();

    /**
     * The argument's operator is passed in already translated.
     */
    Operator translate(final ExecutionContext theCtx, final Operator theArg) throws TranslateException;
}
