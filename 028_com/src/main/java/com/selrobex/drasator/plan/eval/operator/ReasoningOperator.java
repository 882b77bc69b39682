/*
 * Marks a unary operator that binds variables; it adds no methods.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface ReasoningOperator extends UnaryOperator, BindsVariables {
}
