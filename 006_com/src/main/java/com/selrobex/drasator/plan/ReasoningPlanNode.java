/*
 * Contract for a unary plan node that binds variables through reasoning. It exposes ordered input
 * and output variables, context ids and operator kind, and turns itself into a ReasoningOperator
 * over a given child operator, or throws TranslateException.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;

import java.util.LinkedHashSet;
import java.util.List;

public interface ReasoningPlanNode extends UnaryPlanNode, BindingPlanNode {

    ReasoningNodeBuilder toBuilder();

    LinkedHashSet<Variable> getInputs();

    LinkedHashSet<Variable> getOutputs();

    List<Long> getContexts();

    ReasoningOperatorType getReasoningOpType();

    ReasoningOperator translate(ExecutionContext theContext, Operator theChild) throws TranslateException;
}
