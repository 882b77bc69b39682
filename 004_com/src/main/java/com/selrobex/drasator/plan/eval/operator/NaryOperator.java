package com.selrobex.drasator.plan.eval.operator;

/**
 * <p>
 * Evaluation tree operators that can have a many operand arguments.
 * </p>
 */
public interface NaryOperator extends Operator {
	/**
	 * BaseOperatorVisitor.naryVisit walks these in array order and calls accept on each entry.
	 */
	Operator[] getOperands();
}
