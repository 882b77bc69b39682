/*
 * Operator subtype that declares no members of its own.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface CardinalityFeedbackOperator extends Operator {}
